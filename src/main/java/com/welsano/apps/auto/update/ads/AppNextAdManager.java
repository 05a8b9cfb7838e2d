/*
 * Loads Appnext interstitial and native ads. A loaded native ad is bound into an inflated layout,
 * which then goes into a container the caller passes in. The ads and the list of clickable views
 * live in static fields, so all instances share them and each new load replaces the previous ad.
 * For native ads, the listener set before loadAd drives the rest: on success it inflates and binds
 * the layout, swaps it into the frame and tells the caller, and on error it passes the message on.
 * Exceptions thrown while a load is being set up are logged and not passed on.
 */
package com.welsano.apps.auto.update.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.appnext.nativeads.MediaView;
import com.appnext.nativeads.NativeAd;
import com.appnext.nativeads.NativeAdListener;
import com.appnext.nativeads.NativeAdRequest;
import com.appnext.nativeads.NativeAdView;
import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.ads2.AdLoadListener;

import java.util.ArrayList;

public class AppNextAdManager extends AdProgressLoader {
    /**
     * Public and static, so any code can read the last interstitial created here. It stays null
     * until loadInterstitialAd first constructs one.
     */
    public static Interstitial interstitialAd;
    private static NativeAd nativeAd;
    private static ArrayList<View> nativeAdViews = new ArrayList<>();

    public AppNextAdManager(Context context) {
        super(context);
    }

    /**
     * Expects the layout to hold every view ID looked up here. A missing ID makes findViewById
     * return null, and the first call on that view throws. With mediaVisibility false the media
     * view is hidden (GONE) but is still registered as clickable.
     */
    private static void bindNativeAdView(NativeAdView view, NativeAd nativeAd, boolean mediaVisibility) {
        ImageView icon = view.findViewById(R.id.adIcon);
        TextView title = view.findViewById(R.id.adTitle);
        MediaView media = view.findViewById(R.id.adMedia);
        media.setVisibility(mediaVisibility ? View.VISIBLE : View.GONE);
        Button install = view.findViewById(R.id.adInstall);
        TextView store = view.findViewById(R.id.adRating);
        TextView description = view.findViewById(R.id.adDescription);

        // A fresh list for each bind keeps views from an earlier layout out of the click
        // registration. The install button and the media view are the only views this code
        // registers.
        nativeAdViews = new ArrayList<>();
        nativeAdViews.add(install);
        nativeAdViews.add(media);

        nativeAd.downloadAndDisplayImage(icon, nativeAd.getIconURL());
        title.setText(nativeAd.getAdTitle());
        nativeAd.setMediaView(media);
        store.setText(nativeAd.getStoreRating());
        description.setText(nativeAd.getAdDescription());

        nativeAd.registerClickableViews(nativeAdViews);
        nativeAd.setNativeAdView(view);
    }

    public void loadInterstitialAd(Context context, String placementId) {
        try {
            // The static field is assigned before loading, so getInterstitialAd returns this ad
            // even if its load has not finished or fails.
            interstitialAd = new Interstitial(context, placementId);
            interstitialAd.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AppNextAdsManager", "loadInterstitialAd: " + e.toString());
        }
    }

    public void loadNativeAd(Context context,
                             String placementId,
                             FrameLayout frameLayout,
                             boolean mediaVisibility,
                             AdLoadListener listener) {
        try {
            nativeAd = new NativeAd(context, placementId);
            nativeAd.setPrivacyPolicyColor(Color.TRANSPARENT);
            nativeAd.setPrivacyPolicyPosition(1);

            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void adImpression(NativeAd nativeAd) {
                    super.adImpression(nativeAd);
                }

                @Override
                public void onAdClicked(NativeAd nativeAd) {
                    super.onAdClicked(nativeAd);
                }

                @SuppressLint("InflateParams")
                @Override
                public void onAdLoaded(NativeAd nativeAd, AppnextAdCreativeType appnextAdCreativeType) {
                    super.onAdLoaded(nativeAd, appnextAdCreativeType);
                    // With a null parent the root's layout parameters are ignored until the view
                    // is added to a container, and the lint warning about that is suppressed.
                    NativeAdView view = (NativeAdView) LayoutInflater.from(context).inflate(R.layout.layout_native_ad_app_next, null);
                    bindNativeAdView(view, nativeAd, mediaVisibility);

                    // With no frame the view is bound but never shown, and the listener is still
                    // told the ad loaded.
                    if (frameLayout != null) {
                        frameLayout.removeAllViews();
                        frameLayout.addView(view);
                    }

                    if (listener != null) listener.onAdLoaded();
                }

                @Override
                public void onError(NativeAd nativeAd, AppnextError appnextError) {
                    super.onError(nativeAd, appnextError);
                    if (listener != null) listener.onLoadError(appnextError.getErrorMessage());
                    Log.e("AppNextAdsManager", "onErrorNative: " + appnextError.getErrorMessage());
                }
            });

            nativeAd.loadAd(new NativeAdRequest()
                    .setCachingPolicy(NativeAdRequest.CachingPolicy.STATIC_ONLY)
                    .setCreativeType(NativeAdRequest.CreativeType.ALL)
                    .setVideoLength(NativeAdRequest.VideoLength.SHORT)
                    .setVideoQuality(NativeAdRequest.VideoQuality.LOW));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AppNextAdsManager", "LoadNativeAd: " + e.toString());
        }
    }

    /**
     * Returns the shared static ad, which may come from another instance's load, or null before
     * any interstitial was created.
     */
    public Interstitial getInterstitialAd() {
        if (interstitialAd != null) {
            return interstitialAd;
        }
        return null;
    }
}
