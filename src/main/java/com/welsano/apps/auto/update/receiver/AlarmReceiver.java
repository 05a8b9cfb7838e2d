package com.welsano.apps.auto.update.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.welsano.apps.auto.update.service.AlarmService;

/**
 * "OK" (from AlarmService's usage notification) cancels that notification; anything else is the
 * daily alarm and starts AlarmService.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("OK".equals(intent.getAction())) {
            NotificationManagerCompat.from(context).cancel(intent.getIntExtra("notification-id", 0));
        } else {
            ContextCompat.startForegroundService(context, new Intent(context, AlarmService.class));
        }
    }
}
