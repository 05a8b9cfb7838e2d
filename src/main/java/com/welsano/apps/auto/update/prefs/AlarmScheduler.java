package com.welsano.apps.auto.update.prefs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import com.welsano.apps.auto.update.receiver.AlarmReceiver;

public class AlarmScheduler {

    /** Request code of the daily alarm: the same one each time, so a new call replaces the alarm. */
    private static final int DAILY_ALARM = 100;

    /** One repeating alarm a day to AlarmReceiver, which starts AlarmService. */
    public static void scheduleDailyAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DAILY_ALARM, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // First run at the next midnight, so calling this again keeps the same time of day
        Calendar next = AppUtils.startOfToday();
        next.add(Calendar.DAY_OF_MONTH, 1);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, next.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
