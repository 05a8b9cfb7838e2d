/*
 * Shows an alert with the time spent, read from the spentHr long extra and formatted by AppUtils,
 * next to the saved phone_usage_hour limit in hours. A 10-second countdown updates the dismiss
 * text every second, and tapping that text finishes the activity. The countdown ending does
 * nothing by itself.
 */
package com.welsano.apps.auto.update.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.ads2.AdMarker;
import com.welsano.apps.auto.update.prefs.AppUtils;
import com.welsano.apps.auto.update.prefs.Preferences;

public class OveruseAlertActivity extends AppCompatActivity {

    TextView timeSpentView;
    TextView timeSetView;
    TextView timerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overuse_alert);

        timeSpentView = findViewById(R.id.timeSpent);
        timeSetView = findViewById(R.id.timeSet);
        timerView = findViewById(R.id.txtTimer);



        // Shows 10 only until the first tick replaces it.
        timerView.setText("Click Here or Dismiss in "+10);
        timerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Defaults to 0 when the extra is absent, so the spent time is formatted from zero.
        long time = getIntent().getLongExtra("spentHr",0L);

        int hourSet = Preferences.getInstance().getInt("phone_usage_hour");

        timeSetView.setText(hourSet+"Hrs");
        timeSpentView.setText(AppUtils.formatDuration(time));

        // Runs for 10000 ms with 1000 ms ticks. Integer division floors the remaining time, so
        // 4500 ms left shows 4.
        new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {
                timerView.setText("Click Here or Dismiss in "+ millisUntilFinished / 1000);

            }

            public void onFinish() {
            }

        }.start();


        if(AppUtils.isWifiOrMobileConnected(getApplicationContext())) {
            FrameLayout adPlaceHolder = findViewById(R.id.fl_adplaceholder);

            AdMarker adMarker = new AdMarker() {
            };
        }
    }

}
