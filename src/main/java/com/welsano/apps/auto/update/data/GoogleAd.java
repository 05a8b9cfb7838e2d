/*
 * Holds four Google ad unit ids that are filled from JSON by key, with plain getters and setters;
 * AppDetailAdapter reads the native id through AdHolder.googleAd.
 */
package com.welsano.apps.auto.update.data;

import com.google.gson.annotations.SerializedName;

public class GoogleAd {
    /**
     * The key given in SerializedName, not the field name, decides which JSON entry fills each
     * field.
     */
    @SerializedName("app_id")
    private String app_id;
    @SerializedName("interstitial_id")
    private String interstitial_id;
    @SerializedName("banner_id")
    private String banner_id;
    @SerializedName("native_id")
    private String native_id;

    public String getApp_id() {
        return app_id;
    }

    public String getInterstitial_id() {
        return interstitial_id;
    }

    public String getBanner_id() {
        return banner_id;
    }

    public String getNative_id() {
        return native_id;
    }



    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public void setInterstitial_id(String interstitial_id) {
        this.interstitial_id = interstitial_id;
    }

    public void setBanner_id(String banner_id) {
        this.banner_id = banner_id;
    }

    public void setNative_id(String native_id) {
        this.native_id = native_id;
    }
}
