/*
 * Shows a list of apps from DataManager with their total usage time and launch count for a chosen
 * sort order and time range, plus an optional native ad. onCreateView binds the views, wires the
 * sort and duration popups, and starts the first load. Each popup choice stores an index in
 * Preferences and calls loadApps again. loadApps passes the sort and duration indices to
 * LoadAppsTask, which fetches the list off the main thread, then sums usage and launches into
 * mTotal and mCount before giving the list to the adapter. Load paths check
 * DataManager.hasPermission and that the fragment is still attached, and a static flag in AppUtils
 * lets onResume request a reload.
 */
package com.welsano.apps.auto.update.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsano.apps.auto.update.AdHolder;
import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.ads.AdmobNativeLoader;
import com.welsano.apps.auto.update.ads.AppNextAdManager;
import com.welsano.apps.auto.update.ads.FacebookNativeLoader;
import com.welsano.apps.auto.update.ads2.AdLoadListener;
import com.welsano.apps.auto.update.adapter.AppListAdapter;
import com.welsano.apps.auto.update.data.AppItem;
import com.welsano.apps.auto.update.data.DataManager;
import com.welsano.apps.auto.update.ignore.IgnoreStore;
import com.welsano.apps.auto.update.prefs.AppUtils;
import com.welsano.apps.auto.update.prefs.Preferences;
import com.welsano.apps.auto.update.ui.DetailActivity;

import java.util.List;

/**
 * The adapter and packageManager must both be set in onCreateView before any load runs, because
 * the task's completion step uses them directly.
 */
public class AppListFragment extends Fragment {
    private CardView sortGroup;
    private TextView sortNameText;
    private AppListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Sum of usage time over the last loaded list, skipping entries with negative usage; it is
     * rebuilt from zero on every load.
     */
    private long mTotal;
    /**
     * Sum of launch counts over the same entries that mTotal counts.
     */
    private long mCount;
    private TextView usageTimeText;
    private TextView launchCountText;
    private PackageManager packageManager;
    private ProgressBar progressBar;

    private CardView durationGroup;
    private TextView durationText;
    /**
     * Duration index passed to DataManager and to DetailActivity: 0 today, 1 yesterday, 2 week, 3
     * month, as set by the duration popup; it starts at 0, the today value.
     */
    private int duration;


    /**
     * Maps a stored sort index to its label, so the index must fall inside R.array.sort and the
     * array order has to match the sort popup mapping (0 usage, 1 date, 2 frequency, 3 data).
     */
    private String getSortName(int sort) {
        return getResources().getStringArray(R.array.sort)[sort];
    }

    private void reset() {
    }

    private void checkPermission() {
        DataManager.getInstance().hasPermission(getContext());
    }

