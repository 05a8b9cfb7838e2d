/*
 * Checks, under Robolectric, how the app turns usage events and installed packages into its lists
 * and how it decides usage access and interstitial timing. Each test fakes packages through the
 * shadow package manager and usage through foreground/background event pairs on the shadow usage
 * stats manager. It then builds the real activity and reads the adapter rows and text views. The
 * usage list loads on another thread, so helpers idle the main looper and poll the progress bar
 * before any assertion. setUp moves the default time zone so local time is noon, which lets spans
 * placed hours after the start of today still lie in the past; tearDown restores the old zone.
 */
package com.welsano.apps.auto.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.welsano.apps.auto.update.adapter.AppDetailAdapter;
import com.welsano.apps.auto.update.adapter.AppListAdapter;
import com.welsano.apps.auto.update.data.AppTimeline;
import com.welsano.apps.auto.update.data.DataManager;
import com.welsano.apps.auto.update.fragment.AppListFragment;
import com.welsano.apps.auto.update.ignore.IgnoreStore;
import com.welsano.apps.auto.update.prefs.AppUtils;
import com.welsano.apps.auto.update.prefs.Preferences;
import com.welsano.apps.auto.update.ui.AppsActivity;
import com.welsano.apps.auto.update.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The data behind the lists: the usage tab (AppListFragment in MainActivity) from usage events,
 * the apps screen's system and installed lists, and the interstitial timing rule.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Millisecond units; HOUR and DAY are built from MIN, so DAY is 86_400_000.
     */
    private static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    private final Application app = RuntimeEnvironment.getApplication();
    private TimeZone zone;
    /**
     * Local midnight of today in the zone set in setUp; every usage span below is placed relative
     * to it.
     */
    private long today;

    @Before
    public void setUp() {
        // These static fields are cleared so that values set by an earlier test in the same run do
        // not carry over.
        AppUtils.listChanged = false;
        AdHolder.googleAd = null;
        AdHolder.facebookAd = null;
        AdHolder.appNextAd = null;
        // A zone where it is noon now, so "today" has room for the spans before now
        zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // Local time of day is (now + offset) mod DAY = now % DAY + 12 * HOUR - now % DAY = 12 *
        // HOUR. The offset lies between -12 and +12 hours, so it fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR - now % DAY), "noon"));
        // Read after the zone change, so it is the local midnight close to twelve hours before
        // now.
        today = AppUtils.startOfToday().getTimeInMillis();
    }

    @After
    public void tearDown() {
        // The default zone is JVM-wide, so it is restored for the tests that follow.
        TimeZone.setDefault(zone);
    }

    @Test
    public void usageListShowsRangeSortsAndTotals() {
        // Six user packages, one with FLAG_SYSTEM and one that is then ignored; gone.pkg gets
        // usage below but is never installed, which makes it the uninstalled case.
        install("a.alpha", false);
        install("b.beta", false);
        install("c.carol", false);
        install("g.gamma", false);
        install("d.delta", false);
        install("e.eps", false);
        install("s.system", true);
        install("i.ignored", false);
        IgnoreStore.getInstance().addPackage("i.ignored");
        // Lowered again after the ignore store is filled, so the first load starts from the same
        // flag state as in setUp.
        AppUtils.listChanged = false;
        // today: alpha 3 x 5 min, beta 1 x 30 min, carol 2 x 30 s; each last used at another time
        use("a.alpha", today + HOUR, 5 * MIN);
        use("a.alpha", today + HOUR + 10 * MIN, 5 * MIN);
        use("a.alpha", today + 4 * HOUR, 5 * MIN);
        use("b.beta", today + 3 * HOUR, 30 * MIN);
        use("c.carol", today + 5 * HOUR, MIN / 2);
        use("c.carol", today + 5 * HOUR + MIN, MIN / 2);
        use("s.system", today + 2 * HOUR, 40 * MIN);
        use("i.ignored", today + 2 * HOUR, 50 * MIN);
        use("gone.pkg", today + 6 * HOUR, 45 * MIN);
        // gamma falls on yesterday, delta within the week and eps only within the month, so each
        // wider range adds one app.
        use("g.gamma", today - 5 * HOUR, HOUR);
        use("d.delta", today - 3 * DAY, 20 * MIN);
        use("e.eps", today - 10 * DAY, 2 * HOUR);
        // a background event with no foreground before it is no span
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("d.delta",
                today + 7 * HOUR, UsageEvents.Event.MOVE_TO_BACKGROUND);

        // usageTab returns only after waitLoaded has seen the list finish, so the rows are in
        // place for the checks below.
        View view = usageTab(Robolectric.buildActivity(MainActivity.class).setup().get()).getView();
        // usage (the stored default sort), today; the ignored, system and uninstalled apps left out
        assertEquals(List.of("b.beta", "a.alpha", "c.carol"), rows(view));
        // alpha 15 min + beta 30 min + carol 1 min = 46 min, shown as minutes and seconds; the
        // launch count is 3 + 1 + 2 foreground events = 6.
        assertEquals(app.getString(R.string.total, "46m 00s"), text(view, R.id.usage_time));
        assertEquals("6", text(view, R.id.launch_count));
        assertEquals(View.VISIBLE, view.findViewById(R.id.crd_duration).getVisibility());

        // The date sort puts the latest use first: carol past 5 h, alpha past 4 h, beta past 3 h.
        // The choice is stored as sort_list 1.
        pick(view, R.id.sort_group, R.id.date);
        assertEquals(List.of("c.carol", "a.alpha", "b.beta"), rows(view));
        assertEquals(1, Preferences.getInstance().getInt("sort_list"));
        assertEquals(app.getString(R.string.sort_date), text(view, R.id.sort_name));
        // The frequency sort orders by launches: alpha 3, carol 2, beta 1.
        pick(view, R.id.sort_group, R.id.frequency);
        assertEquals(List.of("a.alpha", "c.carol", "b.beta"), rows(view));
        // There is no netstats service under Robolectric: mobile data is 0 for every app, so the
        // data sort (3) has no order to check here.
        pick(view, R.id.sort_group, R.id.usage);
        assertEquals(List.of("b.beta", "a.alpha", "c.carol"), rows(view));

        // Yesterday holds only gamma's one-hour span, which starts at 19:00 local; a span of an
        // hour is shown as hours and minutes.
        pick(view, R.id.crd_duration, R.id.yesterday);
        assertEquals(List.of("g.gamma"), rows(view));
        assertEquals(app.getString(R.string.total, "1h 00m"), text(view, R.id.usage_time));
        assertEquals("1", text(view, R.id.launch_count));
        // The week adds delta, and rows sort by usage in minutes: gamma 60, beta 30, delta 20,
        // alpha 15, carol 1. The month then adds eps with 120 at the top.
        pick(view, R.id.crd_duration, R.id.week);
        assertEquals(List.of("g.gamma", "b.beta", "d.delta", "a.alpha", "c.carol"), rows(view));
        pick(view, R.id.crd_duration, R.id.month);
        assertEquals(List.of("e.eps", "g.gamma", "b.beta", "d.delta", "a.alpha", "c.carol"), rows(view));

        // the detail screen's spans: the list's range, or all that is kept for the apps screen's day 4
        List<AppTimeline> spans = DataManager.getInstance().getAppTimelines(app, "a.alpha", 0);
        // alpha's three separate five-minute spans of today.
        assertEquals(3, spans.size());
        assertEquals("5m 00s", spans.get(0).mUsageTime);
        // eps, used ten days ago, has no span under day 0 but one under day 4.
        assertTrue(DataManager.getInstance().getAppTimelines(app, "e.eps", 0).isEmpty());
        assertEquals(1, DataManager.getInstance().getAppTimelines(app, "e.eps", 4).size());

        // the settings switches off: system and uninstalled apps come in on the next load
        Preferences.getInstance().putBoolean("hide_system_apps", false);
        Preferences.getInstance().putBoolean("hide_uninstall_apps", false);
        // The switches take effect only on a load, so today is picked again. gone.pkg (45 min) and
        // s.system (40 min) now lead. i.ignored stays out because the ignore list is not one of
        // these switches.
        pick(view, R.id.crd_duration, R.id.today);
        assertEquals(List.of("gone.pkg", "s.system", "b.beta", "a.alpha", "c.carol"), rows(view));

        // A long press on a row with no position (the list is updating) opens no menu
        RecyclerView list = view.findViewById(R.id.list);
        // A holder made straight from the adapter was never bound, so it has no adapter position.
        RecyclerView.ViewHolder loose = list.getAdapter().onCreateViewHolder(list, 0);
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        loose.itemView.createContextMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void usageAccessDecidesPermission() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // hasPermission follows the usage-stats app op for this app's uid and package: IGNORED
        // gives false, ALLOWED gives true.
        assertFalse(DataManager.getInstance().hasPermission(app));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(DataManager.getInstance().hasPermission(app));
    }

    @Test
    public void appsScreenListsSystemOrInstalledApps() {
        // s.one and s.two carry FLAG_SYSTEM; u.two is installed but ignored.
        install("s.one", true);
        install("s.two", true);
        install("u.one", false);
        install("u.two", false);
        IgnoreStore.getInstance().addPackage("u.two");

        // appType 0 is the system list and holds exactly the two system packages; the test app
        // itself is not one of them.
        assertEquals(List.of("s.one", "s.two"), appsRows(0));
        // appType 1 is the installed list. It also holds the test app itself, so only membership
        // is checked.
        List<String> installed = appsRows(1);
        assertTrue(installed.contains("u.one"));
        assertFalse(installed.contains("u.two"));
        assertFalse(installed.contains("s.one"));
    }

    @Test
    public void interstitialWaitsTheIntervalInSeconds() {
        Preferences prefs = Preferences.getInstance();
        // The interval is stored as seconds in a string: 30 means 30_000 ms, which the 29 s and 31
        // s checks below bracket.
        AppUtils.storeTimeInterval("30");
        // what SplashActivity stores before any interstitial was shown
        prefs.putString("stored_interstitial_time", "0");
        // A stored time of 0 lies far more than 30 s before now, so an ad is due.
        assertTrue(AppUtils.isTimeToShowAd());
        // Stores the current time, so a check made at once falls inside the interval.
        AppUtils.storeInterstitialTime();
        assertFalse(AppUtils.isTimeToShowAd());
        prefs.putString("stored_interstitial_time", String.valueOf(System.currentTimeMillis() - 29_000));
        assertFalse(AppUtils.isTimeToShowAd());
        prefs.putString("stored_interstitial_time", String.valueOf(System.currentTimeMillis() - 31_000));
        assertTrue(AppUtils.isTimeToShowAd());
    }

    /**
     * @return the package names of the apps screen's rows after the ad row at index 1, in order
     */
    private List<String> appsRows(int appType) {
        Intent intent = new Intent(app, AppsActivity.class).putExtra("appType", appType);
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class, intent).setup().get();
        // Idling runs the posted work that fills the adapter before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AppDetailAdapter adapter = (AppDetailAdapter) ((RecyclerView) activity.findViewById(R.id.list)).getAdapter();
        // Position 1 must be the ad row. It is skipped and the rest are sorted, so the result does
        // not depend on the screen's own order.
        assertTrue(adapter.getDetail(1).adType);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (i != 1) {
                names.add(adapter.getDetail(i).mPackageName);
            }
        }
        names.sort(null);
        return names;
    }

    private void install(String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // This flag is the only difference between the system and user packages made here.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void use(String packageName, long start, long length) {
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        // A foreground event followed by a background event length ms later forms one usage span.
        shadowOf(usage).addEvent(packageName, start, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent(packageName, start + length, UsageEvents.Event.MOVE_TO_BACKGROUND);
    }

    private Fragment usageTab(MainActivity activity) {
        // The usage tab's fragment and its view appear only after looper work, so up to 100 idles
        // are tried before failing.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AppListFragment && fragment.getView() != null) {
                    waitLoaded(fragment.getView());
                    return fragment;
                }
            }
        }
        throw new AssertionError("no usage tab");
    }

    /**
     * Taps a card, then the menu item in the popup it opens, and waits for the reload.
     */
    private void pick(View view, int card, int item) {
        view.findViewById(card).performClick();
        // The card opens a PopupMenu, and the shadow's latest popup is that one. Its listener is
        // called directly with the item, as a tap on it would be.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        waitLoaded(view);
    }

    /**
     * Waits for the list task: its progress bar goes once the rows are in.
     */
    private void waitLoaded(View view) {
        // Up to 500 rounds of idle plus a 10 ms sleep, about five seconds in all. The sleep lets
        // the loading thread run, and the idle delivers its result on the main thread.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (view.findViewById(R.id.progressBar).getVisibility() == View.GONE) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("list not loaded");
    }

    private List<String> rows(View view) {
        AppListAdapter adapter = (AppListAdapter) ((RecyclerView) view.findViewById(R.id.list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).mPackageName);
            // Each row's mobile figure is checked to be 0, so the sort checks above cannot depend
            // on it.
            assertEquals(0, adapter.getItem(i).mMobile);
        }
        return names;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
