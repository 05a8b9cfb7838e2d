/*
 * Appends text to one app.log file in the app's private files folder, opening and closing the file
 * on each call. init() sets the single instance that getInstance() returns.
 */
package com.welsano.apps.auto.update.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends lines to app.log in the app's files folder; init() must run before getInstance().
 */
public class FileLogger {

    private static FileLogger instance;
    private final File file;

    private FileLogger(Context context) {
        file = new File(context.getFilesDir(), "app.log");
    }

    public static void init(Context context) {
        instance = new FileLogger(context);
    }

    public static FileLogger getInstance() {
        return instance;
    }

    /**
     * Synchronized, so calls on the shared instance don't interleave their writes; no newline is
     * added, so callers supply their own.
     */
    public synchronized void log(String text) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
        } catch (IOException e) {
            // A failed write goes to logcat only; the caller is not told.
            Log.e("FileLogger", "log: " + e);
        }
    }
}
