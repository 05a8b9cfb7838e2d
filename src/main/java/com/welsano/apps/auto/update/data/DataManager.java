/*
 * Builds app usage lists from system services. getApps and getAppTimelines both turn the
 * UsageStatsManager event stream for a time range into per-package foreground spans through
 * getSpans. getApps then sums the spans per app, filters them by the ignore list and the hide
 * settings, adds mobile bytes by uid from NetworkStatsManager, and sorts. getAppsCustom lists
 * installed packages straight from the PackageManager. init() must run before getInstance().
 */
package com.welsano.apps.auto.update.data;

import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Process;

import com.welsano.apps.auto.update.ignore.IgnoreStore;
import com.welsano.apps.auto.update.prefs.AppUtils;
import com.welsano.apps.auto.update.prefs.Preferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads the installed apps from the PackageManager and their usage from UsageStatsManager. The
 * ignore list and the hide settings decide which apps the lists leave out.
 */
public class DataManager {

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms. The long suffix matters for 30 * DAY = 2,592,000,000,
     * which is above the int maximum.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Null until init() runs; each init() call replaces it.
     */
    private static DataManager instance;

    public static void init() {
        instance = new DataManager();
    }

    public static DataManager getInstance() {
        return instance;
    }

    /**
     * @return true when the user has given this app usage access
     */
    public boolean hasPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts; any other mode gives false.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * @param type     0 system apps, 1 installed apps, 2 all
     * @param sort     0 usage time, 1 last used, 2 launches, 3 mobile data; largest first
     * @param duration 0 today, 1 yesterday, 2 the last 7 days, 3 the last 30 days
     * @return the apps used in the range
     */
    public List<AppItem> getApps(Context context, int type, int sort, int duration) {
        PackageManager packageManager = context.getPackageManager();
        long[] range = getRange(duration);
        // Gathered once into a set, so each package check below is a hash lookup.
        Set<String> ignored = getIgnoredPackages();
        // Both hide settings default to true when they have never been stored.
        boolean hideSystem = Preferences.getInstance().getBooleanWithDefault("hide_system_apps", true);
        boolean hideUninstalled = Preferences.getInstance().getBooleanWithDefault("hide_uninstall_apps", true);
        // Fetched once for the whole range and looked up by uid for each app below.
        Map<Integer, Long> mobile = getMobileBytes(context, range);

        List<AppItem> items = new ArrayList<>();
        for (Map.Entry<String, List<long[]>> entry : getSpans(context, range).entrySet()) {
            String packageName = entry.getKey();
            if (ignored.contains(packageName)) {
                continue;
            }
            ApplicationInfo info;
            try {
                // Flags 0 fetches plain application info; a package that is no longer installed
                // throws and is kept as null.
                info = packageManager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                info = null;
            }
            // Uninstalled packages are dropped only when hide_uninstall_apps is on; otherwise they
            // stay, count as non-system and get no mobile bytes.
            if (info == null && hideUninstalled) {
                continue;
            }
            boolean system = info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // type 0 keeps system apps only and type 1 non-system only; type 2 keeps both unless
            // hide_system_apps is on, which drops system apps; any other type keeps all.
            if ((type == 0 && !system) || (type == 1 && system) || (type == 2 && system && hideSystem)) {
                continue;
            }
            AppItem item = new AppItem();
            item.mPackageName = packageName;
            item.mName = AppUtils.getAppLabel(packageManager, packageName);
            // Sums span lengths and keeps the latest end. For example, spans {1000,4000} and
            // {9000,10000} give 4000 ms of usage and event time 10000.
            for (long[] span : entry.getValue()) {
                item.mUsageTime += span[1] - span[0];
                item.mEventTime = Math.max(item.mEventTime, span[1]);
            }
            // The launch count is the number of foreground spans in the range.
            item.mCount = entry.getValue().size();
            // Apps that share a uid each get that uid's full byte total.
            Long bytes = info == null ? null : mobile.get(info.uid);
            item.mMobile = bytes == null ? 0 : bytes;
            items.add(item);
        }
        // Reversing the ascending comparator puts the largest first. Collections.sort is stable,
        // but the order before sorting comes from a HashMap, so the order of ties is not fixed.
        Collections.sort(items, Collections.reverseOrder(getComparator(sort)));
        return items;
    }

    /**
     * @return one app's foreground spans in the range (4 or more: all that is kept), oldest first
     */
    public List<AppTimeline> getAppTimelines(Context context, String packageName, int duration) {
        List<AppTimeline> timelines = new ArrayList<>();
        // Builds spans for every package in the range, then keeps only this package's list.
        List<long[]> spans = getSpans(context, getRange(duration)).get(packageName);
        // A package with no spans in the range gives an empty list rather than null.
        if (spans == null) {
            return timelines;
        }
        // Uses the default locale and time zone; the year is not shown.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
        for (long[] span : spans) {
            AppTimeline timeline = new AppTimeline();
            timeline.mStartTime = format.format(span[0]);
            timeline.mEndTime = format.format(span[1]);
            // For example, a 450,000 ms span shows as "7m 30s".
            timeline.mUsageTime = AppUtils.formatDuration(span[1] - span[0]);
            timelines.add(timeline);
        }
        return timelines;
    }

