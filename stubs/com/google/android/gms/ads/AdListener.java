// Stand-in for the Google Mobile Ads SDK: AdListener, the ad event callbacks (empty by default).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
