/*
 * A foreground service that does two jobs once created. If the update-notification preference is
 * on, it starts one background version check per AppDetail from the data layer. It also polls the
 * foreground app through a detector. Each time the detector reports a launchable app other than
 * this package while the screen is interactive, recordPhoneUsage stores per-app usage history and
 * re-arms the daily alarm. If that day's total reaches the configured hour limit, it shows a timed
 * overlay with an optional native ad and posts a notification. Version checks read the store
 * listing and post a throttled update notification when the version text differs. All
 * notifications use channel "11", which onStartCommand creates before calling startForeground.
 */
package com.welsano.apps.auto.update.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.ads.FacebookNativeLoader;
import com.welsano.apps.auto.update.ads.AdmobNativeLoader;
import com.welsano.apps.auto.update.ads.AppNextAdManager;
import com.welsano.apps.auto.update.ads2.AdLoadListener;
import com.welsano.apps.auto.update.AdHolder;
import com.welsano.apps.auto.update.data.AppDetail;
import com.welsano.apps.auto.update.data.AppItem;
import com.welsano.apps.auto.update.data.DataManager;
import com.welsano.apps.auto.update.data.HistoryItem;
import com.welsano.apps.auto.update.ignore.HistoryStore;
import com.welsano.apps.auto.update.log.FileLogger;
import com.welsano.apps.auto.update.prefs.AlarmScheduler;
import com.welsano.apps.auto.update.prefs.AppUtils;
import com.welsano.apps.auto.update.prefs.Preferences;
import com.welsano.apps.auto.update.receiver.AlarmReceiver;
import com.welsano.apps.auto.update.ui.MainActivity;
import com.welsano.apps.auto.update.ui.UpdateActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import usage.foreground.detector.ForegroundDetector;

public class AlarmService extends Service {

    /**
     * Binding is not supported: returning null means clients can only start the service, not bind
     * to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Set in onCreate and used only by the overlay. showOveruseAlert adds alertView through it,
     * and both the click handler and the countdown remove it.
     */
    private WindowManager windowManager;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();

        // regular Update notification
        if (Preferences.getInstance().getBoolean("update_notification_apps")) {
            List<AppDetail> appDetailsList = DataManager.getInstance()
                    .getAppsCustom(getApplicationContext(), 1);
            // A null list just skips the version checks; usage tracking below is still set up.
            if (appDetailsList != null) {


                for (AppDetail appDetail : appDetailsList) {
                    // Plain execute() on a modern AsyncTask runs tasks one after another, so each
                    // store request waits for the previous one, up to its 30 second timeout.
                    new CheckVersionTask(appDetail).execute();
                }
            }
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Must be assigned before the detector starts, because the listener calls isInteractive on
        // it.
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);


        mForegroundDetector = new ForegroundDetector();

        mForegroundDetector.setListener(new ForegroundDetector.Listener() {
            @Override
            public void onForeground(String packageName) {
                // Only launchable apps count, while the screen is on and not for this app itself
                if (getPackageManager().getLaunchIntentForPackage(packageName) != null
                        && powerManager.isInteractive()
                        && !packageName.equals("com.welsano.apps.auto.update")) {
                    // Runs each time the listener fires, so history rows may be inserted many
                    // times a day; only the alert and notification are throttled inside.
                    recordPhoneUsage();
                }
            }
        });

