// Stand-in for the Appnext SDK: Appnext, the SDK's start-up call.
package com.appnext.base;

import android.content.Context;

public class Appnext {
    public static void init(Context context) {
    }
}
