/*
 * Keeps the splash screen up while Firebase Remote Config picks an ad network, preloads that
 * network's interstitial and then opens MainActivity. onStart starts two fetches: one stores the
 * interstitial time interval, the other saves the platform name in Preferences and passes it to
 * handlePlatform. handlePlatform starts a platform-specific fetch for the ad ids and then checks
 * the phone-state permission. With the permission held, a delayed runnable on the shared handler
 * shows the interstitial, or goes straight to MainActivity when offline. Ad settings reach the
 * showing step through AdHolder's static fields and the "ads_plat_form" preference.
 */
package com.welsano.apps.auto.update.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.welsano.apps.auto.update.AdHolder;
import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.ads.AdmobNativeLoader;
import com.welsano.apps.auto.update.ads.AppNextAdManager;
import com.welsano.apps.auto.update.ads.FacebookNativeLoader;
import com.welsano.apps.auto.update.data.AppNextAd;
import com.welsano.apps.auto.update.data.FacebookAd;
import com.welsano.apps.auto.update.data.GoogleAd;
import com.welsano.apps.auto.update.prefs.AppUtils;
import com.welsano.apps.auto.update.prefs.Preferences;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {
    /**
     * Shared by every fetch method. onStart sets the XML defaults before any fetch starts, so
     * getString returns those defaults for a key until a fetched value has been activated.
     */
    FirebaseRemoteConfig remoteConfig;
    /**
     * Carries only the delayed start posted by startAfterDelay, so onStop can drop it with
     * removeCallbacksAndMessages(null). The one-second handlers created in showInterstitialAd are
     * separate instances and are not removed there.
     */
    private final Handler handler = new Handler();

    /**
     * Only sets the layout; the fetches run in onStart so they repeat each time the splash comes
     * back to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resets the stored interstitial time to "0" on every start, before this screen can show
        // any ad.
        Preferences.getInstance().putString("stored_interstitial_time", "0");
        /* ----------- RemoteConfig ------------- */
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Built with no options, so the library's default settings apply. The defaults must be in
        // place before the fetches below read any key.
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        remoteConfig.setConfigSettings(configSettings.build());
        remoteConfig.setDefaults(R.xml.remote_config_ads_defaults);
        // Both fetches start together and finish independently. Only fetchAdPlatform leads on to
        // the permission check and the delayed start.
        fetchTimeInterval();
        fetchAdPlatform();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart fetches again and schedules a new start
        handler.removeCallbacksAndMessages(null);
    }

    /*-------------------------------General Setting---------------------------*/
    private void handlePlatform(String platform) {
        // Only the three names below start a platform fetch, compared case-insensitively. Null,
        // empty or any other value goes straight to the permission check. The platform fetch is
        // asynchronous, so it is still running when continueIfPermitted is called and may finish
        // during the 3600 ms delay.
        if (platform != null && !TextUtils.isEmpty(platform)) {
            if (platform.equalsIgnoreCase("Admob")) {
                fetchAdmobPlatform();
            } else if (platform.equalsIgnoreCase("Facebook")) {
                fetchFacebookPlatform();
            } else if (platform.equalsIgnoreCase("Appnext")) {
                fetchAppNextPlatform();
            }
        }
        continueIfPermitted();
    }

    private void loadGoogleAd(String adStatus) {
        // The config value is a JSON object that Gson maps into GoogleAd; an empty string leaves
        // AdHolder unchanged. MobileAds is initialized with the app id from that JSON before the
        // interstitial is requested. The parsed object is kept in AdHolder.googleAd for
        // showInterstitialAd.
        if (!TextUtils.isEmpty(adStatus)) {
            GoogleAd googleAd = new Gson().fromJson(adStatus, GoogleAd.class);
            if (googleAd != null) {
                initMobileAds(googleAd.getApp_id());
                AdmobNativeLoader admobLoader = new AdmobNativeLoader(this);
                admobLoader.loadInterstitialAd(this, googleAd.getInterstitial_id());
                AdHolder.googleAd = googleAd;
            }
        }
    }

    private void loadAppNextAd(String adStatus) {
        // Same pattern as loadGoogleAd, without the SDK initialization: it parses the Appnext
        // JSON, starts loading its interstitial and keeps the settings in AdHolder.appNextAd.
        if (!TextUtils.isEmpty(adStatus)) {
            AppNextAd appNextAd = new Gson().fromJson(adStatus, AppNextAd.class);
            if (appNextAd != null) {
                AppNextAdManager appNextLoader = new AppNextAdManager(this);
                appNextLoader.loadInterstitialAd(this, appNextAd.getInterstitial_id());
                AdHolder.appNextAd = appNextAd;
            }
        }
    }

    private void loadFacebookAd(String adStatus) {
        // Parses and preloads the Facebook interstitial and keeps it in AdHolder.facebookAd.
        // showInterstitialAd has no Facebook branch, so with that platform the splash goes to
        // MainActivity without showing this ad.
        if (!TextUtils.isEmpty(adStatus)) {
            FacebookAd facebookAd = new Gson().fromJson(adStatus, FacebookAd.class);
            if (facebookAd != null) {
                FacebookNativeLoader facebookLoader = new FacebookNativeLoader(this);
                facebookLoader.loadInterstitialAd(this, facebookAd.getInterstitial_id());
                AdHolder.facebookAd = facebookAd;
            }
        }
    }


    /*-----------Google Ad----------------*/

    private void initMobileAds(String dynamicAppId) {
        // Reads the app's manifest meta-data and logs the ad application id before and after
        // putting dynamicAppId into the returned bundle. A missing package is only logged;
        // MobileAds is initialized with dynamicAppId either way.
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Log.e("Before----->", "onComplete: before===>" + info.metaData.getString("com.google.android.gms.ads.APPLICATION_ID"));
            info.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", dynamicAppId);
            Log.e("After----->", "onComplete: after===>" + info.metaData.getString("com.google.android.gms.ads.APPLICATION_ID"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Error----->", "setGoogleAdMobMetadata: " + e.toString());
            e.printStackTrace();
        }
        MobileAds.initialize(this, dynamicAppId);
    }


    /*---------------Firebase----------*/
    private void fetchAdmobPlatform() {
        // fetch(0L) asks for values with a zero cache expiration. The key is read even when the
        // fetch fails; in that case the last activated value or the XML default is used.
        remoteConfig.fetch(0L)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        }
                        String s = remoteConfig.getString("Admob");
                        Log.e("Admob----->", "RemoteConfigCustomShowPlatform: " + s);
                        loadGoogleAd(s);
                    }
                });
    }

    private void fetchAppNextPlatform() {
        // Unlike the Admob fetch, a failed fetch is logged before the last activated or default
        // "Appnext" value is read.
        remoteConfig.fetch(0L)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        } else {
                            Log.e("ApppnextE---->", "RemoteConfigCustomShowPlatform: " + task.getException().toString());
                        }
                        String s = remoteConfig.getString("Appnext");
                        Log.e("Apppnext----->", "RemoteConfigCustomShowPlatform: " + s);
                        loadAppNextAd(s);
                    }
                });
    }

    private void fetchFacebookPlatform() {
        // Same fetch-and-activate step as the other platform fetches, then reads the "Facebook"
        // JSON.
        remoteConfig.fetch(0L)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        } else {
                            Log.e("FacebookE---->", "RemoteConfigCustomShowPlatform: " + task.getException().toString());
                        }
                        String s = remoteConfig.getString("Facebook");
                        Log.e("Facebook----->", "RemoteConfigCustomShowPlatform: " + s);
                        loadFacebookAd(s);
                    }
                });
    }

    private void fetchAdPlatform() {
        // Drives the splash flow. On success, the activated "showplatform" value is saved under
        // "ads_plat_form" for showInterstitialAd and passed to handlePlatform, which ends in the
        // permission check.
        remoteConfig.fetch(0L)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        } else {
                            Log.e("platFormE----->", "RemoteConfigCustomShowPlatform: " + task.getException().toString());
                            // The failure listener below handles a failed fetch
                            return;
                        }
                        String s = remoteConfig.getString("showplatform");
                        Log.e("platForm----->", "RemoteConfigCustomShowPlatform: " + s);
                        Preferences.getInstance().putString("ads_plat_form", s);
                        handlePlatform(s);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Clearing the saved platform makes showInterstitialAd skip ads.
                // handlePlatform("") goes straight to the permission check, so the splash still
                // moves on after a failed fetch.
                Preferences.getInstance().putString("ads_plat_form", "");
                handlePlatform("");
            }
        });
    }

    private void fetchTimeInterval() {
        // The complete listener is bound to this activity, so the Tasks API removes it if the
        // activity stops before the fetch finishes.
        remoteConfig.fetch(0L)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        }
                        String s = remoteConfig.getString("ITimeInterval");
                        Log.e("timeInterval----->", "RemoteConfigCustomShowPlatform: " + s);
                        // An empty interval is stored as "0". After a failed fetch, the last
                        // activated or default value is stored here, and the failure listener
                        // below also writes "0".
                        AppUtils.storeTimeInterval(TextUtils.isEmpty(s) ? "0" : s);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AppUtils.storeTimeInterval("0");
            }
        });
    }



    /*-------------Runtime Permission-----------*/
    private List<String> getMissingPermissions() {
        // Returns the permissions still to request. Only READ_PHONE_STATE is checked, so the list
        // is either empty or holds that one entry.
        List<String> requiredPermissions = new ArrayList<>();

        // Request READ_PHONE_STATE if it has not been granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
        }

        return requiredPermissions;
    }

    private void startAfterDelay() {
        // After 3600 ms, a device without Wi-Fi or mobile data skips the ad and opens
        // MainActivity; otherwise showInterstitialAd decides. The runnable runs only while the
        // activity stays started, because onStop removes it.
        handler.postDelayed(() -> {
            if (AppUtils.isWifiOrMobileConnected(SplashActivity.this)) {
                showInterstitialAd();
            } else {
                openMainActivity();
            }
        }, 3600L);
    }

    private void continueIfPermitted() {
        // Checks the permission again on each call, so onRequestPermissionsResult can call it
        // after a grant and reach the delayed start.
        if (getMissingPermissions().size() == 0) {
            startAfterDelay();
        } else {
            requestMissingPermissions();
        }
    }

    private void openMainActivity() {
        // finish() removes the splash, so Back from MainActivity does not return to it. The fade
        // animations replace the default transition.
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void requestMissingPermissions() {
        // Checks again so that nothing is requested once the permission is held. The array is
        // sized to the list so toArray fills it in place. Request code 0 is not checked in
        // onRequestPermissionsResult.
        List<String> missingPermissions = getMissingPermissions();
        if (missingPermissions.size() > 0) {
            String[] permissions = new String[missingPermissions.size()];
            androidx.core.app.ActivityCompat.requestPermissions(this, missingPermissions.toArray(permissions),
                    0);
        }
    }


    /**
     * Handles the answer to requestMissingPermissions. An empty permissions array, which the
     * system delivers when the request is interrupted, skips the loop and schedules the start
     * directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The first entry that is not a granted READ_PHONE_STATE calls finish(), and nothing is
        // scheduled.
        for (int i = 0; i < permissions.length; i++) {
            // A grant goes back through continueIfPermitted, which finds nothing missing and
            // schedules the delayed start.
            if (permissions[i].equals(android.Manifest.permission.READ_PHONE_STATE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                continueIfPermitted();
                return;
            }
            finish();
            return;
        }
        startAfterDelay();
    }

    /*------------Interstitial Ad------------*/
    private void showInterstitialAd() {
        try {
            // Reads the platform saved by fetchAdPlatform; null or empty means no ad is shown. The
            // branches below open MainActivity either directly or from an ad callback.
            String adPlatform = Preferences.getInstance().getString("ads_plat_form");
            if (adPlatform == null || TextUtils.isEmpty(adPlatform)) {
                openMainActivity();
                return;
            }
            if (adPlatform.equalsIgnoreCase("Admob")) {
                // A missing AdHolder.googleAd means the Admob settings never arrived, so no ad is
                // attempted.
                if (AdHolder.googleAd == null) {
                    openMainActivity();
                    return;
                }
                AdmobNativeLoader admobLoader = new AdmobNativeLoader(this);
                // When there is no interstitial object, or it is not yet loaded, a new load is
                // requested and the splash moves on at once instead of waiting for it.
                if (admobLoader.getInterstitialAd() == null) {
                    admobLoader.dismissProgress();
                    admobLoader.loadInterstitialAd(this, AdHolder.googleAd.getInterstitial_id());
                    openMainActivity();
                    return;
                }
                if (admobLoader.getInterstitialAd().isLoaded()) {
                    // The progress indicator shows for 1000 ms before the ad appears. The listener
                    // is attached right after the post, so it is set before the delayed show runs.
                    admobLoader.showProgress();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            admobLoader.dismissProgress();
                            admobLoader.getInterstitialAd().show();
                        }
                    }, 1000L);
                    admobLoader.getInterstitialAd().setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            admobLoader.dismissProgress();
                            // In this branch the interstitial time is recorded only when the ad
                            // closes. The next interstitial is then requested before leaving.
                            AppUtils.storeInterstitialTime();
                            admobLoader.loadInterstitialAd(SplashActivity.this, AdHolder.googleAd.getInterstitial_id());
                            openMainActivity();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            admobLoader.dismissProgress();
                            openMainActivity();
                        }
                    });
                } else {
                    admobLoader.dismissProgress();
                    admobLoader.loadInterstitialAd(this, AdHolder.googleAd.getInterstitial_id());
                    openMainActivity();
                }
            } else if (adPlatform.equalsIgnoreCase("Appnext")) {
                if (AdHolder.appNextAd == null) {
                    openMainActivity();
                    return;
                }
                AppNextAdManager appNextLoader = new AppNextAdManager(this);
                // Same checks as the Admob branch, using AdHolder.appNextAd and the Appnext
                // loader.
                if (appNextLoader.getInterstitialAd() == null) {
                    appNextLoader.dismissProgress();
                    appNextLoader.loadInterstitialAd(this, AdHolder.appNextAd.getInterstitial_id());
                    openMainActivity();
                    return;
                }
                if (appNextLoader.getInterstitialAd().isAdLoaded()) {
                    appNextLoader.showProgress();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appNextLoader.dismissProgress();
                            appNextLoader.getInterstitialAd().showAd();
                            // Here the time is recorded as soon as the ad is shown, not when it
                            // closes as in the Admob branch.
                            AppUtils.storeInterstitialTime();
                        }
                    }, 1000L);
                    appNextLoader.getInterstitialAd().setOnAdLoadedCallback(new OnAdLoaded() {
                        @Override
                        public void adLoaded(String s, AppnextAdCreativeType appnextAdCreativeType) {

                        }
                    });
                    // Closing requests the next Appnext interstitial and then moves on. An ad
                    // error only dismisses the progress indicator and moves on.
                    appNextLoader.getInterstitialAd().setOnAdClosedCallback(new OnAdClosed() {
                        @Override
                        public void onAdClosed() {
                            appNextLoader.dismissProgress();
                            appNextLoader.loadInterstitialAd(SplashActivity.this, AdHolder.appNextAd.getInterstitial_id());
                            openMainActivity();
                        }
                    });
                    appNextLoader.getInterstitialAd().setOnAdErrorCallback(new OnAdError() {
                        @Override
                        public void adError(String s) {
                            appNextLoader.dismissProgress();
                            openMainActivity();
                        }
                    });
                } else {
                    appNextLoader.dismissProgress();
                    appNextLoader.loadInterstitialAd(this, AdHolder.appNextAd.getInterstitial_id());
                    openMainActivity();
                }
            } else {
                // Any other platform name has no show step and goes straight on.
                openMainActivity();
            }

        } catch (Exception e) {
            // Any exception thrown synchronously in this method is logged and still leads to
            // MainActivity. Exceptions inside the posted runnables or ad callbacks are not caught
            // here.
            Log.e("InterstitialAdException", "showNativeAd: " + e.toString());
            openMainActivity();
            e.printStackTrace();
        }
    }


}
