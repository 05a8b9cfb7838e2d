/*
 * Lists apps whose installed version differs from the version shown on their store page. onCreate
 * gets installed and system apps from DataManager and starts one VersionCheckTask per app. Each
 * task reads the local version name, scrapes the online one with Jsoup and, when they differ,
 * posts an UpdateItem to addAppView on the UI thread. The spinner disappears when the first row
 * arrives or when finishedCount reaches the number of tasks. onDestroy cancels the tasks that are
 * still pending or running.
 */
package com.welsano.apps.auto.update.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.data.AppDetail;
import com.welsano.apps.auto.update.data.DataManager;
import com.welsano.apps.auto.update.data.UpdateItem;
import com.welsano.apps.auto.update.prefs.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

public class UpdateActivity extends AppCompatActivity {
    private ImageView backButton;
    private LinearLayout listLayout;
    private ProgressBar progressBar;
    /** Every task started here; the spinner goes once all have finished. */
    final List<VersionCheckTask> tasks = new ArrayList<>();
    /**
     * Incremented only in onPostExecute, which runs on the UI thread, so it needs no locking.
     * Cancelled tasks run onCancelled instead and are not counted.
     */
    int finishedCount = 0;
    /**
     * Counts the rows that addAppView has added.
     */
    int addedCount = 0;

    /**
     * Back starts a new MainActivity with a slide animation and finishes this screen, instead of
     * the default back-stack behaviour.
     */
    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(UpdateActivity.this, MainActivity.class);
        startActivity(startMain);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        backButton = findViewById(R.id.tool_back);
        listLayout = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The argument 1 selects the installed apps and 0 the system apps. Both lists are checked,
        // each app in its own task.
        List<AppDetail> installedApps = DataManager.getInstance().getAppsCustom(getApplicationContext(), 1);
        List<AppDetail> systemApps = DataManager.getInstance().getAppsCustom(getApplicationContext(), 0);
        Log.e("UpdateActivity", "total app:" + installedApps.size());
        // The spinner is hidden at once when both lists are empty. Otherwise it stays visible until
        // the first row arrives in addAppView or the last task finishes.
        if ((installedApps.size() <= 0) && (systemApps.size() <= 0)) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        // AsyncTask.execute uses one serial background executor by default, so the checks run one
        // app at a time in list order, with installed apps first.
        for (AppDetail appDetail : installedApps) {
            VersionCheckTask installedAppTask = new VersionCheckTask(appDetail);
            tasks.add(installedAppTask);
            installedAppTask.execute();
        }
        for (AppDetail appDetail : systemApps) {
            VersionCheckTask systemAppTask = new VersionCheckTask(appDetail);
            tasks.add(systemAppTask);
            systemAppTask.execute();
        }
    }

    public void addAppView(UpdateItem item) {
        Log.e("UpdateActivity", "addAppView");
        // Runs on the UI thread via runOnUiThread. The first row hides the spinner; later rows set
        // the same visibility again.
        addedCount++;
        progressBar.setVisibility(View.GONE);
        // Inflated without a parent view and appended to the end of listLayout below.
        View updateListView = LayoutInflater.from(this).inflate(R.layout.update_list, null);
        CardView card = updateListView.findViewById(R.id.card);
        TextView txtAppName = updateListView.findViewById(R.id.app_name);
        TextView txtCurrentVersion = updateListView.findViewById(R.id.current_version);
        TextView txtOnlineVersion = updateListView.findViewById(R.id.online_version);
        ImageView imageView = updateListView.findViewById(R.id.app_image);
        txtAppName.setText(item.mAppName);
        txtCurrentVersion.setText("Old Version : " + item.oldVersion);
        txtOnlineVersion.setText("New Version : " + item.newVersion);
        // Glide loads the drawable returned by AppUtils.getAppIcon, with full disk caching and a
        // cross-fade.
        com.bumptech.glide.Glide.with(getApplicationContext())
                .load(AppUtils.getAppIcon(getApplicationContext(), item.mPackageName))
                .diskCacheStrategy(DiskCacheStrategy.ALL).transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                .into(imageView);
        // The listener captures item, so each card opens the store listing for its own package.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openPlayStoreListing(UpdateActivity.this, item.mPackageName);
            }
        });
        listLayout.addView(updateListView);
        listLayout.invalidate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (VersionCheckTask task : tasks) {
            // Only pending or running tasks are cancelled. cancel(true) also interrupts the worker
            // thread, and a cancelled task runs onCancelled instead of onPostExecute.
            if (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING) {
                task.cancel(true);
            }
        }
    }

    public class VersionCheckTask extends AsyncTask<Void, Void, Void> {
        AppDetail appDetail;

        public VersionCheckTask(AppDetail appDetail) {
            this.appDetail = appDetail;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skips the network request when the activity is already closing.
            if (isFinishing()) {
                return null;
            }
            String oldVersion = AppUtils.getAppVersionName(UpdateActivity.this, appDetail.mPackageName);
            String newVersion = null;
            try {
                // Requests the store page for the package with "&hl=it", a 30 s timeout and a
                // fixed browser user agent. It then takes the own text of the eighth element
                // matching the selector. With fewer matches, get(7) throws, the outer catch logs
                // it, and the app gets no row.
                newVersion = Jsoup.connect(AppUtils.storeUrl() +
                        appDetail.mPackageName + "&hl=it")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select(".hAyfc .htlgb")
                        .get(7)
                        .ownText();
                Log.e("UpdateActivity", "'" + appDetail.mAppName + "' OldVersion: " + oldVersion + " NewVersion: " + newVersion);
                // An empty or missing online version adds no row.
                if ((null == newVersion) || newVersion.isEmpty()) {
                    return null;
                }
                try {
                    // A null oldVersion makes this call throw, which the inner catch logs. Equal
                    // versions, compared ignoring case, add no row.
                    if (!oldVersion.equalsIgnoreCase(newVersion)) {
                        // When the page gives this fixed store phrase instead of a version, the
                        // row shows "Unknown".
                        if (newVersion.equalsIgnoreCase("varia in base al dispositivo")) {
                            newVersion = "Unknown";
                        }
                        String appPackage = appDetail.mPackageName;
                        // The row shows the label from the package manager, not mAppName from
                        // AppDetail.
                        String appName = AppUtils.getAppLabel(getPackageManager(), appDetail.mPackageName);
                        UpdateItem item = new UpdateItem(appName, appPackage, oldVersion, newVersion);
                        // Views may only be changed on the UI thread, so the row is added through
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                addAppView(item);
                            }
                        });

                    }
                } catch (Exception e) {
                    Log.e("UpdateActivity", "ParseException : " + e);
                }
                if (isCancelled()) {
                    return null;
                }
            } catch (Exception e) {
                Log.e("UpdateActivity", "Exception : " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Each finished task raises the count. Once the count equals tasks.size(), every
            // started task has finished, so the spinner is hidden even if no row was added.
            if (++finishedCount == tasks.size()) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
