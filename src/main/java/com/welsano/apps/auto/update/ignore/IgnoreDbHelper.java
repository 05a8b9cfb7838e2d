/*
 * Opens apps.db at schema version 1 and creates both the ignore and history tables when the file
 * is first created.
 */
package com.welsano.apps.auto.update.ignore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the ignore list (IgnoreStore) and the usage history (HistoryStore).
 */
public class IgnoreDbHelper extends SQLiteOpenHelper {

    public IgnoreDbHelper(Context context) {
        // A null factory gives the default cursors; onUpgrade runs only once this version number
        // is raised.
        super(context, "apps.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // package_name has no unique constraint, so the same package can be stored more than once.
        db.execSQL("CREATE TABLE ignore (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT, created_time INTEGER)");
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, package_name TEXT, "
                + "mobile_traffic INTEGER, is_system INTEGER, duration INTEGER, time_stamp INTEGER, date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