    /**
     * @param type 0 system apps, 1 installed apps
     * @return the installed packages of that type, ignored ones left out
     */
    public List<AppDetail> getAppsCustom(Context context, int type) {
        PackageManager packageManager = context.getPackageManager();
        Set<String> ignored = getIgnoredPackages();
        List<AppDetail> details = new ArrayList<>();
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            ApplicationInfo app = info.applicationInfo;
            boolean system = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // Keeps a package when its system flag matches the type asked for: type 0 wants system
            // apps, any other type wants non-system ones; ignored packages are skipped.
            if (system != (type == 0) || ignored.contains(info.packageName)) {
                continue;
            }
            // The APK size is in whole megabytes, rounded down; for example, 5,767,168 / 1,048,576
            // = 5. A null path gives 0.
            long size = app.sourceDir == null ? 0 : new File(app.sourceDir).length() / (1024 * 1024);
            details.add(new AppDetail(info.packageName, packageManager.getApplicationLabel(app).toString(),
                    info.firstInstallTime, size, AppUtils.hasLaunchIntent(packageManager, info.packageName), false));
        }
        return details;
    }

    /**
     * Applies the same filtering as getAppsCustom and keeps only the package names, in the same
     * order.
     */
    public List<String> getAppsPackageList(Context context, int type) {
        List<String> packages = new ArrayList<>();
        for (AppDetail detail : getAppsCustom(context, type)) {
            packages.add(detail.mPackageName);
        }
        return packages;
    }

    private Set<String> getIgnoredPackages() {
        Set<String> packages = new HashSet<>();
        // Rebuilt from IgnoreStore on each call, so a newly ignored app is left out of the next
        // list.
        for (IgnoreItem item : IgnoreStore.getInstance().getIgnoreList()) {
            packages.add(item.mPackageName);
        }
        return packages;
    }

    /**
     * @return {start, end} in milliseconds; any other duration than 0 to 3 takes all that is kept
     */
    private long[] getRange(int duration) {
        long now = System.currentTimeMillis();
        long today = AppUtils.startOfToday().getTimeInMillis();
        // 0 and 1 are bounded by local midnights, while 2 and 3 count back whole 24-hour days from
        // now.
        switch (duration) {
            case 0:
                return new long[]{today, now};
            case 1:
                return new long[]{AppUtils.getYesterdayStartMillis(), today};
            case 2:
                return new long[]{now - 7 * DAY, now};
            case 3:
                return new long[]{now - 30 * DAY, now};
            default:
                // A start of 0 reaches back to the epoch.
                return new long[]{0, now};
        }
    }

    /**
     * Pairs each package's move to the foreground with its next move to the background. A span
     * still open at the end of the range is closed there.
     *
     * @return {start, end} spans by package, oldest first
     */
    private Map<String, List<long[]>> getSpans(Context context, long[] range) {
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents events = usageStats.queryEvents(range[0], range[1]);
        Map<String, List<long[]>> spans = new HashMap<>();
        Map<String, Long> open = new HashMap<>();
        UsageEvents.Event event = new UsageEvents.Event();
        // The same Event object is refilled by each getNextEvent call, so its values are read
        // before the loop moves on.
        while (events.getNextEvent(event)) {
            String packageName = event.getPackageName();
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // putIfAbsent keeps the earliest foreground time when a second foreground arrives
                // with no background in between.
                open.putIfAbsent(packageName, event.getTimeStamp());
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND && open.containsKey(packageName)) {
                addSpan(spans, packageName, open.remove(packageName), event.getTimeStamp());
            }
        }
        // Still-open spans close at the range end or at now, whichever is earlier; for yesterday
        // that is today's midnight.
        long end = Math.min(range[1], System.currentTimeMillis());
        for (Map.Entry<String, Long> entry : open.entrySet()) {
            // These spans are added after the loop, so a package's open span lands last in its
            // list, which keeps the list oldest first.
            addSpan(spans, entry.getKey(), entry.getValue(), end);
        }
        return spans;
    }

    private void addSpan(Map<String, List<long[]>> spans, String packageName, long start, long end) {
        // Creates the package's list on its first span.
        if (!spans.containsKey(packageName)) {
            spans.put(packageName, new ArrayList<>());
        }
        spans.get(packageName).add(new long[]{start, end});
    }

    /**
     * @return mobile bytes received and sent in the range, by uid; empty when the system gives none
     */
    private Map<Integer, Long> getMobileBytes(Context context, long[] range) {
        Map<Integer, Long> bytes = new HashMap<>();
        try {
            NetworkStatsManager manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            // TYPE_MOBILE with a null subscriber id covers the mobile network for the whole range.
            NetworkStats stats = manager.querySummary(ConnectivityManager.TYPE_MOBILE, null, range[0], range[1]);
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            // A uid can have several buckets; each one adds its rx and tx bytes to the uid's
            // running total.
            while (stats.getNextBucket(bucket)) {
                Long sum = bytes.get(bucket.getUid());
                bytes.put(bucket.getUid(), (sum == null ? 0 : sum) + bucket.getRxBytes() + bucket.getTxBytes());
            }
            stats.close();
        } catch (Exception e) {
            // Any failure discards partial totals, so every app shows 0 bytes rather than an
            // incomplete count.
            bytes.clear();
        }
        return bytes;
    }

    /**
     * The comparators are ascending and getApps reverses them; any sort value other than 1 to 3
     * falls back to usage time.
     */
    private Comparator<AppItem> getComparator(int sort) {
        switch (sort) {
            case 1:
                return (a, b) -> Long.compare(a.mEventTime, b.mEventTime);
            case 2:
                return (a, b) -> Integer.compare(a.mCount, b.mCount);
            case 3:
                return (a, b) -> Long.compare(a.mMobile, b.mMobile);
            default:
                return (a, b) -> Long.compare(a.mUsageTime, b.mUsageTime);
        }
    }
}
