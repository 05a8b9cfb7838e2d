/*
 * Fills the about screen's version line with the R.string.version format, passing the version name
 * that AppUtils.getAppVersionName returns for this app's own package.
 */
package com.welsano.apps.auto.update.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.prefs.AppUtils;

/**
 * The app's name and installed version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionView = findViewById(R.id.version);
        versionView.setText(getString(R.string.version, AppUtils.getAppVersionName(this, getPackageName())));
    }
}
