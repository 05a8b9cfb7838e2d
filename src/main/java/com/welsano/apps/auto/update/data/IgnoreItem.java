/*
 * Plain public-field record of an app's name, package name and a long mCreated value.
 */
package com.welsano.apps.auto.update.data;

public class IgnoreItem {

    public String mName;
    public String mPackageName;
    public long mCreated;

}
