/*
 * Builds the home screen: two labels counting the apps DataManager returns for types 0 and 1,
 * three cards that open the update screen and the two app lists, and a native ad slot.
 * onCreateView inflates and binds the views, fills the counts, wires the card listeners and, when
 * a network is up, asks the loader named by the stored "ads_plat_form" preference to fill the
 * slot. onResume recounts only after the shared static AppUtils.listChanged flag has been raised
 * elsewhere.
 */
package com.welsano.apps.auto.update.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.welsano.apps.auto.update.AdHolder;
import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.ads.AdmobNativeLoader;
import com.welsano.apps.auto.update.ads.AppNextAdManager;
import com.welsano.apps.auto.update.ads.FacebookNativeLoader;
import com.welsano.apps.auto.update.ads2.AdLoadListener;
import com.welsano.apps.auto.update.data.DataManager;
import com.welsano.apps.auto.update.prefs.AppUtils;
import com.welsano.apps.auto.update.prefs.Preferences;
import com.welsano.apps.auto.update.ui.AppsActivity;
import com.welsano.apps.auto.update.ui.UpdateActivity;

public class HomeFragment extends Fragment {
    CardView updateCard;
    CardView systemCard;
    CardView installedCard;
    TextView systemAppLabel;
    TextView installedAppLabel;
    /**
     * Last counts computed by refreshCounts; both stay 0 until the first refresh.
     */
    int systemAppTotal = 0;
    int installedAppTotal = 0;
    private View rootView;

    /**
     * Takes each total as the size of the list DataManager returns for type 0 (system) or type 1
     * (installed), the same values the cards pass as "appType", then writes the count, a space and
     * a localized suffix, e.g. 12 system apps gives "12 " plus the system_app string. The labels
     * must already be bound, so it is only called after the findViewById lookups.
     */
    private void refreshCounts() {
        systemAppTotal = DataManager.getInstance().getAppsCustom(getActivity(), 0).size();
        installedAppTotal = DataManager.getInstance().getAppsCustom(getActivity(), 1).size();
        systemAppLabel.setText(systemAppTotal + " " + getString(R.string.system_app));
        installedAppLabel.setText(installedAppTotal + " " + getString(R.string.installed_app));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view and its container attaches
        // it.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        updateCard = rootView.findViewById(R.id.card_update);
        installedCard = rootView.findViewById(R.id.card_installed);
        systemCard = rootView.findViewById(R.id.card_system);
        systemAppLabel = rootView.findViewById(R.id.total_sys_app);
        installedAppLabel = rootView.findViewById(R.id.total_installed_app);

        refreshCounts();


        updateCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is disabled before launching so rapid repeat taps cannot start the
                // screen again; the Handler re-enables it 1000 ms later on the thread that created
                // it, here the main thread.
                updateCard.setClickable(false);
                // REORDER_TO_FRONT brings an existing UpdateActivity instance forward instead of
                // stacking a new one; the list cards do not use this flag.
                startActivity(new Intent(getActivity(), UpdateActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateCard.setClickable(true);
                    }
                }, 1000);
            }
        });

        installedCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installedCard.setClickable(false);
                // appType 1 selects the installed-app list, matching the index refreshCounts uses
                // for installedAppTotal.
                startActivity(new Intent(getActivity(), AppsActivity.class).putExtra("appType", 1));
                getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        installedCard.setClickable(true);
                    }
                }, 1000);
            }
        });

        systemCard.setOnClickListener(v -> {
            systemCard.setClickable(false);
            // Same tap guard as the other cards; appType 0 selects the system-app list.
            startActivity(new Intent(getActivity(), AppsActivity.class).putExtra("appType", 0));
            getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            (new Handler()).postDelayed(() -> systemCard.setClickable(true), 1000);
        });

        // Without a Wi-Fi or mobile connection no ad is requested and both ad containers keep the
        // visibility set in the layout.
        if (AppUtils.isWifiOrMobileConnected(getContext())) {

            final LinearLayout adView = rootView.findViewById(R.id.adView);
            final FrameLayout adPlaceholder = rootView.findViewById(R.id.fl_adplaceholder);
            try {

                // The stored platform name picks one loader, compared case-insensitively, so
                // "admob" matches "Admob"; any other non-empty value loads nothing.
                String adsPlatform = Preferences.getInstance().getString("ads_plat_form");

                if (adsPlatform != null && !TextUtils.isEmpty(adsPlatform)) {
                    if (adsPlatform.equalsIgnoreCase("Admob")) {

                        // With no Admob config held in AdHolder the load is skipped and the
                        // containers stay as laid out.
                        if (AdHolder.googleAd != null) {
                            // The loader renders into adPlaceholder using the Admob native id; the
                            // listener hides both the placeholder and its outer adView on error
                            // and shows both once an ad arrives.
                            new AdmobNativeLoader(getActivity()).loadNativeAd(getActivity(), AdHolder.googleAd.getNative_id(), adPlaceholder, false, new AdLoadListener() {
                                @Override
                                public void onLoadError(String errorCode) {
                                    Log.e("errorCode---->", "onLoadError: " + errorCode);
                                    adPlaceholder.setVisibility(View.GONE);
                                    adView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAdLoaded() {
                                    adPlaceholder.setVisibility(View.VISIBLE);
                                    adView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } else if (adsPlatform.equalsIgnoreCase("Facebook")) {
                        if (AdHolder.facebookAd != null) {
                            // Same pattern for Facebook, using the Facebook config's native id.
                            new FacebookNativeLoader(getActivity()).loadNativeAd(getActivity(), AdHolder.facebookAd.getNative_id(), adPlaceholder, false, new AdLoadListener() {
                                @Override
                                public void onLoadError(String errorCode) {
                                    Log.e("errorCode---->", "onLoadError: " + errorCode);
                                    adPlaceholder.setVisibility(View.GONE);
                                    adView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAdLoaded() {
                                    adPlaceholder.setVisibility(View.VISIBLE);
                                    adView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } else if (adsPlatform.equalsIgnoreCase("Appnext")) {

                        if (AdHolder.appNextAd != null) {
                            // Same pattern for Appnext through AppNextAdManager.
                            new AppNextAdManager(getActivity()).loadNativeAd(getActivity(), AdHolder.appNextAd.getNative_id(), adPlaceholder, false, new AdLoadListener() {
                                @Override
                                public void onLoadError(String errorCode) {
                                    Log.e("errorCode---->", "onLoadError: " + errorCode);
                                    adPlaceholder.setVisibility(View.GONE);
                                    adView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAdLoaded() {
                                    adPlaceholder.setVisibility(View.VISIBLE);
                                    adView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                // An exception while starting the load is logged and swallowed, so it does not
                // stop the view from being returned.
                Log.e("NativeAdException", "showNativeAd: " + e.toString());
                e.printStackTrace();
            }
        }

        return rootView;
    }

    /**
     * Runs each time the fragment returns to the foreground, e.g. after a settings switch or
     * IgnoreStore.addPackage has raised the flag.
     */
    @Override
    public void onResume() {
        super.onResume();

        // listChanged works as a changed-data flag, set by IgnoreStore.addPackage and the settings
        // switches. Clearing it before recounting means one change causes one refresh.
        if (AppUtils.listChanged) {
            AppUtils.listChanged = false;

            // When the flag is clear, the counts from the last refresh stay on screen without
            // querying DataManager again.
            refreshCounts();
        }
    }


}
