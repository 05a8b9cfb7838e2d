/*
 * Lets the user toggle two saved flags, hide_system_apps and hide_uninstall_apps, both defaulting
 * to true. It also opens the ignore and about screens and the share action. A flag is written, and
 * result code 1 set, only when the new state differs from the stored one; that result is how the
 * caller knows to reload. Tapping a row forwards to its switch's performClick, so the whole row
 * toggles the switch.
 */
package com.welsano.apps.auto.update.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.prefs.AppUtils;
import com.welsano.apps.auto.update.prefs.Preferences;

public class SettingsActivity extends AppCompatActivity {

    Switch systemAppsSwitch;
    Switch uninstallAppsSwitch;

    /**
     * Runs after the listeners are attached, so setChecked fires them. Because the values come
     * from storage, the equality check stops those calls from writing or setting a result.
     */
    private void loadSwitchStates(){
        systemAppsSwitch.setChecked(Preferences.getInstance().getBooleanWithDefault ("hide_system_apps", true));
        uninstallAppsSwitch.setChecked(Preferences.getInstance().getBooleanWithDefault("hide_uninstall_apps", true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings);
        }

        systemAppsSwitch = findViewById(R.id.switch_system_apps);
        systemAppsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Compares with the stored value so that only a real change is saved and reported.
                if(Preferences.getInstance().getBooleanWithDefault("hide_system_apps", true) != isChecked) {
                    Preferences.getInstance().putBoolean("hide_system_apps", isChecked);
                    // The result stays 1 even if the user later switches back to the original
                    // state, since that second change also calls setResult(1).
                    setResult(1);
                }
            }
        });
        findViewById(R.id.group_system).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the switch, which fires the listener above just like a
                // direct tap.
                systemAppsSwitch.performClick();
            }
        });

        uninstallAppsSwitch = findViewById(R.id.switch_uninstall_appps);
        uninstallAppsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Uses the same stored-value comparison as the system switch, with the same
                // default of true.
                if(Preferences.getInstance().getBooleanWithDefault("hide_uninstall_apps", true) != isChecked) {
                    Preferences.getInstance().putBoolean("hide_uninstall_apps", isChecked);
                    setResult(1);
                }
            }
        });
        findViewById(R.id.group_uninstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uninstallAppsSwitch.performClick();
            }
        });

        // The ignore, about and share rows only navigate or share; none of them sets a result.
        findViewById(R.id.group_ignore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, IgnoreActivity.class));
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        findViewById(R.id.group_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        findViewById(R.id.group_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.shareApp(SettingsActivity.this);
            }
        });

        // Loaded last, after every listener is in place.
        loadSwitchStates();
    }
}
