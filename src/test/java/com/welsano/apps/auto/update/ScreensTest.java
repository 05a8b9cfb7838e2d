/*
 * Drives each screen of the app under Robolectric and checks what it shows, what it stores in
 * Preferences and which activity or service it starts. Packages are faked with labels, install
 * times and APK files of chosen sizes, so that name, date and size sorts give distinct orders.
 * Usage access is set through the app-ops shadow. Started intents are read back one at a time from
 * the application or activity shadow, so each tap is followed by its own check. idle() runs work
 * posted to the main looper, and image loads are polled with short sleeps.
 */
package com.welsano.apps.auto.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.welsano.apps.auto.update.adapter.AppDetailAdapter;
import com.welsano.apps.auto.update.data.GoogleAd;
import com.welsano.apps.auto.update.ignore.IgnoreStore;
import com.welsano.apps.auto.update.prefs.AppUtils;
import com.welsano.apps.auto.update.prefs.Preferences;
import com.welsano.apps.auto.update.service.AppService;
import com.welsano.apps.auto.update.ui.AboutActivity;
import com.welsano.apps.auto.update.ui.AppsActivity;
import com.welsano.apps.auto.update.ui.DetailActivity;
import com.welsano.apps.auto.update.ui.IgnoreActivity;
import com.welsano.apps.auto.update.ui.MainActivity;
import com.welsano.apps.auto.update.ui.SettingsActivity;
import com.welsano.apps.auto.update.ui.UpdateActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.TimeZone;

