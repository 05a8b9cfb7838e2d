package com.welsano.apps.auto.update.ignore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.welsano.apps.auto.update.data.AppItem;
import com.welsano.apps.auto.update.data.IgnoreItem;
import com.welsano.apps.auto.update.prefs.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * easy access for ignore item states
 */
public class IgnoreStore {

    /**
     * Both fields are set only by init(); until it runs, getInstance() returns null and every
     * query here fails.
     */
    private static IgnoreDbHelper dbHelper;
    private static IgnoreStore instance;

    private IgnoreStore() {  }

    /**
     * read ignore item
     */
    private IgnoreItem readIgnoreItem(Cursor c) {
        IgnoreItem item = new IgnoreItem();
        item.mPackageName = c.getString(c.getColumnIndex("package_name"));
        item.mCreated = c.getLong(c.getColumnIndex("created_time"));
        return item;
    }

    /**
     * initialize the database helper and the singleton instance
     */
    public static void init(Context context) {
        dbHelper = new IgnoreDbHelper(context);
        instance = new IgnoreStore();
    }

    /**
     * @return singleton instance
     */
    public static IgnoreStore getInstance() {
        return instance;
    }

    /**
     * check if this app is in ignore list
     *
     * @param packageName package name to check
     * @return true if this app is in ignore list
     */
    private boolean isIgnored(String packageName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            String[] projection = {
                    BaseColumns._ID,
            };

            String selection = "package_name = ?";
            String[] selectionArgs = {packageName};

            c = db.query(
                    "ignore",   // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null               // The sort order
            );
            if(c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                return id > 0;
            } else {
                return false;
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * @return all the apps in ignore list
     */
    public List<IgnoreItem> getIgnoreList() {
        List<IgnoreItem> ignoreItemList = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // Define a projection that specifies which columns from the database
            // you will actually use after this query.
            String[] projection = {
                    BaseColumns._ID,
                    "package_name",
                    "created_time"
            };

            c = db.query(
                    "ignore",   // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    null,              // The columns for the WHERE clause
                    null,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    "created_time DESC"               // The sort order
            );
            while (c.moveToNext()) {
                ignoreItemList.add(readIgnoreItem(c));
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return ignoreItemList;
    }

    /**
     * add this app to ignore list
     */
    public void add(AppItem item) {
        if(!isIgnored(item.mPackageName)) {
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put("package_name", item.mPackageName);
            // Wall-clock milliseconds; getIgnoreList sorts on this value.
            values.put("created_time", System.currentTimeMillis());

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("ignore", null, values);
        }
    }

    /**
     * remove this app from ignore list
     */
    public void remove(IgnoreItem item) {
        if(isIgnored(item.mPackageName)) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Define 'where' part of query.
            String selection = "package_name = ?";
            // Specify arguments in placeholder order.
            String[] selectionArgs = { item.mPackageName };
            // Issue SQL statement.
            db.delete("ignore", selection, selectionArgs);
        }
    }

    /**
     * add this app to ignore list
     */
    public void addPackage(String packageName) {
        if (!isIgnored(packageName)) {
            AppUtils.listChanged = true;
            ContentValues values = new ContentValues();
            values.put("package_name", packageName);
            values.put("created_time", System.currentTimeMillis());


            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("ignore", null, values);
        }
    }

}
