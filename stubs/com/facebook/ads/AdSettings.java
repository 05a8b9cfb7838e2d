// Stand-in for the Facebook Audience Network SDK: AdSettings (test devices only matter to a served SDK).
package com.facebook.ads;

public class AdSettings {
    public static void addTestDevice(String deviceIdHash) {
    }
}
