/*
 * Wraps one private SharedPreferences file named "settings" behind a single static instance that
 * init() builds from a Context and getInstance() returns. Typed getters return null, 0, 0L or
 * false for a key never written. Each put opens its own editor for one key and saves it with
 * apply().
 */
package com.welsano.apps.auto.update.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. init() must run before getInstance().
 */
public class Preferences {

    /**
     * Null until init() runs, so getInstance() before init() returns null; each further init()
     * call replaces it with a new wrapper.
     */
    private static Preferences instance;
    private final SharedPreferences preferences;

    private Preferences(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new Preferences(context);
    }

    public static Preferences getInstance() {
        return instance;
    }

    /**
     * @return the stored value, or null when the key was never written
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public int getInt(String key) {
        // An absent key reads as 0, so callers cannot tell a stored 0 from a key never written;
        // the long and boolean getters behave the same way.
        return preferences.getInt(key, 0);
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public boolean getBooleanWithDefault(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // getter called right after already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
