/*
 * Builds the settings screen: switches for update notifications, hiding uninstalled apps and a
 * phone-usage alert, a 0–24 hour slider, a row that opens IgnoreActivity, and the same native ad
 * slot as the home screen. Each control is loaded from Preferences before its listener is
 * attached, and each switch listener writes back only on a real change. The update and uninstall
 * switches also raise the static AppUtils.listChanged flag, which HomeFragment.onResume reads and
 * clears to recount its apps.
 */
package com.welsano.apps.auto.update.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welsano.apps.auto.update.AdHolder;
import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.ads.AdmobNativeLoader;
import com.welsano.apps.auto.update.ads.AppNextAdManager;
import com.welsano.apps.auto.update.ads.FacebookNativeLoader;
import com.welsano.apps.auto.update.ads2.AdLoadListener;
import com.welsano.apps.auto.update.prefs.AppUtils;
import com.welsano.apps.auto.update.prefs.Preferences;
import com.welsano.apps.auto.update.ui.IgnoreActivity;

/**
 * View references are bound in onCreateView and read by the listeners created there.
 */
public class SettingsFragment extends Fragment {

    Switch alertSwitch;
    Switch updateSwitch;
    Switch uninstallSwitch;
    TextView frequencyText;
    /**
     * Slider for the alert threshold in hours, shown only while alertSwitch is on.
     */
    SeekBar usageSeekBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt("ARG_SECTION_NUMBER");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment container attaches the returned view.
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        alertSwitch = rootView.findViewById(R.id.switch_alert);
        usageSeekBar = rootView.findViewById(R.id.alert_usage);
        frequencyText = rootView.findViewById(R.id.phone_use);
        final LinearLayout updateFrequency = rootView.findViewById(R.id.update_frequency);

        updateSwitch = rootView.findViewById(R.id.switch_update);
        // The state is set before the listener is attached, so loading the saved value does not
        // write it back or raise listChanged.
        updateSwitch.setChecked(Preferences.getInstance().getBoolean("update_notification_apps"));
        // A real change is stored and raises listChanged, so HomeFragment recounts on its next
        // onResume.
        updateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes only on a real change, so a callback with the stored state leaves listChanged
                // untouched.
                if (Preferences.getInstance().getBoolean("update_notification_apps") != isChecked) {
                    Preferences.getInstance().putBoolean("update_notification_apps", isChecked);
                    AppUtils.listChanged = true;
                }
            }
        });


        uninstallSwitch = rootView.findViewById(R.id.switch_uninstall_appps);
        // When the key was never saved the read defaults to true, so the switch starts on.
        uninstallSwitch.setChecked(Preferences.getInstance().getBooleanWithDefault("hide_uninstall_apps", true));
        uninstallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The comparison uses the same default of true as the initial read; e.g. with
                // nothing stored, turning the switch off compares true with false, stores false
                // and raises listChanged, while a callback reporting true writes nothing.
                if (Preferences.getInstance().getBooleanWithDefault("hide_uninstall_apps", true) != isChecked) {
                    Preferences.getInstance().putBoolean("hide_uninstall_apps", isChecked);
                    AppUtils.listChanged = true;
                }
            }
        });


        // Tapping the whole row calls performClick on the switch, which toggles it and runs the
        // listener above, so row and switch share one write path.
        rootView.findViewById(R.id.group_uninstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uninstallSwitch.performClick();
            }
        });

        rootView.findViewById(R.id.group_ignore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No flag is raised here; IgnoreStore.addPackage sets listChanged itself when it
                // inserts a new package.
                startActivity(new Intent(getContext(), IgnoreActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        // This switch never raises listChanged; it only stores the flag and shows or hides the slider
        // and its text.
        alertSwitch.setChecked(Preferences.getInstance().getBoolean("phone_usage_alert"));

        // The listener is not attached yet, so the initial visibility of the slider and its text
        // is set here to match the stored state.
        if (!alertSwitch.isChecked()) {
            usageSeekBar.setVisibility(View.GONE);
            frequencyText.setVisibility(View.GONE);
        } else {
            usageSeekBar.setVisibility(View.VISIBLE);
            frequencyText.setVisibility(View.VISIBLE);
        }

        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Writes only when the value differs from what is stored, like the other switches.
                if (Preferences.getInstance().getBoolean("phone_usage_alert") != isChecked) {
                    Preferences.getInstance().putBoolean("phone_usage_alert", isChecked);
                }

                // Visibility follows isChecked on every callback, even when nothing was written.
                if (isChecked) {
                    usageSeekBar.setVisibility(View.VISIBLE);
                    frequencyText.setVisibility(View.VISIBLE);
                } else {
                    usageSeekBar.setVisibility(View.GONE);
                    frequencyText.setVisibility(View.GONE);
                }
            }
        });

        // Stored threshold in hours; it seeds both the slider and its text.
        int phoneUsageHour = Preferences.getInstance().getInt("phone_usage_hour");

        // The range is set to 0–24 before the progress, so the stored value is checked against 24
        // rather than the default maximum of 100.
        usageSeekBar.setMax(24);
        // No seek listener is attached yet, so setting the progress here does not write the
        // preference back.
        usageSeekBar.setProgress(phoneUsageHour);

        // The hour fills the placeholder in the phone_alert_frequency string, e.g. 3 is formatted
        // into the text for three hours.
        frequencyText.setText(String.format(getResources().getString(R.string.phone_alert_frequency), phoneUsageHour));

        usageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every reported progress is saved immediately, whether it came from a drag or
                // from code, since fromUser is not checked; a drag from 2 to 5 stores each value
                // the bar reports, ending at 5.
                Preferences.getInstance().putInt("phone_usage_hour", progress);
                frequencyText.setText(String.format(getResources().getString(R.string.phone_alert_frequency), progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Same ad flow as the home screen: only with a network, one loader chosen by the
        // case-insensitive "ads_plat_form" value, both containers hidden on error and shown on
        // load.
        if (AppUtils.isWifiOrMobileConnected(getContext())) {
            final FrameLayout adPlaceholder = rootView.findViewById(R.id.fl_adplaceholder);
            final LinearLayout adView = rootView.findViewById(R.id.adView);
            try {

                String adsPlatform = Preferences.getInstance().getString("ads_plat_form");

                if (adsPlatform != null && !TextUtils.isEmpty(adsPlatform)) {
                    if (adsPlatform.equalsIgnoreCase("Admob")) {

                        // Skipped when no Admob config is held, leaving the containers as laid
                        // out.
                        if (AdHolder.googleAd != null) {
                            // The native id comes from the held config and the ad is rendered into
                            // adPlaceholder.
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
                            // Facebook variant with the same visibility handling.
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
                            // Appnext variant through AppNextAdManager, same visibility handling.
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
                // Exceptions from ad setup are only logged, so the settings view is still
                // returned.
                Log.e("NativeAdException", "showNativeAd: " + e.toString());
                e.printStackTrace();
            }
        }


        return rootView;
    }
}
