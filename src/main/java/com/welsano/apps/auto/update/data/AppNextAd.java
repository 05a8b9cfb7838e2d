/*
 * Gson-mapped record of four Appnext identifiers (app, banner, interstitial, native), each read
 * from the JSON key named in its @SerializedName.
 */
package com.welsano.apps.auto.update.data;

import com.google.gson.annotations.SerializedName;

public class AppNextAd {

    /**
     * Gson fills these private fields by reflection, so the annotation value must match the JSON
     * key; an absent key leaves the field null.
     */
    @SerializedName("app_id")
    private String app_id;
    @SerializedName("banner_id")
    private String banner_id;
    @SerializedName("interstitial_id")
    private String interstitial_id;
    @SerializedName("native_id")
    private String native_id;

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getBanner_id() {
        return banner_id;
    }

    public void setBanner_id(String banner_id) {
        this.banner_id = banner_id;
    }

    public String getInterstitial_id() {
        return interstitial_id;
    }

    public void setInterstitial_id(String interstitial_id) {
        this.interstitial_id = interstitial_id;
    }

    public String getNative_id() {
        return native_id;
    }

    public void setNative_id(String native_id) {
        this.native_id = native_id;
    }
}
