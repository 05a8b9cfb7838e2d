/*
 * Application subclass that prepares process-wide state once, in onCreate. It sets up preferences,
 * starts AppService, initialises the ignore, history and log stores and DataManager, adds starter
 * package names to IgnoreStore, then brings up three ad SDKs. The private helpers are called only
 * from onCreate.
 */
package com.welsano.apps.auto.update.app;

import android.app.Application;
import android.content.Intent;

import androidx.multidex.MultiDex;

import com.appnext.base.Appnext;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.welsano.apps.auto.update.data.AppItem;
import com.welsano.apps.auto.update.data.DataManager;
import com.welsano.apps.auto.update.ignore.HistoryStore;
import com.welsano.apps.auto.update.ignore.IgnoreStore;
import com.welsano.apps.auto.update.log.FileLogger;
import com.welsano.apps.auto.update.prefs.Preferences;
import com.welsano.apps.auto.update.service.AppService;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    /**
     * Turns each package name in STARTER_APPS into an AppItem stamped with
     * System.currentTimeMillis() and adds it to IgnoreStore through getInstance().
     */
    private void logAppItems() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> STARTER_APPS = new ArrayList<>();

                for (String appPackageName : STARTER_APPS) {
                    AppItem appItem = new AppItem();
                    appItem.mPackageName = appPackageName;
                    appItem.mEventTime = System.currentTimeMillis();
                    IgnoreStore.getInstance().add(appItem);
                }
            }
        }).run();
    }


    private void initAppnext() {
        Appnext.init(getApplicationContext());
    }

    private void initAudienceNetwork() {
        AudienceNetworkAds.initialize(getApplicationContext());
        // Registers one device with Audience Network so that device receives test ads.
        AdSettings.addTestDevice("8a0955f6-ca95-405b-9bee-73bce6e010fd");
    }




    private void initMobileAds() {

        // Starts the Google Mobile Ads SDK; the completion callback ignores the status, so nothing
        // here waits for or checks the outcome.
        MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // IDs registered through RequestConfiguration are served test ads instead of live ones on
        // those devices.
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("6DD218D617A9092872E5668BF6AA5583");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);


    }



    @Override
    public void onCreate() {
        super.onCreate();

        b.a.a.c_2.a(this);
        MultiDex.install(this);

        // onCreate runs once per process start, so each init call below also runs once per
        // process.
        Preferences.init(this);

        Intent serviceIntent = new Intent(getApplicationContext(), AppService.class);
        try {
            getApplicationContext().startService(serviceIntent);
        } catch (IllegalStateException e) {
            // Android 8+ refuses it while the process starts in the background; the bare start
            // has nothing to do
        }

        IgnoreStore.init(getApplicationContext());
        HistoryStore.init(getApplicationContext());
        FileLogger.init(getApplicationContext());

        DataManager.init();

        // Placed after IgnoreStore.init because logAppItems reaches the store through
        // IgnoreStore.getInstance().
        logAppItems();


        //ADS

        initMobileAds();
        initAudienceNetwork();
        initAppnext();


    }
}
