// Stand-in for the Appnext SDK: AppnextAdCreativeType, the kind of creative a loaded ad has.
package com.appnext.core;

public enum AppnextAdCreativeType {
    STATIC
}