    /**
     * The popup listener is attached only when DataManager.hasPermission returns true; otherwise
     * tapping the card does nothing.
     */
    private void setupSortMenu() {
        if (DataManager.getInstance().hasPermission(getContext())) {
            sortGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final PopupMenu popup = new PopupMenu(getActivity(), v);
                    popup.inflate(R.menu.sort);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // The index written here is read back by loadApps and getSortName, so
                            // these numbers and the R.array.sort order must stay aligned; an
                            // unmatched item id writes nothing and the previous sort stays in
                            // effect.
                            switch (item.getItemId()) {
                                case R.id.usage:
                                    Preferences.getInstance().putInt("sort_list", 0);
                                    break;
                                case R.id.date:
                                    Preferences.getInstance().putInt("sort_list", 1);
                                    break;
                                case R.id.frequency:
                                    Preferences.getInstance().putInt("sort_list", 2);
                                    break;
                                case R.id.data:
                                    Preferences.getInstance().putInt("sort_list", 3);
                                    break;
                            }
                            // The label is set from the menu title at once, and loadApps then
                            // overwrites it with the array entry for the stored index.
                            sortNameText.setText(item.getTitle());
                            popup.dismiss();
                            loadApps();
                            return false;
                        }
                    });
                    popup.show();

                }
            });

        }
    }


    /**
     * Follows the same pattern as the sort menu, but also makes the duration card visible, so
     * without permission the card keeps its visibility from the layout.
     */
    private void setupDurationMenu() {
        if (DataManager.getInstance().hasPermission(getContext())) {
            durationGroup.setVisibility(View.VISIBLE);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                    R.array.duration, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            durationGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final PopupMenu popup = new PopupMenu(getActivity(), v);
                    popup.inflate(R.menu.sort_duration);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // The field is updated along with the preference because loadApps and
                            // the detail screen read the field, not the stored value; the
                            // numbering does not follow menu order, since yesterday is 1 and week
                            // is 2.
                            switch (item.getItemId()) {
                                case R.id.today:
                                    duration = 0;
                                    Preferences.getInstance().putInt("duration_list", 0);
                                    break;
                                case R.id.week:
                                    duration=2;
                                    Preferences.getInstance().putInt("duration_list", 2);
                                    break;
                                case R.id.month:
                                    duration=3;
                                    Preferences.getInstance().putInt("duration_list", 3);
                                    break;
                                case R.id.yesterday:
                                    duration=1;
                                    Preferences.getInstance().putInt("duration_list", 1);
                                    break;
                            }
                            durationText.setText(item.getTitle());
                            popup.dismiss();
                            loadApps();
                            return false;
                        }
                    });
                    popup.show();

                }
            });
        }
    }

    /**
     * Inner task that reads and writes the fragment's views and totals directly; loadApps creates
     * a fresh instance per call, since an AsyncTask can be executed only once.
     */
    @SuppressLint("StaticFieldLeak")
    class LoadAppsTask extends AsyncTask<Integer, Void, List<AppItem>> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("UsageFragment", "MyAsyncTask:onPreExecute");

            // The attach check keeps the task from touching views after the fragment has been
            // removed.
            if (isAdded() && !isRemoving()) {
                progressBar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected List<AppItem> doInBackground(Integer... params) {
            Log.e("UsageFragment", "MyAsyncTask:doInBackground");
            // params arrive as the sort index, then the duration index; if the fragment is no
            // longer attached the task returns null instead of using a context.
            if (isAdded() && !isRemoving()) {
                return DataManager.getInstance().getApps(getContext(), 2, params[0], params[1]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<AppItem> result) {
            Log.e("UsageFragment", "MyAsyncTask:onPostExecute");
            // Totals are cleared before the attach check, so a detached fragment ends with both at
            // zero and its views untouched.
            mTotal = 0;
            mCount = 0;

            if (isAdded() && !isRemoving()) {
                if (result != null) {
                    for (AppItem item : result) {
                        // Entries with negative usage time are left out of both totals and keep
                        // their default mCanOpen; for example, usage 1000, -1 and 500 with counts
                        // 3, 7 and 2 give mTotal 1500 and mCount 5.
                        if (item.mUsageTime < 0) {
                            continue;
                        }
                        mTotal += item.mUsageTime;
                        mCount += item.mCount;
                        // An app is marked openable only when the package manager returns a launch
                        // intent for its package.
                        item.mCanOpen = packageManager.getLaunchIntentForPackage(item.mPackageName) != null;
                    }
                }
                Log.e("UsageFragment", "mTotal:" + mTotal);
                Log.e("UsageFragment", "mCount:" + mCount);
                // R.string.total is a format string that receives mTotal as formatted by
                // AppUtils.formatDuration.
                usageTimeText.setText(String.format(getResources().getString(R.string.total), AppUtils.formatDuration(mTotal)));
                launchCountText.setText(Long.toString(mCount));
                progressBar.setVisibility(View.GONE);
                // The list is null here when the background step returned null, and the adapter
                // receives it as is.
                adapter.setItems(result);

            }


        }
    }

    /**
     * Single entry point for refreshing the list; it reads the sort from Preferences but the
     * duration from the field.
     */
    private void loadApps() {
        Log.e("UsageFragment", "process:01");
        boolean allowed = DataManager.getInstance().hasPermission(getContext());
        // The early return stops the task from starting without permission or while the fragment
        // is going away, and the views keep their current contents.
        if (!allowed || !isAdded() || isRemoving()) {
            return;
        }
        int sort = Preferences.getInstance().getInt("sort_list");
        sortNameText.setText(getSortName(sort));
        Log.e("UsageFragment", "process:02");
        // The argument order (sort, then duration) must match how doInBackground reads params[0]
        // and params[1].
        new LoadAppsTask().execute(sort, duration);

    }

    /**
     * Handles the row context menu, using the menu item's order value as the row position in the
     * adapter.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AppItem model = adapter.getItem(item.getOrder());
        Intent intent;
        switch (item.getItemId()) {
            case R.id.ignore:
                // The package is added to IgnoreStore and the list is reloaded before the
                // confirmation toast appears.
                IgnoreStore.getInstance().add(model);
                loadApps();
                Toast.makeText(getActivity(), R.string.ignore_success, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.open:
                startActivity(packageManager.getLaunchIntentForPackage(model.mPackageName));
                return true;
            case R.id.more:
                // Opens the system app details screen for the package through a package: URI.
                intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + model.mPackageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            default:
                break;
        }
        // Items with any other id fall through to the default handling.
        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds the screen in a fixed order: find the views, create the adapter and list, set up the
     * menus, then load, because loadApps and the task use the views found here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_usage, container, false);
        // packageManager is fetched before the attach check, so it is set even when the early
        // return leaves the other view fields null.
        packageManager = getActivity().getPackageManager();
        if (!isAdded() || isRemoving()) {
            return v;
        }
        sortGroup = v.findViewById(R.id.sort_group);
        sortNameText = v.findViewById(R.id.sort_name);
        durationGroup = v.findViewById(R.id.crd_duration);
        durationText = v.findViewById(R.id.duration);
        launchCountText = v.findViewById(R.id.launch_count);
        usageTimeText = v.findViewById(R.id.usage_time);
        progressBar = v.findViewById(R.id.progressBar);

        adapter = new AppListAdapter(getActivity());
        adapter.setListener(new AppListAdapter.AppClickListener() {
            @Override
            public void onAppClick(String packageName, ImageView logo) {
                // Tapping a row opens DetailActivity with the package name and the current
                // duration index as the day extra.
                Intent intent = new Intent(getContext(), DetailActivity.class);
                intent.putExtra("package_name", packageName);
                intent.putExtra("day", duration);
                // The tapped logo is the shared element named profile, so the matching view in
                // DetailActivity needs that transition name for the animation to run.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), logo, "profile");
                startActivityForResult(intent, 1, options.toBundle());
            }
        });

        recyclerView = v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        Drawable divider = getResources().getDrawable(R.drawable.divider,getContext().getTheme());

        // the decoration is configured but not attached to the list
        DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);
        decoration.setDrawable(divider);

        // Rows come from adapter.setItems, which runs only after LoadAppsTask finishes.
        recyclerView.setAdapter(adapter);
        checkPermission();
        reset();
        setupDurationMenu();
        setupSortMenu();

        // The first load runs only with permission, and loadApps checks the permission again
        // itself.
        if (DataManager.getInstance().hasPermission(getContext())) {
            loadApps();
        }


        // An ad is requested only when AppUtils reports Wi-Fi or mobile data; otherwise both ad
        // views keep their layout visibility.
        if (AppUtils.isWifiOrMobileConnected(getContext())) {

            FrameLayout flAdPlaceHolder = v.findViewById(R.id.fl_adplaceholder);
            LinearLayout adView = v.findViewById(R.id.adView);
            try {
                // load ad according to the stored ad platform preference
                String preference = Preferences.getInstance().getString("ads_plat_form");

                // The stored value chooses the ad network by case-insensitive name; an unknown
                // name, or a network whose AdHolder entry is null, loads no ad.
                if (preference != null && !TextUtils.isEmpty(preference)) {
                    //Admob native Ad
                    if (preference.equalsIgnoreCase("Admob")) {
                        if (AdHolder.googleAd != null) {
                            new AdmobNativeLoader(getActivity()).loadNativeAd(getActivity(),
                                    AdHolder.googleAd.getNative_id(),
                                    flAdPlaceHolder, false, new AdLoadListener() {
                                        @Override
                                        public void onLoadError(String errorCode) {
                                            //something goes wrong
                                            Log.e("errorCode---->", "onLoadError: " + errorCode);
                                            // On failure both the placeholder and its container
                                            // are hidden, so no empty ad space remains.
                                            flAdPlaceHolder.setVisibility(View.GONE);
                                            adView.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAdLoaded() {
                                            //success
                                            flAdPlaceHolder.setVisibility(View.VISIBLE);
                                            // On success both views are shown, and the three
                                            // network branches share this same listener behaviour.
                                            adView.setVisibility(View.VISIBLE);
                                        }
                                    });
                        }
                    } else if (preference.equalsIgnoreCase("Facebook")) {
                        if (AdHolder.facebookAd != null) {
                            new FacebookNativeLoader(getActivity()).loadNativeAd(getActivity(),
                                    AdHolder.facebookAd.getNative_id(),
                                    flAdPlaceHolder, false, new AdLoadListener() {
                                        @Override
                                        public void onLoadError(String errorCode) {
                                            //something goes wrong
                                            Log.e("errorCode---->", "onLoadError: " + errorCode);
                                            flAdPlaceHolder.setVisibility(View.GONE);
                                            adView.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAdLoaded() {
                                            //success
                                            flAdPlaceHolder.setVisibility(View.VISIBLE);
                                            adView.setVisibility(View.VISIBLE);
                                        }
                                    });
                        }
                    } else if (preference.equalsIgnoreCase("Appnext")) {
                        if (AdHolder.appNextAd != null) {
                            new AppNextAdManager(getActivity()).loadNativeAd(getActivity(),
                                    AdHolder.appNextAd.getNative_id(),
                                    flAdPlaceHolder, false, new AdLoadListener() {
                                        @Override
                                        public void onLoadError(String errorCode) {
                                            //something goes wrong
                                            Log.e("errorCode---->", "onLoadError: " + errorCode);
                                            flAdPlaceHolder.setVisibility(View.GONE);
                                            adView.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAdLoaded() {
                                            //success
                                            flAdPlaceHolder.setVisibility(View.VISIBLE);
                                            adView.setVisibility(View.VISIBLE);

                                        }
                                    });
                        }
                    }

                }

            } catch (Exception e) {
                // Any exception thrown while starting an ad load is logged and swallowed, so the
                // list setup and the returned view are unaffected.
                Log.e("NativeAdException", "showNativeAd: " + e.toString());
                e.printStackTrace();
            }


        }


        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The static flag is cleared before reloading, so one change causes one reload, and that
        // reload still goes through the permission and attach checks in loadApps.
        if (AppUtils.listChanged) {
            AppUtils.listChanged = false;
            loadApps();
        }
    }
}
