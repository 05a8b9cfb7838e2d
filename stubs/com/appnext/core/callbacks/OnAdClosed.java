// Stand-in for the Appnext SDK: OnAdClosed, an interstitial's close callback.
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
