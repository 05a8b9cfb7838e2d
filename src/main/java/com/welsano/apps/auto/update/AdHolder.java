/*
 * Keeps one static reference for each of three ad data objects, shared by all code in the process.
 */
package com.welsano.apps.auto.update;

import com.welsano.apps.auto.update.data.AppNextAd;
import com.welsano.apps.auto.update.data.FacebookAd;
import com.welsano.apps.auto.update.data.GoogleAd;

public final class AdHolder {
    public static GoogleAd googleAd;
    public static AppNextAd appNextAd;
    public static FacebookAd facebookAd;
}