/** The screens: main, its Home and Settings tabs, the apps list, detail, ignore list, settings and about. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Holds the APK files that install() creates; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The list-changed flag is static, so it is lowered before each test that checks whether a
        // screen raises it.
        AppUtils.listChanged = false;
    }

    private void setAccess(boolean allowed) {
        // Sets the usage-stats app op for this app's uid and package. ALLOWED or IGNORED decides
        // whether the main screen shows its tabs or the enable prompt.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Installs a package with a label, install time and a source file of the given size in MB. */
    private void install(String pkg, String label, boolean system, long installed, int mb) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The install time feeds the newest-to-oldest and oldest-to-newest sorts.
        info.firstInstallTime = installed;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The label is the name the screens show and the A–Z sorts compare.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // The file under sourceDir gives the app a size. setLength makes a file of mb MiB without
        // writing its bytes; for example, 3 gives 3_145_728 bytes.
        File apk = temp.newFile(pkg + ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(mb * 1024L * 1024L);
        }
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        // Pops the next started activity intent, so each call consumes one; it returns null when
        // none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertStarted(Class<?> screen, int appType) {
        Intent intent = next();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // A negative appType skips the extra check, for screens started without one.
        if (appType >= 0) assertEquals(appType, intent.getIntExtra("appType", -1));
    }

    private ActivityController<MainActivity> main() {
        // setup() takes the activity through create, start and resume to visible; the idle then
        // runs the work the activity posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenPromptsForAccessThenShowsTabsAndDrawer() {
        setAccess(false);
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        // With access ignored, the enable card shows and the tab card is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.enable).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.card_tab).getVisibility());
        assertEquals(app.getString(R.string.enable_apps_monitor), text(main, R.id.enable_text));

        // The switch asks AppService to send the user to the usage-access settings
        while (shadowOf(app).getNextStartedService() != null) ;
        ((CompoundButton) main.findViewById(R.id.enable_switch)).setChecked(true);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppService.class.getName(), service.getComponent().getClassName());
        assertEquals("service_action_check", service.getStringExtra("service_action"));

        // Brought back with access granted: the tabs
        setAccess(true);
        // newIntent delivers the return to the running activity, which reads the access state
        // again.
        controller.newIntent(new Intent(app, MainActivity.class));
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.enable).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_tab).getVisibility());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());

        NavigationView nav = main.findViewById(R.id.nav_view);
        // Drawer items: nav_system starts the apps screen with appType 0, nav_installed with 1,
        // and settings starts for a result with request code 1.
        nav.getMenu().performIdentifierAction(R.id.nav_system, 0);
        assertStarted(AppsActivity.class, 0);
        nav.getMenu().performIdentifierAction(R.id.nav_installed, 0);
        assertStarted(AppsActivity.class, 1);
        nav.getMenu().performIdentifierAction(R.id.settings, 0);
        assertEquals(1, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void homeCountsAppsAndOpensCards() throws Exception {
        setAccess(true);
        // Two system and two user packages, all with a 1 MB file and the same install time.
        install("com.example.sys1", "Sys One", true, 1000, 1);
        install("com.example.sys2", "Sys Two", true, 1000, 1);
        install("com.example.notes", "Notes", false, 1000, 1);
        install("com.example.weather", "Weather", false, 1000, 1);
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        assertEquals("2 System apps", text(main, R.id.total_sys_app));
        // the app itself is an installed app too
        assertEquals("3 Installed apps", text(main, R.id.total_installed_app));

        // An ignored app leaves the count once Home comes back
        IgnoreStore.getInstance().addPackage("com.example.notes");
        // Pausing and resuming runs the resume path again, where Home recounts the apps.
        controller.pause().resume();
        idle();
        assertEquals("2 Installed apps", text(main, R.id.total_installed_app));

        View update = main.findViewById(R.id.card_update);
        update.performClick();
        Intent intent = next();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        // REORDER_TO_FRONT brings an existing UpdateActivity forward instead of stacking another
        // one.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // a second tap within a second starts nothing
        assertFalse(update.isClickable());
        // Advancing the main looper's clock by 1000 ms runs the delayed task that makes the card
        // clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(update.isClickable());
        main.findViewById(R.id.card_installed).performClick();
        assertStarted(AppsActivity.class, 1);
        main.findViewById(R.id.card_system).performClick();
        assertStarted(AppsActivity.class, 0);
    }

    @Test
    public void settingsTabStoresSwitchesAndHours() {
        setAccess(true);
        MainActivity main = main().get();
        // tab_3 switches to the Settings tab; idling lets its views attach.
        main.findViewById(R.id.tab_3).performClick();
        idle();
        Preferences prefs = Preferences.getInstance();

        CompoundButton update = main.findViewById(R.id.switch_update);
        assertFalse(update.isChecked());
        update.setChecked(true);
        // Each switch stores its key and raises AppUtils.listChanged.
        assertTrue(prefs.getBoolean("update_notification_apps"));
        assertTrue(AppUtils.listChanged);

        // hide uninstalled apps is on by default; its row flips it
        AppUtils.listChanged = false;
        // hide_uninstall_apps reads as true when unset, so the switch starts checked. Tapping the
        // row, not the switch, toggles it and stores false.
        CompoundButton uninstall = main.findViewById(R.id.switch_uninstall_appps);
        assertTrue(uninstall.isChecked());
        main.findViewById(R.id.group_uninstall).performClick();
        assertFalse(uninstall.isChecked());
        assertFalse(prefs.getBooleanWithDefault("hide_uninstall_apps", true));
        assertTrue(AppUtils.listChanged);

        // The alert switch shows the hour slider, which stores the hours
        CompoundButton alert = main.findViewById(R.id.switch_alert);
        SeekBar hours = main.findViewById(R.id.alert_usage);
        assertEquals(View.GONE, hours.getVisibility());
        alert.setChecked(true);
        assertTrue(prefs.getBoolean("phone_usage_alert"));
        assertEquals(View.VISIBLE, hours.getVisibility());
        // The slider runs from 0 to 24 hours. Setting 5 stores phone_usage_hour 5 and rewrites the
        // phone_use text with it.
        assertEquals(24, hours.getMax());
        hours.setProgress(5);
        assertEquals(5, prefs.getInt("phone_usage_hour"));
        assertEquals("Alert me after 5 hours of phone use", text(main, R.id.phone_use));

        main.findViewById(R.id.group_ignore).performClick();
        assertStarted(IgnoreActivity.class, -1);
    }

    /** Returns the package names of the apps list's rows, "ad" for the ad row. */
    @Test
    public void appIconsLoadThroughTheAppsRequestManager() throws Exception {
        install("i.one", "One", false, 1000L, 1);
        // Robolectric's package manager hands out only the icons it is given
        for (String pkg : new String[]{"i.one", app.getPackageName()}) {
            shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new BitmapDrawable(
                    app.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        }
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class,
                new Intent(app, AppsActivity.class).putExtra("appType", 1)).setup().get();
        // Glide.with returns the app's own RequestManager subclass for this activity.
        assertTrue(Glide.with(activity) instanceof AppRequestManager);
        RecyclerView list = activity.findViewById(R.id.list);
        ImageView icon = null;
        // Glide loads off the main thread, so up to 500 rounds of idle and a 10 ms sleep wait for
        // row 0's ImageView to get a drawable.
        for (int i = 0; i < 500 && (icon == null || icon.getDrawable() == null); i++) {
            idle();
            Thread.sleep(10);
            icon = list.getChildAt(0).findViewById(R.id.app_image);
        }
        assertNotNull(icon.getDrawable());
    }

    private String rows(AppDetailAdapter adapter) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // substring(4) drops the four-character "sys." prefix, so sys.a reads as a.
            rows.append(adapter.getDetail(i).adType ? "ad" : adapter.getDetail(i).mPackageName.substring(4)).append(' ');
        }
        return rows.toString().trim();
    }

    @Test
    public void appsListSortsSixWaysWithAdRow() throws Exception {
        setAccess(true);
        // Labels, install times and sizes are chosen so that all six sorts differ: alpha 3000 and
        // 2 MB, Bravo 1000 and 3 MB, charlie 2000 and 1 MB.
        install("sys.a", "alpha", true, 3000, 2);
        install("sys.b", "Bravo", true, 1000, 3);
        install("sys.c", "charlie", true, 2000, 1);
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class,
                new Intent(app, AppsActivity.class).putExtra("appType", 0)).setup().get();
        idle();
        assertEquals("System apps", text(apps, R.id.txt_title));
        RecyclerView list = apps.findViewById(R.id.list);
        AppDetailAdapter adapter = (AppDetailAdapter) list.getAdapter();
        // Three apps plus the ad row, which stays at position 1 under every sort.
        assertEquals(4, adapter.getItemCount());
        assertTrue(adapter.getDetail(1).adType);

        int[] items = {R.id.atoz, R.id.ztoa, R.id.newtoold, R.id.oldtonew, R.id.ltos, R.id.stol};
        // Names compare ignoring case (alpha, Bravo, charlie). Newest first by install time 3000,
        // 2000, 1000 gives a c b. Large to small by 3, 2, 1 MB gives b a c. The reverse sorts flip
        // these, and the ad row stays second each time.
        String[] orders = {"a ad b c", "c ad b a", "a ad c b", "b ad c a", "b ad a c", "c ad a b"};
        for (int i = 0; i < items.length; i++) {
            apps.findViewById(R.id.tool_sort).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[i]));
            assertEquals(orders[i], rows(adapter));
        }

        // A tap opens the app's detail over all kept days
        idle();
        // After the last sort (small to large), row 0 is sys.c; its card starts DetailActivity for
        // a result with day 4.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performClick();
        Intent detail = shadowOf(apps).getNextStartedActivityForResult().intent;
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("sys.c", detail.getStringExtra("package_name"));
        assertEquals(4, detail.getIntExtra("day", 0));

        // The ad row shows its loaded ad; an ad that loads after its holder was rebound to an app
        // row stays off that row
        Preferences.getInstance().putString("ads_plat_form", "Admob");
        AdHolder.googleAd = new GoogleAd();
        AdHolder.googleAd.setNative_id("n1");
        RecyclerView.ViewHolder adRow = list.findViewHolderForAdapterPosition(1);
        // bindViewHolder is called directly to rebind one holder to chosen positions without
        // changing the data.
        RecyclerView.Adapter raw = adapter;
        raw.bindViewHolder(adRow, 1);
        idle();
        assertEquals(View.VISIBLE, adRow.itemView.findViewById(R.id.adCard).getVisibility());
        // The holder is bound to the ad again, then recycled and bound to app row 0 before idle()
        // runs the pending work. Any ad result that arrives then must find the holder showing an
        // app.
        raw.bindViewHolder(adRow, 1);
        list.getRecycledViewPool().putRecycledView(adRow);
        raw.bindViewHolder(adRow, 0);
        idle();
        assertEquals(View.GONE, adRow.itemView.findViewById(R.id.adCard).getVisibility());
        assertEquals(View.VISIBLE, adRow.itemView.findViewById(R.id.card).getVisibility());

        // A long press on a row with no position (the list is updating) opens no menu
        RecyclerView.ViewHolder loose = adapter.onCreateViewHolder(list, 0);
        ContextMenuBuilder menu = new ContextMenuBuilder(apps);
        loose.itemView.findViewById(R.id.card).createContextMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void detailShowsUsageSpans() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // UTC fixes how the span times format; the old zone comes back in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            install("com.example.notes", "Notes", false, 1000, 1);
            long t = 981_172_800_000L; // 2001-02-03 04:00:00 UTC
            UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
            shadowOf(usage).addEvent("com.example.notes", t, UsageEvents.Event.MOVE_TO_FOREGROUND);
            shadowOf(usage).addEvent("com.example.notes", t + 90_000, UsageEvents.Event.MOVE_TO_BACKGROUND);
            // Events of another package between the two spans are not counted for notes.
            shadowOf(usage).addEvent("com.example.other", t + 100_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
            shadowOf(usage).addEvent("com.example.other", t + 200_000, UsageEvents.Event.MOVE_TO_BACKGROUND);
            // The second span runs 7_500_000 ms, which is 2 h 5 min; the first runs 90_000 ms,
            // which is 1 min 30 s.
            shadowOf(usage).addEvent("com.example.notes", t + 3_600_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
            shadowOf(usage).addEvent("com.example.notes", t + 11_100_000, UsageEvents.Event.MOVE_TO_BACKGROUND);

            DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                    .putExtra("package_name", "com.example.notes").putExtra("day", 4)).setup().get();
            idle();
            assertEquals("Notes", text(detail, R.id.app_name));
            RecyclerView list = detail.findViewById(R.id.list);
            assertEquals(2, list.getAdapter().getItemCount());
            // Start and end show as month/day and time. Durations under an hour show minutes and
            // seconds, and longer ones show hours and minutes.
            String[][] spans = {{"02/03 04:00:00", "02/03 04:01:30", "1m 30s"}, {"02/03 05:00:00", "02/03 07:05:00", "2h 05m"}};
            for (int i = 0; i < 2; i++) {
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                assertEquals(spans[i][0], text(row, R.id.startTime));
                assertEquals(spans[i][1], text(row, R.id.endTime));
                assertEquals(spans[i][2], text(row, R.id.totalTime));
            }

            // An app with no use shows no rows
            detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                    .putExtra("package_name", "com.example.none").putExtra("day", 0)).setup().get();
            assertEquals(0, ((RecyclerView) detail.findViewById(R.id.list)).getAdapter().getItemCount());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void ignoreListShowsAndRemovesApps() throws Exception {
        install("com.example.notes", "Notes", false, 1000, 1);
        // com.example.gone is ignored but never installed.
        IgnoreStore.getInstance().addPackage("com.example.gone");
        IgnoreStore.getInstance().addPackage("com.example.notes");
        AppUtils.listChanged = false;
        IgnoreActivity ignore = Robolectric.buildActivity(IgnoreActivity.class).setup().get();
        ViewGroup list = ignore.findViewById(R.id.listView);
        assertEquals(2, list.getChildCount());
        // The order of the two rows is not fixed, so the Notes row is found by its label.
        View notes = text(list.getChildAt(0), R.id.app_name).equals("Notes") ? list.getChildAt(0) : list.getChildAt(1);
        // an app no longer installed shows its package name
        assertEquals("com.example.gone", text(list.getChildAt(notes == list.getChildAt(0) ? 1 : 0), R.id.app_name));

        // Removing drops both the row and the store entry and raises listChanged.
        notes.findViewById(R.id.remove).performClick();
        assertEquals(1, list.getChildCount());
        assertEquals(1, IgnoreStore.getInstance().getIgnoreList().size());
        assertEquals("com.example.gone", IgnoreStore.getInstance().getIgnoreList().get(0).mPackageName);
        assertTrue(AppUtils.listChanged);
    }

    @Test
    public void settingsScreenReportsOnlyChanges() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompoundButton system = settings.findViewById(R.id.switch_system_apps);
        CompoundButton uninstall = settings.findViewById(R.id.switch_uninstall_appps);
        // both on when unset; showing them is no change
        assertTrue(system.isChecked());
        assertTrue(uninstall.isChecked());
        // Nothing has changed yet, so no result was set and the default RESULT_CANCELED remains.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());

        settings.findViewById(R.id.group_system).performClick();
        assertFalse(Preferences.getInstance().getBooleanWithDefault("hide_system_apps", true));
        // A change sets result code 1 for the caller.
        assertEquals(1, shadowOf(settings).getResultCode());
        // Setting the switch directly also stores false for its key.
        uninstall.setChecked(false);
        assertFalse(Preferences.getInstance().getBooleanWithDefault("hide_uninstall_apps", true));

        settings.findViewById(R.id.group_about).performClick();
        assertStarted(AboutActivity.class, -1);
        settings.findViewById(R.id.group_ignore).performClick();
        assertStarted(IgnoreActivity.class, -1);
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = about.findViewById(R.id.version);
        // The screen title is the first child of the version text's parent.
        assertEquals("Software Update", ((TextView) ((ViewGroup) version.getParent()).getChildAt(0)).getText().toString());
        // the version the manifest declares
        String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertNotNull(name);
        assertEquals("Version " + name, version.getText().toString());
    }
}