        mForegroundDetector.setInterval(1000);
        mForegroundDetector.start(this);
    }

    /**
     * Both fields are null until onCreate assigns them, and onDestroy relies on
     * mForegroundDetector being set.
     */
    PowerManager powerManager;
    ForegroundDetector mForegroundDetector;

    @Override
    public void onDestroy() {
        // Stops polling so the listener no longer calls recordPhoneUsage once the service is gone.
        mForegroundDetector.stop();
        super.onDestroy();
    }

    /**
     * Non-null only while the overlay is attached. It blocks a second overlay and is reset to null
     * by whichever dismiss path runs first.
     */
    View alertView;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tapping the ongoing service notification opens MainActivity.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        // On API 26 and later, the channel must exist before a notification on channel "11" is
        // posted.
        createChannel();

        final Notification notification;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "11");


        notificationBuilder.setContentTitle("Software Update");
        notificationBuilder.setContentText("Software Update is running.");
        notificationBuilder.setSmallIcon(R.mipmap.ic_notification);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        notificationBuilder.setTicker("Software Update is running.");
        notificationBuilder.setWhen(System.currentTimeMillis());
        notification = notificationBuilder.build();

        // Uses id 5, which differs from ids 10 and 11 used by the update and usage notifications,
        // so those never replace the foreground one.
        startForeground(5, notification);

        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again and restarts the version checks.
        return START_STICKY;
    }

    /**
     * createNotificationChannel with an existing id does not add a second channel, so calling this
     * on every start command is fine.
     */
    private void createChannel() {
        // Create the notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel =
                    new NotificationChannel("11",
                            "Software Update",
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Phone Usage Alert");
            final NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Converts the app list from getApps(context, 2, 0, 0) into one HistoryItem per app, sums
     * their usage, and decides whether the daily limit has been reached.
     */
    protected void recordPhoneUsage() {

        final DataManager dataManager = DataManager.getInstance();
        final List<AppItem> appItems;
        if (getApplicationContext() == null) {
            return;
        }

        appItems = dataManager.getApps(getApplicationContext(), 2, 0, 0);

        if (appItems == null) {
            return;
        }

        // Accumulates mUsageTime over every app; toHours treats the sum as milliseconds.
        long totalTime = 0;
        HistoryItem history;
        for (final AppItem data : appItems) {
            history = new HistoryItem();
            history.mName = data.mName;
            history.mPackageName = data.mPackageName;
            history.mMobileTraffic = data.mMobile;
            // Stored as an int flag: 1 for a system app, 0 otherwise.
            history.mIsSystem = AppUtils.isSystemApp(getPackageManager(), data.mPackageName) ? 1 : 0;
            history.mDuration = data.mUsageTime;
            totalTime += history.mDuration;

            // Every row in a run gets the same timestamp, the start of yesterday, not the current
            // time; mDate holds the formatted form of that timestamp.
            history.mTimeStamp = AppUtils.getYesterdayStartMillis();
            history.mDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.
                    getDefault()).format(new Date(history.mTimeStamp));
            HistoryStore.getInstance().insertHistory(history);


        }

        String timeStamp = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss",
                Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        FileLogger.getInstance().log("alarm " + timeStamp + "\n");


        // Re-arms the daily alarm on every call, not just once.
        AlarmScheduler.scheduleDailyAlarm(getApplicationContext());

        int hrsSet = Preferences.getInstance().getInt("phone_usage_hour");
        // A limit of 0 or less turns the check off. For example, with a limit of 3 and a total of
        // 10,800,000 ms, toHours gives 3 and the alert fires; 10,799,999 ms gives 2 and nothing
        // fires.
        if (toHours(totalTime) >= hrsSet && hrsSet > 0) {
            long timeNow = System.currentTimeMillis();
            // Alert at most once every two minutes
            long notify = Preferences.getInstance().getLong("usage_ntfy") + 120000L;
            if (notify <= timeNow) {
                if (Preferences.getInstance().getBoolean("phone_usage_alert")) {
                    showOveruseAlert(totalTime);
                }
                // Posted whether or not the overlay preference is on; reusing id 11 replaces an
                // earlier usage notification instead of stacking a new one.
                showUsageLimitNotification(11);
                // Saved only when an alert goes out, so the two-minute window counts from the last
                // alert, not from the last check.
                Preferences.getInstance().putLong("usage_ntfy", timeNow);
            }
        }


    }

    /**
     * The OK action broadcasts to AlarmReceiver with action "OK" and the id as an extra. The
     * request code equals the id, so different ids keep separate PendingIntents, and
     * FLAG_UPDATE_CURRENT refreshes the extras for the same id.
     */
    void showUsageLimitNotification(int id) {

        Intent notificationIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
        notificationIntent.setAction("OK");
        notificationIntent.putExtra("notification-id", id);

        final Bitmap icon = BitmapFactory.decodeResource(getApplication().getResources(),
                R.mipmap.ic_launcher);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "11");

        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setLargeIcon(icon);
        builder.setContentTitle("Phone usage limit reached.");
        builder.setContentText("You have reached you daily phone usage limit.");


        builder.setPriority(Notification.PRIORITY_HIGH);
        // Tapping the body does not dismiss it, and no content intent is set, so only the OK
        // action reaches app code.
        builder.setAutoCancel(false);
        builder.addAction(R.mipmap.ic_notification, "OK", PendingIntent.getBroadcast(
                getApplicationContext(), id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));


        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

        notificationManager.notify(id, builder.build());
    }

    public void showOveruseAlert(long totalTime) {
        // An overlay is already showing, so this call adds nothing; the first overlay's countdown
        // keeps running.
        if (alertView != null) {

            return;
        }
        int type;
        // TYPE_APPLICATION_OVERLAY is the overlay type for API 26 and later; older versions fall
        // back to TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_TOAST;
        }

        // FLAG_NOT_FOCUSABLE keeps key input going to the app behind the overlay.
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        );

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflated with no parent because the view is attached through WindowManager, not added to
        // an existing hierarchy.
        alertView = inflater.inflate(R.layout.activity_overuse_alert, null);


        final TextView txtSpent = alertView.findViewById(R.id.timeSpent);
        final TextView timeSet = alertView.findViewById(R.id.timeSet);
        final TextView txtTimer = alertView.findViewById(R.id.txtTimer);

        txtTimer.setText("Click Here or Dismiss in " + 10);

        // Tapping the timer text dismisses early; the countdown's onFinish then sees a null
        // alertView and skips removeView.
        txtTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertView != null) {
                    windowManager.removeView(alertView);
                    alertView = null;
                }
            }
        });

        // Shows the configured limit, for example "3Hrs" for a limit of 3.
        timeSet.setText(Preferences.getInstance().getInt("phone_usage_hour") + "Hrs");
        txtSpent.setText(AppUtils.formatDuration(totalTime));

        // Ten-second countdown with one-second ticks. onTick shows the whole seconds left by
        // integer division, so 9,400 ms shows 9.
        new CountDownTimer(10000, 1000) {

            public void onFinish() {

                if (alertView != null) {
                    windowManager.removeView(alertView);
                    alertView = null;

                }
            }


            public void onTick(long millisUntilFinished) {
                txtTimer.setText("Click Here or Dismiss in " + millisUntilFinished / 1000);
            }

        }.start();

        // The ad is tried only when connected. The ad views keep their layout visibility until a
        // loader callback hides or shows them.
        if (AppUtils.isWifiOrMobileConnected(this)){
            FrameLayout adControl = alertView.findViewById(R.id.fl_adplaceholder);
            LinearLayout adContainer = alertView.findViewById(R.id.adView);
            try {
                String vendor = Preferences.getInstance().getString("ads_plat_form");
                // The stored platform name is matched without case to one of three loaders. An
                // unknown name, or a null AdHolder entry for the chosen platform, loads no ad.
                if (vendor != null && !TextUtils.isEmpty(vendor)) {
                    if (vendor.equalsIgnoreCase("Admob")) {
                        if (AdHolder.googleAd != null) {
                            new AdmobNativeLoader(AlarmService.this).loadNativeAd(AlarmService.this, AdHolder.googleAd.getNative_id(), adControl, true,
                                    new AdLoadListener() {
                                        @Override
                                        public void onLoadError(String errorCode) {
                                            Log.e("errorCode---->", "onLoadError: " + errorCode);
                                            adControl.setVisibility(View.GONE);
                                            adContainer.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAdLoaded() {
                                            adControl.setVisibility(View.VISIBLE);
                                            adContainer.setVisibility(View.VISIBLE);
                                        }
                                    });
                        }
                    } else if (vendor.equalsIgnoreCase("Facebook")) {
                        if (AdHolder.facebookAd != null) {
                            new FacebookNativeLoader(this).loadNativeAd(AlarmService.this, AdHolder.facebookAd.getNative_id(), adControl, true,
                                    new AdLoadListener() {
                                        @Override
                                        public void onLoadError(String errorCode) {
                                            Log.e("errorCode---->", "onLoadError: " + errorCode);
                                            adControl.setVisibility(View.GONE);
                                            adContainer.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAdLoaded() {
                                            adControl.setVisibility(View.VISIBLE);
                                            adContainer.setVisibility(View.VISIBLE);
                                        }
                                    });
                        }
                    } else if (vendor.equalsIgnoreCase("Appnext")) {
                        if (AdHolder.appNextAd != null) {
                            new AppNextAdManager(this).loadNativeAd(this, AdHolder.appNextAd.getNative_id(), adControl, true,
                                    new AdLoadListener() {
                                        @Override
                                        public void onLoadError(String errorCode) {
                                            Log.e("errorCode---->", "onLoadError: " + errorCode);
                                            adControl.setVisibility(View.GONE);
                                            adContainer.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAdLoaded() {
                                            adControl.setVisibility(View.VISIBLE);
                                            adContainer.setVisibility(View.VISIBLE);
                                        }
                                    });
                        }
                    }
                }
            } catch (Exception e) {
                // Ad failures are caught here so the overlay is still added below.
                Log.e("NativeAdException", "showNativeAd: " + e.toString());
                e.printStackTrace();
            }
        }
        // Added right after ad loading is requested; a later load callback changes the ad views'
        // visibility on the attached overlay.
        windowManager.addView(alertView, layoutParams);

    }


    /**
     * Integer division truncates: 5,399,999 ms is one hour and 59,999 ms, so it returns 1.
     */
    public int toHours(long totalTime) {

        return (int) (totalTime / 1000 / 3600);
    }


    /**
     * Called from CheckVersionTask's background thread. The update_ntfy timestamp limits the
     * notification to once per thirty minutes across all tasks.
     */
    void sendUpdateNotification(int id) {
        Log.e("AlarmService", "sendUpdateNotification:001");
        long timeNow = System.currentTimeMillis();
        long lastNotify = Preferences.getInstance().getLong("update_ntfy");
        Log.e("AlarmService", "timeNow:" + timeNow);
        // Notify at most once every thirty minutes
        long notify = lastNotify + 1800000L;
        Log.e("AlarmService", "notify:" + notify);
        if (notify <= timeNow) {

            final Intent intent = new Intent(getApplicationContext(), UpdateActivity.class);
            // NEW_TASK and CLEAR_TASK open UpdateActivity in a fresh task, because the launch
            // comes from outside any activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            final PendingIntent launchIntent = PendingIntent.getActivity(
                    getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            final Bitmap icon = BitmapFactory.decodeResource(getApplication().getResources(),
                    R.mipmap.ic_launcher);
            final NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "11");

            builder.setSmallIcon(R.mipmap.ic_notification);
            builder.setLargeIcon(icon);
            builder.setContentTitle("Software update.");
            builder.setContentText("Update Found For your Some of your Installed App Please Check.");

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText("Update Found For your Some of your Installed App Please Check.");
            builder.setStyle(bigTextStyle);

            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setAutoCancel(false);
            // No content intent is set, so the Open action is the only way this notification
            // launches UpdateActivity.
            builder.addAction(R.mipmap.ic_notification, "Open", launchIntent);

            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.notify(id, builder.build());

            // Written only after posting, so other tasks within the next thirty minutes skip their
            // notification even if they find an update.
            Preferences.getInstance().putLong("update_ntfy", timeNow);
        }
    }


    /**
     * One task per AppDetail, created in onCreate. As an inner class it calls the service's
     * context and sendUpdateNotification directly; its only output is that notification, and it
     * always returns null.
     */
    public class CheckVersionTask extends AsyncTask<Void, Void, Void> {


        AppDetail appDetail;

        public CheckVersionTask(AppDetail appDetail) {
            this.appDetail = appDetail;
        }


        @Override
        protected Void doInBackground(Void... params) {


            // If this returns null, the replaceAll below throws; the inner catch logs it and no
            // notification is sent.
            String oldVersion = AppUtils.getAppVersionName(getApplicationContext(), appDetail.mPackageName);

            try {
                // Read the store listing's version text and compare it with the installed one
                Document document = Jsoup.connect(AppUtils.storeUrl() + appDetail.mPackageName + "&hl=it")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();

                // Takes the eighth element that matches the selector. If fewer than eight match,
                // get throws, the outer catch logs it, and no notification is sent.
                Element versionElement = document.select(".hAyfc .htlgb").get(7);
                String newVersion = versionElement.ownText();

                if (newVersion != null && !newVersion.isEmpty()) {

                    try {
                        Log.e("AlarmService 001","newVesrion : "+newVersion+" oldVesrion : "+oldVersion);
                        // Everything except digits and dots is removed before comparing, so "1.2.3
                        // (beta)" becomes "1.2.3". The check is plain text equality, so any
                        // difference sends a notification, including "1.2.03" versus "1.2.3" or a
                        // store version older than the installed one.
                        newVersion = newVersion.replaceAll("[^\\d.]", "");
                        oldVersion = oldVersion.replaceAll("[^\\d.]", "");

                        Log.e("AlarmService 002","newVesrion : "+newVersion+" oldVesrion : "+oldVersion);
                        if (!(oldVersion.equalsIgnoreCase(newVersion))){
                            sendUpdateNotification(10);
                        }
                    } catch (Exception e) {
                        Log.e("AlarmService","ParseException : "+e);
                    }
                    }

                // Cancellation is checked only after the request and comparison, so a cancelled
                // task may still have posted a notification.
                if (isCancelled()) {
                    return null;
                }
            } catch (Exception e) {
                Log.e("AlarmService","Exception : "+e);
            }

            return null;
        }


        /**
         * Only calls the superclass; no cleanup is needed because the task holds no resources
         * beyond appDetail.
         */
        protected void onCancelled() {
            super.onCancelled();
        }

    }

}
