package com.welsano.apps.auto.update.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.welsano.apps.auto.update.data.DataManager;
import com.welsano.apps.auto.update.ui.MainActivity;

/**
 * Started bare at app start (nothing to do) and with service_action = service_action_check by the
 * main screen's enable switch: it then opens the usage-access settings and checks every second
 * until access is granted, then brings MainActivity back to the front.
 */
public class AppService extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable checkPermission = new Runnable() {
        @Override
        public void run() {
            if (DataManager.getInstance().hasPermission(getApplicationContext())) {
                // MainActivity is singleTask: its onNewIntent shows the tabs
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                stopSelf();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "service_action_check".equals(intent.getStringExtra("service_action"))) {
            Intent settings = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settings);
            handler.removeCallbacks(checkPermission);
            handler.postDelayed(checkPermission, 1000);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkPermission);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
