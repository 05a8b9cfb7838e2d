/*
 * Robolectric tests of the app's background work against shadowed system services. Usage events
 * fed into ShadowUsageStatsManager drive AlarmService's foreground detector. The results are read
 * back from the history table, the app.log file, scheduled alarms, notifications 10 and 11, and
 * window-manager overlay views. Time moves by idling the main looper while the app reads the real
 * clock, so setUp chooses a time zone in which now is noon, and tearDown restores the zone and
 * stops the local store server. Helpers install fake packages, serve store pages on loopback and
 * drain AsyncTask's serial executor for version checks.
 */
package com.welsano.apps.auto.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.viewpager.widget.ViewPager;

import com.welsano.apps.auto.update.data.AppItem;
import com.welsano.apps.auto.update.ignore.IgnoreDbHelper;
import com.welsano.apps.auto.update.ignore.IgnoreStore;
import com.welsano.apps.auto.update.prefs.AlarmScheduler;
import com.welsano.apps.auto.update.prefs.Preferences;
import com.welsano.apps.auto.update.receiver.AlarmReceiver;
import com.welsano.apps.auto.update.service.AlarmService;
import com.welsano.apps.auto.update.service.AppService;
import com.welsano.apps.auto.update.store.StorePageServer;
import com.welsano.apps.auto.update.ui.MainActivity;
import com.welsano.apps.auto.update.ui.OveruseAlertActivity;
import com.welsano.apps.auto.update.ui.UpdateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The background work (usage access, AlarmService, updates, alerts, the daily alarm). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * This app's own package, used to grant it usage access and to show that its own foreground
     * time is not counted.
     */
    private static final String SELF = "com.welsano.apps.auto.update";
    private static final String NOTES = "com.example.notes";
    private static final String WEATHER = "com.example.weather";
    /**
     * One minute in milliseconds; event offsets below are multiples of it.
     */
    private static final long MIN = 60000L;

    private Application app;
    private ShadowUsageStatsManager usage;
    private ShadowNotificationManager notifications;
    private TimeZone zone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app reads the real clock: a time zone where it is now noon keeps the spans below
        // within "today" whatever the hour of the run
        zone = TimeZone.getDefault();
        // The offset is 12 h minus the time since UTC midnight: at 09:30 UTC that is 720 − 570 =
        // 150 minutes, so local time reads 12:00 and spans up to 100 minutes back stay after local
        // midnight.
        TimeZone.setDefault(new SimpleTimeZone((int) (720 * MIN - System.currentTimeMillis() % (1440 * MIN)), "noon"));
        usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Screen on by default; the detector skips changes while it is off, as
        // foregroundChangeRecordsHistoryLogAndDailyAlarm shows.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        StorePageServer.stop();
        System.clearProperty("store.url");
    }

    @Test
    public void enableSwitchSendsToUsageAccessAndBackToTabs() {
        // MyApplication's bare start of AppService opens nothing
        Intent bare = shadowOf(app).getNextStartedService();
        assertEquals(AppService.class.getName(), bare.getComponent().getClassName());
        // No service_action extra, so onStartCommand opens no settings screen and posts no check.
        Robolectric.buildService(AppService.class, bare).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedActivity());

        // MODE_IGNORED withholds usage access, so the main screen hides the tab card and offers
        // the enable switch.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals(View.GONE, main.findViewById(R.id.card_tab).getVisibility());
        ((Switch) main.findViewById(R.id.enable_switch)).setChecked(true);
        // Checking the switch started AppService with the check action rather than opening
        // settings directly.
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(AppService.class.getName(), check.getComponent().getClassName());
        assertEquals("service_action_check", check.getStringExtra("service_action"));

        ServiceController<AppService> service =
                Robolectric.buildService(AppService.class, check).create().startCommand(0, 2);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Still no access: it keeps waiting
        idle(3000);
        // AppService polls once a second; three polls without access start nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // The next one-second poll sees access, starts MainActivity with NEW_TASK and stops the
        // service.
        idle(1000);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Delivered through onNewIntent, after which the enable card is gone and the three tabs
        // show.
        controller.newIntent(back);
        assertEquals(View.GONE, main.findViewById(R.id.enable).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_tab).getVisibility());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void foregroundChangeRecordsHistoryLogAndDailyAlarm() throws Exception {
        install(NOTES, "Notes", "3.1.4", true, false);
        install(WEATHER, "Weather", "1.0.5", true, false);
        // Hidden has no launcher entry, so the detector does not count it.
        install("com.example.hidden", "Hidden", "1", false, false);
        long now = System.currentTimeMillis();
        // A Notes session from 30 to 10 minutes back; its history row later stores 20 * MIN as the
        // duration.
        usage.addEvent(NOTES, now - 30 * MIN, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent(NOTES, now - 10 * MIN, UsageEvents.Event.MOVE_TO_BACKGROUND);
        startAlarmService();

        // Not counted: screen off, this app itself, an app without a launcher entry
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        switchTo(WEATHER);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        switchTo(SELF);
        switchTo("com.example.hidden");
        // None of the skipped switches wrote history, a log line or the daily alarm.
        assertEquals(0, history(NOTES).getCount());
        assertTrue(alarms().isEmpty());
        File log = new File(app.getFilesDir(), "app.log");
        assertFalse(log.exists());

        // The first counted change writes a row for each app with usage, appends one log line and
        // schedules the daily alarm.
        switchTo(WEATHER);
        Cursor row = history(NOTES);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        // Columns in the order history() selects them: label, duration in ms, and is_system, 0 for
        // a non-system install.
        assertEquals("Notes", row.getString(0));
        assertEquals(20 * MIN, row.getLong(1));
        assertEquals(0, row.getInt(2));
        assertEquals(1, history(WEATHER).getCount());
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(1, lines.size());
        // Digits in the pattern are literal, so this matches today's date at 12:00 to 12:09, the
        // local time of the run in the noon zone.
        String noon = new SimpleDateFormat("yyyy.MM.dd 12:0", Locale.getDefault()).format(new Date());
        assertTrue(lines.get(0), lines.get(0).startsWith("alarm " + noon));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        // Start of tomorrow in local time; Calendar rolls a day-of-month past the month's end into
        // the next month.
        Calendar midnight = Calendar.getInstance();
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH),
                midnight.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // A non-wakeup RTC alarm repeating daily from that midnight, delivered to AlarmReceiver.
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(midnight.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Each change adds rows and a line; the daily alarm is replaced, not added
        switchTo(NOTES);
        assertEquals(2, history(NOTES).getCount());
        assertEquals(2, Files.readAllLines(log.toPath()).size());
        assertEquals(1, alarms().size());
    }

    @Test
    public void pastHourLimitNotifiesAndShowsOverlayAtMostEveryTwoMinutes() {
        install(NOTES, "Notes", "3.1.4", true, false);
        install(WEATHER, "Weather", "1.0.5", true, false);
        // 50 + 40 minutes: no app alone, but the sum, passes one hour
        long now = System.currentTimeMillis();
        usage.addEvent(NOTES, now - 100 * MIN, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent(NOTES, now - 50 * MIN, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usage.addEvent(WEATHER, now - 50 * MIN, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent(WEATHER, now - 10 * MIN, UsageEvents.Event.MOVE_TO_BACKGROUND);
        // A 2 h limit: the 90 minutes used stay under it, so nothing fires.
        Preferences.getInstance().putInt("phone_usage_hour", 2);
        Preferences.getInstance().putBoolean("phone_usage_alert", true);
        startAlarmService();

        switchTo(NOTES);
        // Notification id 11 is the usage alert; id 10 is the update notice.
        assertNull(notifications.getNotification(11));
        assertTrue(overlays().isEmpty());

        // Past the limit with the alert switch off: the notification only
        Preferences.getInstance().putInt("phone_usage_hour", 1);
        Preferences.getInstance().putBoolean("phone_usage_alert", false);
        switchTo(WEATHER);
        assertNotNull(notifications.getNotification(11));
        assertTrue(overlays().isEmpty());

        // Within two minutes of the last: nothing
        Preferences.getInstance().putBoolean("phone_usage_alert", true);
        // The notification is cleared so a new one would show, but the last-alert time stays,
        // keeping this change within two minutes.
        app.getSystemService(NotificationManager.class).cancelAll();
        switchTo(NOTES);
        assertNull(notifications.getNotification(11));
        assertTrue(overlays().isEmpty());

        // Moves the stored last-alert time back instead of advancing the clock.
        twoMinutesPass();
        switchTo(WEATHER);
        assertNotNull(notifications.getNotification(11));
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        // Limit 1 h, and 50 + 40 = 90 minutes spent, shown as 1h 30m.
        assertEquals("1Hrs", text(overlay, R.id.timeSet));
        assertEquals("1h 30m", text(overlay, R.id.timeSpent));
        // Tapping txtTimer removes the overlay at once.
        overlay.findViewById(R.id.txtTimer).performClick();
        assertTrue(overlays().isEmpty());

        twoMinutesPass();
        switchTo(NOTES);
        assertEquals(1, overlays().size());
        // Left alone, the overlay is removed within ten seconds.
        idle(10000);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void updateNotificationOnlyForDifferingStoreVersion() throws Exception {
        // Started before any check, so this app is already on the ignore list when the service
        // runs.
        serveStore();
        install(NOTES, "Notes", "3.1.4", true, false);
        Preferences.getInstance().putBoolean("update_notification_apps", true);
        startAlarmService();
        awaitTasks();
        // Notes's installed 3.1.4 raises no update notice.
        assertNull(notifications.getNotification(10));

        // A differing version, with the switch off: no check
        install(WEATHER, "Weather", "1.0.5", true, false);
        Preferences.getInstance().putBoolean("update_notification_apps", false);
        startAlarmService();
        awaitTasks();
        assertNull(notifications.getNotification(10));

        Preferences.getInstance().putBoolean("update_notification_apps", true);
        // With the switch on, Weather's 1.0.5 differs from the store's 1.0.7, so notification 10
        // appears with an action that opens UpdateActivity.
        startAlarmService();
        awaitTasks();
        Notification update = notifications.getNotification(10);
        assertNotNull(update);
        assertEquals(UpdateActivity.class.getName(), shadowOf(update.actions[0].actionIntent)
                .getSavedIntent().getComponent().getClassName());

        // One per thirty minutes
        app.getSystemService(NotificationManager.class).cancelAll();
        startAlarmService();
        awaitTasks();
        assertNull(notifications.getNotification(10));
    }

    @Test
    public void updateListShowsDifferingVersionsAndOpensListing() throws Exception {
        serveStore();
        // All current: the spinner goes once the checks end
        install(NOTES, "Notes", "3.1.4", true, false);
        UpdateActivity current = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        awaitTasks();
        assertEquals(View.GONE, current.findViewById(R.id.progressBar).getVisibility());

        // Left (destroyed, as on a rotation) before the checks ran: none of them runs
        install(NOTES, "Notes", "3.0", true, false);
        install(WEATHER, "Weather", "1.0.5", true, false);
        // The latch blocks the serial executor, so the activity's checks queue behind it and can
        // only run after the activity is destroyed.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ActivityController<UpdateActivity> left = Robolectric.buildActivity(UpdateActivity.class).setup();
        left.pause().stop().destroy();
        hold.countDown();
        awaitTasks();
        // Destroyed before its checks ran, the activity added no rows.
        assertEquals(0, ((LinearLayout) left.get().findViewById(R.id.listView)).getChildCount());

        install(NOTES, "Notes", "3.1.4", true, false);
        install(WEATHER, "Weather", "1.0.5", true, false);
        // Clock is a system app yet still appears in the update list below.
        install("com.example.clock", "Clock", "5.1", true, true);
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        awaitTasks();
        LinearLayout list = activity.findViewById(R.id.listView);
        // Notes is current, so two rows: Weather, then Clock.
        assertEquals(2, list.getChildCount());
        View weather = list.getChildAt(0);
        assertEquals("Weather", text(weather, R.id.app_name));
        assertEquals("Old Version : 1.0.5", text(weather, R.id.current_version));
        assertEquals("New Version : 1.0.7", text(weather, R.id.online_version));
        assertEquals("Clock", text(list.getChildAt(1), R.id.app_name));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // Tapping a card opens the store URL with the package name appended.
        weather.findViewById(R.id.card).performClick();
        Intent listing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        assertEquals(StorePageServer.getUrl() + WEATHER, listing.getDataString());
    }

    @Test
    public void overuseAlertShowsSpentTimeAndLimit() {
        Preferences.getInstance().putInt("phone_usage_hour", 3);
        // 205 minutes is shown as 3h 25m against a 3 h limit.
        Intent intent = new Intent(app, OveruseAlertActivity.class).putExtra("spentHr", 205 * MIN);
        OveruseAlertActivity activity = Robolectric.buildActivity(OveruseAlertActivity.class, intent).setup().get();
        assertEquals("3h 25m", text(activity.getWindow().getDecorView(), R.id.timeSpent));
        assertEquals("3Hrs", text(activity.getWindow().getDecorView(), R.id.timeSet));
        activity.findViewById(R.id.txtTimer).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmReceiverCancelsOnOkAndStartsServiceOnDailyAlarm() {
        // Both notifications are posted so the receiver can be seen to cancel only the id it is
        // given.
        for (int id : new int[]{10, 11}) {
            app.getSystemService(NotificationManager.class).notify(id, new NotificationCompat.Builder(app, "11")
                    .setSmallIcon(R.mipmap.ic_notification).build());
        }
        // Cleared so the check below sees only services the receiver starts.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction("OK").putExtra("notification-id", 11));
        idle(0);
        assertNull(notifications.getNotification(11));
        assertNotNull(notifications.getNotification(10));
        // The OK action only cancels the notification; it starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        AlarmScheduler.scheduleDailyAlarm(app);
        // Firing the scheduled alarm broadcasts to AlarmReceiver without the OK action, which
        // starts AlarmService.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarms().get(0));
        idle(0);
        assertEquals(AlarmService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private void setUsageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), SELF, mode);
    }

    /**
     * Registers a fake package with this label and versionName; launchable adds a MAIN/LAUNCHER
     * activity and system sets FLAG_SYSTEM; the tests call it again to change an app's version.
     */
    private void install(String pkg, String label, String version, boolean launchable, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** The store pages on loopback; this app's own listing left out (ignored): its version is the build's. */
    private void serveStore() throws Exception {
        // store.url points the app's version checks at this local server.
        StorePageServer.start(0);
        System.setProperty("store.url", StorePageServer.getUrl());
        AppItem self = new AppItem();
        self.mPackageName = SELF;
        IgnoreStore.getInstance().add(self);
    }

    private void startAlarmService() {
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        // idle(0) runs what the service posted at start without moving the clock.
        idle(0);
    }

    /** The app comes to the foreground now; the detector polls once a second. */
    private void switchTo(String pkg) {
        // Stamped 100 ms back so the event is already in the past when the detector next queries.
        usage.addEvent(pkg, System.currentTimeMillis() - 100, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // One second of looper time is one detector poll.
        idle(1000);
    }

    /** As if two minutes had passed since the last usage alert. */
    private void twoMinutesPass() {
        // usage_ntfy holds the last usage alert time in ms; 2 * MIN earlier reopens the alert
        // window.
        Preferences.getInstance().putLong("usage_ntfy", Preferences.getInstance().getLong("usage_ntfy") - 2 * MIN);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the version checks queued on AsyncTask's serial executor, then their UI posts. */
    private void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queued last on the serial executor, this runs only after every earlier check; idle(0)
        // then runs the UI updates they posted.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The five-second bound makes a stuck check fail the test instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        idle(0);
    }

    private Cursor history(String pkg) {
        // Opened through the app's own helper, so it reads the database the service writes.
        return new IgnoreDbHelper(app).getReadableDatabase().rawQuery(
                "SELECT name, duration, is_system FROM history WHERE package_name = ?", new String[]{pkg});
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private List<View> overlays() {
        // Overlays are views added to the window manager; Shadow.extract reaches its shadow to
        // list them.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
