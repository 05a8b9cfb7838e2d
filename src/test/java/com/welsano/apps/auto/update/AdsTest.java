/*
 * Robolectric tests of ad choice driven by remote config values read from a temporary file named
 * by the FirebaseRemoteConfig.SOURCE_PROPERTY system property. Each splash test writes a config,
 * starts SplashActivity and advances the main looper. It then checks which interstitial shows,
 * when MainActivity starts and how the stored_interstitial_time preference changes. setUp clears
 * the static ad holders and loaded interstitials so no test sees another's ads, and tearDown
 * activates an empty config. The last test fills every AdHolder and lets the ads_plat_form
 * preference pick the native ad HomeFragment shows.
 */
package com.welsano.apps.auto.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welsano.apps.auto.update.ads.AdmobNativeLoader;
import com.welsano.apps.auto.update.ads.AppNextAdManager;
import com.welsano.apps.auto.update.ads.FacebookNativeLoader;
import com.welsano.apps.auto.update.data.AppNextAd;
import com.welsano.apps.auto.update.data.FacebookAd;
import com.welsano.apps.auto.update.data.GoogleAd;
import com.welsano.apps.auto.update.fragment.HomeFragment;
import com.welsano.apps.auto.update.prefs.Preferences;
import com.welsano.apps.auto.update.ui.MainActivity;
import com.welsano.apps.auto.update.ui.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Ads as the remote config picks them: the splash interstitial of each platform, the Facebook
 * interstitial on the main screen and its interval, and the native ad on the Home tab.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Appended to a platform name to form one config line keyed by that name, e.g. "Admob" + IDS
     * gives Admob={...} holding app, interstitial and native ids.
     */
    private static final String IDS = "={\"app_id\":\"a1\",\"interstitial_id\":\"i1\",\"native_id\":\"n1\"}\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        AdHolder.googleAd = null;
        AdHolder.appNextAd = null;
        AdHolder.facebookAd = null;
        AdmobNativeLoader.interstitialAd = null;
        AppNextAdManager.interstitialAd = null;
        FacebookNativeLoader.interstitialAd = null;
        // Granted before any activity starts, so every test runs with this permission held.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() throws IOException {
        // The remote config client outlives the test: leave it with no fetched values active
        System.setProperty(FirebaseRemoteConfig.SOURCE_PROPERTY, tmp.newFile().getPath());
        // The source is a freshly created empty file, so fetching and activating it replaces
        // whatever values the test left active.
        FirebaseRemoteConfig.getInstance().fetch(0L);
        FirebaseRemoteConfig.getInstance().activateFetched();
        // Cleared last so a later test that sets no source does not read this file.
        System.clearProperty(FirebaseRemoteConfig.SOURCE_PROPERTY);
    }

    /** Starts the splash with these remote config values and lets its fetches finish. */
    private Activity splash(String config) throws IOException {
        File source = tmp.newFile();
        Files.writeString(source.toPath(), config);
        // Set before the splash is built so its fetch reads this file.
        System.setProperty(FirebaseRemoteConfig.SOURCE_PROPERTY, source.getPath());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idle(0) runs only tasks already due, letting the fetches finish without moving the clock
        // toward the 3.6 s delay.
        idle(0);
        return splash;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes the intent it returns, so a second call gives the next
        // start or null; failedPlatformFetchOpensMainOnce relies on this.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String shownTime() {
        // Null if never written; after a splash the tests expect "0", and after a shown
        // interstitial a millisecond timestamp.
        return Preferences.getInstance().getString("stored_interstitial_time");
    }

    @Test
    public void splashShowsPlatformInterstitialAfterDelayThenMain() throws IOException {
        // setUp runs once for both passes, but each pass writes its own config file and builds a
        // new splash.
        for (String platform : new String[]{"Admob", "Appnext"}) {
            Activity splash = splash("showplatform=" + platform + "\n" + platform + IDS);
            // 3599 ms is one short of the 3.6 s mark, so nothing may have started yet.
            idle(3599);
            assertNull(platform, started(splash));
            // At 3.6 s the loaded ad is due: a progress dialog leads in for 1 s
            idle(1);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(platform, progress.isShowing());
            assertNull(platform, started(splash));
            // The progress dialog comes before the ad, so the time still holds the splash's "0".
            assertEquals("0", shownTime());
            // Shown, its close reported: the time is recorded and the main screen opens
            idle(1000);
            assertFalse(platform, progress.isShowing());
            assertNotEquals(platform, "0", shownTime());
            assertEquals(platform, MainActivity.class.getName(), started(splash));
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void failedPlatformFetchOpensMainOnce() {
        // A file that was never created makes the platform fetch fail.
        System.setProperty(FirebaseRemoteConfig.SOURCE_PROPERTY, new File(tmp.getRoot(), "missing").getPath());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(3600);
        assertEquals(MainActivity.class.getName(), started(splash));
        // Null on the second poll shows main was started exactly once.
        assertNull(started(splash));
        // The failed fetch stores an empty platform, not nothing: an unwritten key would read as
        // null here.
        assertEquals("", Preferences.getInstance().getString("ads_plat_form"));
    }

    @Test
    public void splashWithoutPlatformOpensMainAfterDelay() throws IOException {
        // Ad ids alone show nothing: the platform picks the ad
        Activity splash = splash("showplatform=\nAdmob" + IDS);
        // No ad is pending, so main opens exactly at the 3.6 s mark and not before.
        idle(3599);
        assertNull(started(splash));
        idle(1);
        assertEquals(MainActivity.class.getName(), started(splash));
        // The ids sit under the Admob key, yet neither the holder nor an interstitial was filled,
        // and no time was recorded.
        assertNull(AdHolder.googleAd);
        assertNull(AdmobNativeLoader.interstitialAd);
        assertEquals("0", shownTime());
    }

    @Test
    public void facebookSplashOpensMainWhoseInterstitialWaitsForInterval() throws IOException {
        // ITimeInterval=60 is the minimum gap in seconds between main-screen interstitials, as the
        // 50 s and 60 s checks below show.
        Activity splash = splash("showplatform=Facebook\nITimeInterval=60\nFacebook" + IDS);
        // The splash shows no Facebook ad, only loads it for the main screen
        idle(3600);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The ad loaded by the splash stays in a static field, where the main screen finds it.
        assertTrue(FacebookNativeLoader.interstitialAd.isAdLoaded());
        assertEquals("0", shownTime());

        // The splash reset the last-shown time, so the main screen shows the ad after 1 s
        Robolectric.buildActivity(MainActivity.class, next).setup();
        idle(1000);
        assertNotEquals("0", shownTime());

        // Last shown 50 s ago (the app's clock is the real one): not yet; 60 s ago: due again
        String past = String.valueOf(System.currentTimeMillis() - 50000);
        Preferences.getInstance().putString("stored_interstitial_time", past);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        // 50 s ago is under the 60 s interval, so no ad shows and the stored time is unchanged.
        assertEquals(past, shownTime());
        past = String.valueOf(System.currentTimeMillis() - 60000);
        Preferences.getInstance().putString("stored_interstitial_time", past);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        // 60 s ago meets the interval, so the ad shows and a new time replaces the old one.
        assertNotEquals(past, shownTime());
    }

    @Test
    public void homeNativeAdFillsPlaceholderOrHidesOnError() {
        Context app = RuntimeEnvironment.getApplication();
        // Usage access is allowed so the main screen shows its tabs and HomeFragment has a view to
        // search.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        for (String platform : new String[]{"Admob", "Facebook", "Appnext"}) {
            for (boolean fails : new boolean[]{false, true}) {
                // Every holder is set; the preference picks the one whose native id is shown
                AdHolder.googleAd = new GoogleAd();
                // An empty native id is the failing case: the tests expect the placeholder and the
                // ad view hidden with no child.
                AdHolder.googleAd.setNative_id(fails ? "" : "Admob-native");
                AdHolder.facebookAd = new FacebookAd();
                AdHolder.facebookAd.setNative_id(fails ? "" : "Facebook-native");
                AdHolder.appNextAd = new AppNextAd();
                AdHolder.appNextAd.setNative_id(fails ? "" : "Appnext-native");
                Preferences.getInstance().putString("ads_plat_form", platform);

                MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
                // 100 ms lets the native load complete and its result reach the fragment's views.
                idle(100);
                View home = null;
                for (Object fragment : main.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof HomeFragment) home = ((HomeFragment) fragment).getView();
                }
                FrameLayout placeholder = home.findViewById(R.id.fl_adplaceholder);
                int visibility = fails ? View.GONE : View.VISIBLE;
                assertEquals(platform, visibility, placeholder.getVisibility());
                assertEquals(platform, visibility, home.findViewById(R.id.adView).getVisibility());
                // A loaded ad inflates exactly one view into the placeholder, and its title shows
                // the native id, e.g. Admob-native.
                assertEquals(platform, fails ? 0 : 1, placeholder.getChildCount());
                if (!fails) {
                    TextView title = placeholder.findViewById(R.id.adTitle);
                    assertEquals(platform + "-native", title.getText().toString());
                }
            }
        }
    }
}
