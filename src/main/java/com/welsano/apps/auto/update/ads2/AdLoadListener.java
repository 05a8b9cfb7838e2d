/*
 * Callback pair for an ad load: an error with a message, or plain success.
 */
package com.welsano.apps.auto.update.ads2;

public interface AdLoadListener {
    public void onLoadError(String message);
    public void onAdLoaded();
}
