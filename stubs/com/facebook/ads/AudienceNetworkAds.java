// Stand-in for the Facebook Audience Network SDK: AudienceNetworkAds, the SDK's start-up call.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
