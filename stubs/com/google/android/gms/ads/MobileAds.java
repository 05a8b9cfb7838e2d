// Stand-in for the Google Mobile Ads SDK: MobileAds, the SDK's start-up calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    /** Older form taking the app id: nothing to start here. */
    public static void initialize(Context context, String applicationId) {
    }

    /** Reports completion on the main thread, as the SDK does. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }

    /** Test device ids only matter to a served SDK: nothing is kept. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
