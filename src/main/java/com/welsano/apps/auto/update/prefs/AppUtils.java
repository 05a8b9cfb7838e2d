package com.welsano.apps.auto.update.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.welsano.apps.auto.update.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Helpers shared by the screens and services: the interstitial timing, store links, package
 * lookups and value formatting.
 */
public class AppUtils {

    /**
     * Raised when the app lists change (an app ignored, a setting switched); each screen that
     * shows a list clears it and reloads on its next onResume.
     */
    public static boolean listChanged = false;

    /**
     * The store's listing page address, the package name goes after it. The system property
     * store.url points it elsewhere for runs and tests.
     */
    public static String storeUrl() {
        return System.getProperty("store.url", "https://play.google.com/store/apps/details?id=");
    }

    /**
     * Keeps the remote config ITimeInterval: the seconds to wait between two interstitials.
     */
    public static void storeTimeInterval(String seconds) {
        Preferences.getInstance().putString("interstitial_interval", seconds);
    }

    /**
     * Records now, in milliseconds, as the time the last interstitial was shown.
     */
    public static void storeInterstitialTime() {
        Preferences.getInstance().putString("stored_interstitial_time", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * @return true once the stored interval, in seconds, has passed since the last interstitial
     */
    public static boolean isTimeToShowAd() {
        String interval = Preferences.getInstance().getString("interstitial_interval");
        String shown = Preferences.getInstance().getString("stored_interstitial_time");
        long seconds = Long.parseLong(interval == null ? "0" : interval);
        long last = Long.parseLong(shown == null ? "0" : shown);
        return System.currentTimeMillis() - last >= seconds * 1000L;
    }

    public static boolean isWifiOrMobileConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Opens this app's own store listing, to rate it.
     */
    public static void openPlayStore(Activity activity) {
        openPlayStoreListing(activity, activity.getPackageName());
    }

    public static void openPlayStoreListing(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl() + packageName)));
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(),
                activity.getString(R.string.share_desc), storeUrl(), activity.getPackageName()));
        intent.setType("text/plain");
        activity.startActivity(intent);
    }

    /**
     * @return the installed version name, or "" when the package is not installed
     */
    public static String getAppVersionName(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @return the app's icon, or null when the package is not installed
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the app's label, or the package name when it is not installed
     */
    public static String getAppLabel(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    public static boolean hasLaunchIntent(PackageManager packageManager, String packageName) {
        return packageManager.getLaunchIntentForPackage(packageName) != null;
    }

    public static boolean isSystemApp(PackageManager packageManager, String packageName) {
        try {
            return (packageManager.getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return e.g. "2h 05m", "7m 30s" or "12s"
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.getDefault(), "%dh %02dm", seconds / 3600, seconds % 3600 / 60);
        }
        if (seconds >= 60) {
            return String.format(Locale.getDefault(), "%dm %02ds", seconds / 60, seconds % 60);
        }
        return seconds + "s";
    }

    /**
     * @return e.g. "512 B", "1.5 KB", "2.0 MB" or "1.2 GB"
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    /**
     * @return midnight at the start of yesterday, local time
     */
    public static long getYesterdayStartMillis() {
        Calendar calendar = startOfToday();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        return calendar.getTimeInMillis();
    }

    /**
     * @return a calendar set to midnight at the start of today, local time
     */
    public static Calendar startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
