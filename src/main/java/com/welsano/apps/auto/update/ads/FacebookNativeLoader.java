/*
 * Wraps the Facebook Audience Network SDK. loadInterstitialAd stores a new interstitial in a
 * static field and starts its load. loadNativeAd creates a NativeAd, stores it statically and
 * starts its load; when the listener reports the load, it inflates the Facebook native layout,
 * registers the views through bindNativeAdView and places the result in the container. Callers
 * hear of native results only through AdLoadListener. Setup exceptions are logged and swallowed.
 */
package com.welsano.apps.auto.update.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.ads2.AdLoadListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads Facebook interstitial and native ads, in the shape of AppNextAdManager; the ad objects are
 * static, so a new loader finds the interstitial an earlier one loaded.
 */
public class FacebookNativeLoader extends AdProgressLoader {
    /**
     * Replaced on each loadInterstitialAd call; the previous ad object is dropped.
     */
    public static InterstitialAd interstitialAd;
    /** The last native ad, kept referenced while it is shown. */
    private static NativeAd nativeAd;

    public FacebookNativeLoader(Context context) {
        super(context);
    }

    /** Fills the Facebook native layout; the install button and media view are the clickable ones. */
    private static void bindNativeAdView(View view, NativeAd nativeAd, boolean mediaVisibility) {
        TextView title = view.findViewById(R.id.adTitle);
        TextView description = view.findViewById(R.id.adDescription);
        MediaView media = view.findViewById(R.id.adMedia);
        // A hidden media view is still passed as the media view and kept in the clickable list.
        media.setVisibility(mediaVisibility ? View.VISIBLE : View.GONE);
        Button install = view.findViewById(R.id.adInstall);

        // The title shows the advertiser name, where the AdMob binder uses the headline.
        title.setText(nativeAd.getAdvertiserName());
        description.setText(nativeAd.getAdBodyText());
        install.setText(nativeAd.getAdCallToAction());

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(install);
        clickableViews.add(media);
        // Impressions are tracked on the root view, while clicks are limited to the listed views,
        // so the title and description text are not clickable.
        nativeAd.registerViewForInteraction(view, media, clickableViews);
    }

    /** Only starts the load; the ad is ready later, through getInterstitialAd. */
    public void loadInterstitialAd(Context context, String placementId) {
        try {
            // The placement id is given at construction here, where AdMob sets its unit id
            // afterward.
            interstitialAd = new InterstitialAd(context, placementId);
            // No listener is attached to the interstitial load, so its completion is not observed
            // here.
            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().build());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FacebookNativeLoader", "loadInterstitialAd: " + e.toString());
        }
    }

    public void loadNativeAd(Context context,
                             String placementId,
                             FrameLayout frameLayout,
                             boolean mediaVisibility,
                             AdLoadListener listener) {
        try {
            // Final, so the listener below binds this instance even after a later call replaces
            // the static field.
            final NativeAd ad = new NativeAd(context, placementId);
            // Stored before the load starts, so the reference exists while the request is in
            // flight.
            nativeAd = ad;
            ad.loadAd(ad.buildLoadAdConfig().withAdListener(new NativeAdListener() {
                @SuppressLint("InflateParams")
                @Override
                public void onAdLoaded(Ad loadedAd) {
                    // Inflated without a parent; the container receives it below.
                    View view = LayoutInflater.from(context).inflate(R.layout.layout_native_ad_facebook, null);
                    bindNativeAdView(view, ad, mediaVisibility);

                    // With a null container the ad is still loaded and registered and the listener
                    // is still told.
                    if (frameLayout != null) {
                        frameLayout.removeAllViews();
                        frameLayout.addView(view);
                    }

                    if (listener != null) listener.onAdLoaded();
                }

                @Override
                public void onError(Ad failedAd, AdError adError) {
                    // Only the message text is passed on, not the error code.
                    if (listener != null) listener.onLoadError(adError.getErrorMessage());
                    Log.e("FacebookNativeLoader", "onErrorNative: " + adError.getErrorMessage());
                }

                // NativeAdListener requires the click and impression callbacks; they take no
                // action here.
                @Override
                public void onAdClicked(Ad clickedAd) {
                }

                @Override
                public void onLoggingImpression(Ad shownAd) {
                }
            }).build());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FacebookNativeLoader", "loadNativeAd: " + e.toString());
        }
    }

    public InterstitialAd getInterstitialAd() {
        // Null until an interstitial load has been started.
        return interstitialAd;
    }
}
