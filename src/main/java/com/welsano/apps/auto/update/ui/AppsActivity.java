/*
 * Shows a list of apps of the kind picked by the launching intent's "appType" extra, with an ad
 * placeholder row placed among them, and lets the user sort, open, ignore or inspect each app. The
 * apps come from DataManager into appList, and refreshAdapter copies appList plus the ad row into
 * adapterItems, which is what the adapter displays. Sorting reorders appList in place and then
 * rebuilds adapterItems, so the ad row keeps its slot whatever the order. onResume reloads the
 * list only when the static AppUtils.listChanged flag is set.
 */
package com.welsano.apps.auto.update.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.adapter.AppDetailAdapter;
import com.welsano.apps.auto.update.data.AppDetail;
import com.welsano.apps.auto.update.data.DataManager;
import com.welsano.apps.auto.update.ignore.IgnoreStore;
import com.welsano.apps.auto.update.prefs.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsActivity extends AppCompatActivity {

    /**
     * Rows handed to the adapter: the apps from appList plus one ad row, rebuilt from scratch on
     * every refreshAdapter call.
     */
    List<AppDetail> adapterItems = new ArrayList<>();
    /**
     * Holds only real apps, so sorting never moves the ad row.
     */
    List<AppDetail> appList = new ArrayList<>();
    /**
     * sortApps fills this with a copy of the displayed rows, ad row included.
     */
    List<Object> listSnapshot = new ArrayList<Object>();

    private RecyclerView recyclerView;
    private PackageManager packageManager;
    private AppDetailAdapter adapter;

    private TextView titleText;
    private ImageView backButton, sortButton;
    private ProgressBar progressBar;

    /**
     * Read once in onCreate; it selects the title and is passed to DataManager on every load.
     */
    private int appType;

    /**
     * The index matches the sort popup's items, 0 to 5. Any other value leaves the order as it was
     * but still rebuilds the adapter rows.
     */
    private void sortApps(int sort) {
        switch (sort) {
            case 0:
                Collections.sort(appList, AppDetail.atozComparator);
                break;
            case 1:
                Collections.sort(appList, AppDetail.ztoaComparator);
                break;
            case 2:
                Collections.sort(appList, AppDetail.newToOldComparator);
                break;
            case 3:
                Collections.sort(appList, AppDetail.oldToNewComparator);
                break;
            case 4:
                Collections.sort(appList, AppDetail.ltosComparator);
                break;
            case 5:
                Collections.sort(appList, AppDetail.stolComparator);
                break;
        }
        listSnapshot = new ArrayList<>();
        listSnapshot.clear();
        listSnapshot.addAll(adapterItems);
        refreshAdapter();
    }

    /**
     * Must run after the views are bound in onCreate, since it touches progressBar and
     * recyclerView.
     */
    private void loadApps() {
        progressBar.setVisibility(View.VISIBLE);
        appList = DataManager.getInstance().getAppsCustom(this, appType);
        adapterItems = DataManager.getInstance().getAppsCustom(this, appType);
        refreshAdapter();

        // adapter is non-null here because refreshAdapter above creates it on first use, so
        // refreshAdapter must come before this call.
        adapter.setListener(new AppDetailAdapter.ItemClickListener() {
            @Override
            public void onAppClick(String packageName, ImageView icon) {
                // Opens the detail screen for the tapped package, animating the row icon as the
                // shared element named "profile"; the request code is 1.
                Intent startDetailActivity = new Intent(AppsActivity.this, DetailActivity.class);
                startDetailActivity.putExtra("package_name", packageName);
                startDetailActivity.putExtra("day", 4);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(AppsActivity.this, icon, "profile");
                startActivityForResult(startDetailActivity, 1, options.toBundle());
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * A fresh list is built each time instead of editing the old one, so the list the adapter held
     * before is replaced whole.
     */
    private void refreshAdapter() {
        adapterItems = new ArrayList<>();
        adapterItems.addAll(appList);
        // Insert an ad placeholder entry (second position when the list is not empty)
        if (adapterItems.size() < 1) {
            AppDetail adRow = new AppDetail();
            adRow.adType = true;
            adapterItems.add(adRow);
        } else {
            AppDetail adRow = new AppDetail();
            adRow.adType = true;
            adapterItems.add(1, adRow);
        }
        // Created lazily, so the first call, from loadApps, builds the adapter.
        if (adapter == null) adapter = new AppDetailAdapter(this);
        adapter.setDetails(adapterItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only ever shows the list; it never hides it.
     */
    private void showListIfPermitted() {
        if (DataManager.getInstance().hasPermission(getApplicationContext())) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu item's order is used as the row index into the adapter's rows, which include
        // the ad row.
        final AppDetail detail = adapter.getDetail(item.getOrder());
        final String packageName = detail.mPackageName;
        switch (item.getItemId()) {
            case R.id.open:
                // getLaunchIntentForPackage returns null for a package with no launchable
                // activity.
                Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                startActivity(launchIntent);
                return true;
            case R.id.ignore:
                // The stored ignore list is updated, but the rows on screen are not reloaded here.
                IgnoreStore.getInstance().addPackage(packageName);
                showListIfPermitted();
                Toast.makeText(this, R.string.ignore_success, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.more:
                // Opens the system's app-details settings page for the package, addressed by a
                // "package:" URI.
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + packageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);

        packageManager = this.getPackageManager();
        Intent intent = getIntent();
        // With no extra, appType is 0, which shows the system-app title.
        appType = intent.getIntExtra("appType", 0);

        titleText = findViewById(R.id.txt_title);
        backButton = findViewById(R.id.tool_back);
        sortButton = findViewById(R.id.tool_sort);
        progressBar = findViewById(R.id.progressBar);
        if (appType == 0){
            titleText.setText(R.string.system_app);
        } else {
            titleText.setText(R.string.installed_app);
        }

        recyclerView = findViewById(R.id.list);

        // Runs after every view lookup it depends on, and before the click listeners are set.
        loadApps();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on each tap, anchored to the sort button.
                final PopupMenu popupMenu = new PopupMenu(AppsActivity.this, view);
                popupMenu.inflate(R.menu.sort_detail);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.atoz:
                                sortApps(0);
                                break;
                            case R.id.ztoa:
                                sortApps(1);
                                break;
                            case R.id.newtoold:
                                sortApps(2);
                                break;
                            case R.id.oldtonew:
                                sortApps(3);
                                break;
                            case R.id.ltos:
                                sortApps(4);
                                break;
                            case R.id.stol:
                                sortApps(5);
                                break;
                        }
                        // The popup is closed explicitly, because the handler returns false.
                        popupMenu.dismiss();
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        if (DataManager.getInstance().hasPermission(getApplicationContext())) {
            showListIfPermitted();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload the list once when the flag was raised elsewhere
        if (AppUtils.listChanged) {
            // The flag is cleared before reloading, so one raise causes exactly one reload, and
            // later resumes skip it until the flag is set again.
            AppUtils.listChanged = false;
            loadApps();
        }
    }
}
