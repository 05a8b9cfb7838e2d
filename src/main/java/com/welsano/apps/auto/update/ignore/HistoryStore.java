/*
 * Maps a HistoryItem's fields onto the history table's columns and inserts one row per call. It
 * goes through a single IgnoreDbHelper opened on the context that init() was given. Until init()
 * runs, getInstance() returns null.
 */
package com.welsano.apps.auto.update.ignore;

import android.content.ContentValues;
import android.content.Context;

import com.welsano.apps.auto.update.data.HistoryItem;

/**
 * Writes the usage history rows; init() must run before getInstance().
 */
public class HistoryStore {

    private static HistoryStore instance;
    private final IgnoreDbHelper dbHelper;

    private HistoryStore(Context context) {
        dbHelper = new IgnoreDbHelper(context);
    }

    public static void init(Context context) {
        instance = new HistoryStore(context);
    }

    public static HistoryStore getInstance() {
        return instance;
    }

    public void insertHistory(HistoryItem item) {
        ContentValues values = new ContentValues();
        // These keys must match the column names of the history table created in
        // IgnoreDbHelper.onCreate.
        values.put("name", item.mName);
        values.put("package_name", item.mPackageName);
        values.put("mobile_traffic", item.mMobileTraffic);
        values.put("is_system", item.mIsSystem);
        values.put("duration", item.mDuration);
        values.put("time_stamp", item.mTimeStamp);
        values.put("date", item.mDate);
        // A writable database is requested on each call; insert's row id is not passed back to the
        // caller.
        dbHelper.getWritableDatabase().insert("history", null, values);
    }
}
