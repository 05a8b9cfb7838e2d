/*
 * Wraps the Google Mobile Ads SDK. loadInterstitialAd starts an interstitial load into a static
 * field that getInterstitialAd later returns. loadNativeAd builds an AdLoader whose callback
 * inflates the AdMob native layout, binds the ad through bindNativeAdView and swaps it into the
 * given container. Results arrive later on SDK callbacks, so callers learn of native success or
 * failure only through the AdLoadListener. Exceptions thrown while setting up a load are logged
 * and swallowed.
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.ads2.AdLoadListener;

/**
 * Loads AdMob interstitial and native ads, in the shape of AppNextAdManager; the ad objects are
 * static, so a new loader finds the interstitial an earlier one loaded.
 */
public class AdmobNativeLoader extends AdProgressLoader {
    /**
     * Replaced on each loadInterstitialAd call, so a later load drops the earlier ad whether or
     * not it was shown.
     */
    public static InterstitialAd interstitialAd;
    /** The last native ad, kept referenced while it is shown. */
    private static UnifiedNativeAd nativeAd;

    public AdmobNativeLoader(Context context) {
        // Passes the context to AdProgressLoader, which builds its dialog on it.
        super(context);
    }

    /** Fills the AdMob native layout and hands its views to the ad view. */
    private static void bindNativeAdView(UnifiedNativeAdView view, UnifiedNativeAd nativeAd, boolean mediaVisibility) {
        TextView title = view.findViewById(R.id.adTitle);
        TextView description = view.findViewById(R.id.adDescription);
        MediaView media = view.findViewById(R.id.adMedia);
        // Hiding the media view only changes its visibility; it is still registered with the ad
        // view below.
        media.setVisibility(mediaVisibility ? View.VISIBLE : View.GONE);
        Button install = view.findViewById(R.id.adInstall);

        title.setText(nativeAd.getHeadline());
        description.setText(nativeAd.getBody());
        install.setText(nativeAd.getCallToAction());

        // Each asset view is registered with the ad view so the SDK can track it, and setNativeAd
        // is called last, after every asset view is set.
        view.setHeadlineView(title);
        view.setBodyView(description);
        view.setMediaView(media);
        view.setCallToActionView(install);
        view.setNativeAd(nativeAd);
    }

    /** Only starts the load; the ad is ready later, through getInterstitialAd. */
    public void loadInterstitialAd(Context context, String adUnitId) {
        try {
            // A new InterstitialAd replaces the static one at once, before any load result is
            // known.
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(adUnitId);
            // No AdListener is set, so completion is not observed here; readiness has to be
            // checked on the ad getInterstitialAd returns.
            interstitialAd.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AdmobNativeLoader", "loadInterstitialAd: " + e.toString());
        }
    }

    public void loadNativeAd(Context context,
                             String adUnitId,
                             FrameLayout frameLayout,
                             boolean mediaVisibility,
                             AdLoadListener listener) {
        // The try covers only building and starting the request; the callbacks run later, outside
        // it.
        try {
            AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @SuppressLint("InflateParams")
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // Kept in the static field so the newest native ad stays referenced
                            // after this callback returns.
                            nativeAd = unifiedNativeAd;
                            // Inflated with no parent; it is attached to the container below.
                            UnifiedNativeAdView view = (UnifiedNativeAdView) LayoutInflater.from(context).inflate(R.layout.layout_native_ad_admob, null);
                            bindNativeAdView(view, unifiedNativeAd, mediaVisibility);

                            // With a null container the ad is still loaded and bound and the
                            // listener is still told, but nothing is shown.
                            if (frameLayout != null) {
                                // Clearing first keeps a single ad in the container when loads
                                // repeat.
                                frameLayout.removeAllViews();
                                frameLayout.addView(view);
                            }

                            if (listener != null) listener.onAdLoaded();
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // The listener gets only the SDK's message text, not the error code.
                            if (listener != null) listener.onLoadError(loadAdError.getMessage());
                            Log.e("AdmobNativeLoader", "onAdFailedToLoad: " + loadAdError.getMessage());
                        }
                    })
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AdmobNativeLoader", "loadNativeAd: " + e.toString());
        }
    }

    public InterstitialAd getInterstitialAd() {
        // Null until an interstitial load has been started.
        return interstitialAd;
    }
}
