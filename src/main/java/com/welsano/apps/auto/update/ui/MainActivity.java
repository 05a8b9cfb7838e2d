/*
 * Runs the main screen. When DataManager reports permission, the enable row is hidden and a
 * three-page ViewPager with custom tab views and underline indicators is shown. Without
 * permission, an enable switch appears, and turning it on starts AppService with a check action.
 * onCreate finds the views and wires the drawer menu and tab taps, then calls updateEnableState,
 * which also tries to show an interstitial ad. With permission, onCreate also starts a background
 * app load and AlarmService. onNewIntent, onActivityResult and onResume repeat parts of this
 * setup, and viewPager is assigned only inside setupViewPager.
 */
package com.welsano.apps.auto.update.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Fade;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.navigation.NavigationView;
import com.welsano.apps.auto.update.AdHolder;
import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.ads.FacebookNativeLoader;
import com.welsano.apps.auto.update.data.AppItem;
import com.welsano.apps.auto.update.data.DataManager;
import com.welsano.apps.auto.update.fragment.AppListFragment;
import com.welsano.apps.auto.update.fragment.HomeFragment;
import com.welsano.apps.auto.update.fragment.SettingsFragment;
import com.welsano.apps.auto.update.prefs.AppUtils;
import com.welsano.apps.auto.update.prefs.Preferences;
import com.welsano.apps.auto.update.service.AlarmService;
import com.welsano.apps.auto.update.service.AppService;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private PackageManager packageManager;

    private Switch enableSwitch;
    private TextView enableText;
    private LinearLayout enableLayout;
    DrawerLayout drawerLayout;
    private ImageView toolMenu;

    /**
     * Passed as the second load parameter after the saved sort_list order; it is not assigned in
     * this class, so it keeps the int default of 0.
     */
    private int sortType;

    TabsAdapter pagerAdapter;
    ViewPager viewPager;
    private List<Fragment> fragments = new ArrayList<>();

    private CardView cardTab;
    LinearLayout tab1, tab2, tab3;
    View tabline1, tabline2, tabline3;

    /**
     * A listener is attached only if permission is missing at call time, so with permission
     * already granted the switch has no listener. Turning the switch on sends AppService an intent
     * whose service_action extra is service_action_check. Turning it off does nothing.
     */
    private void addEnableSwitchListener(){
        if(!DataManager.getInstance().hasPermission(getApplicationContext())){
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){

                        Intent intent = new Intent(MainActivity.this, AppService.class);
                        intent.putExtra("service_action", "service_action_check");
                        MainActivity.this.startService(intent);
                    }
                }
            });
        }
    }


    /**
     * Picks one of two layouts from the current permission result. With permission, the prompt and
     * switch are hidden, the tab card is shown and the pager is built. Without it, the prompt is
     * shown and the switch is forced off. Both branches then try to show an interstitial, so each
     * call may display an ad.
     */
    private void updateEnableState(){
        if(DataManager.getInstance().hasPermission(getApplicationContext())){
            enableText.setText(R.string.enable_apps_monitoring);
            enableSwitch.setVisibility(View.GONE);
            enableLayout.setVisibility(View.GONE);
            cardTab.setVisibility(View.VISIBLE);
            setupViewPager();
        }
        else {
            enableText.setText(R.string.enable_apps_monitor);
            enableSwitch.setVisibility(View.VISIBLE);
            enableLayout.setVisibility(View.VISIBLE);
            cardTab.setVisibility(View.GONE);
            enableSwitch.setChecked(false);
        }

        showInterstitialAd();

    }

    private void checkPermission(){
        DataManager.getInstance().hasPermission(getApplicationContext());
    }

    private void setupDurationSpinner(){
        if(DataManager.getInstance().hasPermission(getApplicationContext())){

            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.duration, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }

    /**
     * Builds the app list off the main thread. params[0] is the sort order and params[1] the sort
     * type, and both go to DataManager.getApps with a fixed 2 between the context and them. Back
     * on the main thread, each item with a non-negative usage time gets mCanOpen from whether the
     * package has a launch intent. Items with a negative usage time keep whatever mCanOpen they
     * already had.
     */
    @SuppressLint("StaticFieldLeak")
    class LoadAppsTask extends AsyncTask<Integer, Void, List<AppItem>> {

        @Override
        protected List<AppItem> doInBackground(Integer... params) {
            // Needs at least two parameters; loadApps always passes exactly two, and fewer would
            // throw ArrayIndexOutOfBoundsException.
            return DataManager.getInstance().getApps(MainActivity.this.getApplicationContext(), 2, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(List<AppItem> itemList) {

            for(AppItem item : itemList){
                if(item.mUsageTime < 0) {
                    continue;
                }
                else {
                    // Reads the packageManager field, so onCreate must set it before any load
                    // finishes.
                    item.mCanOpen = packageManager.getLaunchIntentForPackage(item.mPackageName) != null;
                }
            }

            // Clears the prompt text once a load completes.
            enableText.setText("");

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * Each call starts a new task, so repeated calls run separate loads. Nothing starts while
     * permission is missing.
     */
    private void loadApps(){
        if(DataManager.getInstance().hasPermission(getApplicationContext())){
            int order = Preferences.getInstance().getInt("sort_list");
            new LoadAppsTask().execute(order,sortType);

        }
    }

    /**
     * Each call creates a new TabsAdapter and sets it on the pager, so calls from both
     * updateEnableState and onNewIntent replace the adapter. setOnPageChangeListener also replaces
     * any earlier listener instead of adding one.
     */
    private void setupViewPager() {
        pagerAdapter = new TabsAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);


        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Keeps exactly one underline visible for positions 0 to 2. Any other position
                // leaves the underlines as they were.
                switch (position) {
                    case 0:
                        tabline1.setVisibility(View.VISIBLE);
                        tabline2.setVisibility(View.GONE);
                        tabline3.setVisibility(View.GONE);
                        break;
                    case 1:
                        tabline1.setVisibility(View.GONE);
                        tabline2.setVisibility(View.VISIBLE);
                        tabline3.setVisibility(View.GONE);
                        break;
                    case 2:
                        tabline1.setVisibility(View.GONE);
                        tabline2.setVisibility(View.GONE);
                        tabline3.setVisibility(View.VISIBLE);
                        break;
                }

            }


            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Maps page positions 0, 1 and 2 to the home, app list and settings fragments.
     * FragmentPagerAdapter keeps created fragments in the FragmentManager, so getItem normally
     * runs once per position rather than on every swipe.
     */
    public static class TabsAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private final int[] tabTitles = new int[]{R.string.tab_text_1, R.string.tab_text_2, R.string.tab_text_3};
        private final Context context;

        public TabsAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    return new HomeFragment();
                case 1:
                    return new AppListFragment();
                case 2:
                    return new SettingsFragment();
            }

            // Positions outside 0 to 2 fall back to a home page, although getCount keeps the pager
            // within that range.
            return new HomeFragment();
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // tabTitles has three entries to match getCount; a position of 3 or more would throw
            // ArrayIndexOutOfBoundsException.
            return context.getResources().getString(tabTitles[position]);
        }
    }


    /**
     * Acts only when AppUtils.isTimeToShowAd is true, the saved ads_plat_form equals "Facebook"
     * ignoring case, and AdHolder.facebookAd is set. If the loader has no ad, or its ad is not
     * loaded or is invalidated, a new ad is requested. Otherwise a progress view is shown and the
     * ad is displayed after 1000 ms. Any exception is caught and logged, so an ad failure never
     * interrupts the caller.
     */
    private void showInterstitialAd() {
        try {
            if (AppUtils.isTimeToShowAd()) {
                String platform = Preferences.getInstance().getString("ads_plat_form");
                if (platform != null && !TextUtils.isEmpty(platform)) {

                    if (platform.equalsIgnoreCase("Facebook")) {

                        if (AdHolder.facebookAd != null) {
                            final FacebookNativeLoader loader = new FacebookNativeLoader(this);

                            // Each call builds a new FacebookNativeLoader, so the ad checked here
                            // is whatever that new instance reports.
                            if (loader.getInterstitialAd() != null) {
                                if (!(loader.getInterstitialAd().isAdLoaded()) || loader.getInterstitialAd().isAdInvalidated()) {
                                    loader.dismissProgress();
                                    loader.loadInterstitialAd(MainActivity.this, AdHolder.facebookAd.getInterstitial_id());
                                } else {
                                    loader.showProgress();
                                    // Show the already loaded interstitial after a short delay
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loader.dismissProgress();
                                            loader.getInterstitialAd().show();

                                        }
                                    }, 1000);

                                    // After a dismissal the display time is stored and the next
                                    // interstitial is requested. An error only dismisses the
                                    // progress dialog. The listener comes with a load config.
                                    loader.getInterstitialAd().loadAd(loader.getInterstitialAd().buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
                                        @Override
                                        public void onInterstitialDisplayed(Ad ad) {

                                        }

                                        @Override
                                        public void onInterstitialDismissed(Ad ad) {
                                            loader.dismissProgress();
                                            AppUtils.storeInterstitialTime();
                                            loader.loadInterstitialAd(MainActivity.this, AdHolder.facebookAd.getInterstitial_id());
                                        }

                                        @Override
                                        public void onError(Ad ad, AdError adError) {
                                            loader.dismissProgress();
                                        }

                                        @Override
                                        public void onAdLoaded(Ad ad) {

                                        }

                                        @Override
                                        public void onAdClicked(Ad ad) {

                                        }

                                        @Override
                                        public void onLoggingImpression(Ad ad) {

                                        }
                                    }).build());

                                }
                            }else {
                                loader.dismissProgress();
                                loader.loadInterstitialAd(MainActivity.this, AdHolder.facebookAd.getInterstitial_id());
                            }
                        }
                    }

                }

            }

        } catch (Exception e) {
            Log.e("InterstitialAdException", "showInterstitialAd: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * SettingsActivity is started with request code 1 and calls setResult(1) only when a hide flag
     * actually changes, so any positive result triggers a reload. RESULT_CANCELED is 0 and
     * RESULT_OK is -1, so neither reloads. requestCode is not checked, so any child activity
     * returning a positive code also triggers a reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(">>>>>>>>","result code "+requestCode + " "+resultCode);

        if(resultCode > 0){
            loadApps();
        }
    }



    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The content-transition feature has to be requested before super.onCreate and
        // setContentView, because requestFeature throws once content has been added.
        getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setExitTransition(new Fade(Fade.OUT));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        toolMenu = findViewById(R.id.tool_menu);

        NavigationView navigationView = findViewById(R.id.nav_view);

        toolMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is anchored at the end edge, so the same button toggles it open and
                // closed on that side.
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // nav_system opens AppsActivity with appType 0 and nav_installed with appType 1,
                // and both use the same slide animation.
                switch (menuItem.getItemId()) {
                    case R.id.nav_system:
                        startActivity(new Intent(MainActivity.this, AppsActivity.class).putExtra("appType", 0));
                        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        break;

                    case R.id.nav_installed:
                        startActivity(new Intent(MainActivity.this, AppsActivity.class).putExtra("appType", 1));
                        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        break;

                    case R.id.nav_rate:
                        AppUtils.openPlayStore(MainActivity.this);
                        break;

                    case R.id.nav_share:
                        AppUtils.shareApp(MainActivity.this);
                        break;

                    case R.id.nav_privacy:

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.policy.example/view.php?v=0000&n=Software-Update"));
                        startActivity(intent);

                        break;

                    case R.id.settings:
                        // Request code 1 pairs with onActivityResult, which reloads apps when a
                        // setting changed.
                        startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 1);
                        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        break;

                    default:
                        break;
                }
                // The drawer closes after every selection, including unknown ids. Returning false
                // tells NavigationView not to mark the item as selected.
                drawerLayout.closeDrawer(Gravity.END);
                return false;
            }
        });

        // Must be assigned before loadApps runs below, because LoadAppsTask.onPostExecute reads
        // it.
        packageManager = getPackageManager();

        enableSwitch = findViewById(R.id.enable_switch);
        enableText = findViewById(R.id.enable_text);
        enableLayout = findViewById(R.id.enable);
        cardTab = findViewById(R.id.card_tab);

        tab1 = findViewById(R.id.tab_1);
        tab2 = findViewById(R.id.tab_2);
        tab3 = findViewById(R.id.tab_3);

        tabline1 = findViewById(R.id.tabline_1);
        tabline2 = findViewById(R.id.tabline_2);
        tabline3 = findViewById(R.id.tabline_3);


        // Runs only after all view fields above are found, since these methods use them.
        // updateEnableState may already build the pager here.
        updateEnableState();
        addEnableSwitchListener();
        setupDurationSpinner();
        checkPermission();

        // Tab taps animate to the matching page through viewPager, which exists only after
        // setupViewPager has run.
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0, true);
            }
        });

        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1, true);
            }
        });

        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2, true);
            }
        });

        // With permission, app loading starts and AlarmService is started as a plain started
        // service.
        if(DataManager.getInstance().hasPermission(getApplicationContext())) {
            loadApps();
            startService(new Intent(this, AlarmService.class));
        }



            // Runs whatever the permission state: getAppVersionName is called for each package in
            // the list returned for argument 1.
            List<String> apps = DataManager.getInstance().getAppsPackageList(getApplicationContext(), 1);
            for(String pack : apps){
                AppUtils.getAppVersionName(this, pack);
            }
    }

    /**
     * When permission is now held, shows the tab card, rebuilds the pager and reloads apps. Unlike
     * updateEnableState, it leaves enableText unchanged and shows no ad. Without permission,
     * nothing changes.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(DataManager.getInstance().hasPermission(this)) {
            enableLayout.setVisibility(View.GONE);
            enableSwitch.setVisibility(View.GONE);
            cardTab.setVisibility(View.VISIBLE);
            setupViewPager();

            setupDurationSpinner();
            checkPermission();

            loadApps();

        }
    }

    /**
     * Each time the screen returns while permission is still missing, the switch is set back to
     * off, so an earlier tap does not leave it on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(!DataManager.getInstance().hasPermission(getApplicationContext())){
            enableSwitch.setChecked(false);
        }
    }
}
