/*
 * Thin typed wrapper over the app's default SharedPreferences. The static type of the value or
 * default picks the overload, so get(key, 0) reads an int and get(key, 0L) reads a long.
 */
package com.sky.clientcommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {
    private SharedPreferences sharedPreference;

    public Prefs(Context context) {
        sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void save(String key, int value) {
        // Each save uses its own editor with apply, which updates memory at once and writes to
        // disk in the background.
        sharedPreference.edit().putInt(key, value).apply();
    }

    public void save(String key, float value) {
        sharedPreference.edit().putFloat(key, value).apply();
    }

    public void save(String key, String value) {
        sharedPreference.edit().putString(key, value).apply();
    }

    public void save(String key, long value) {
        sharedPreference.edit().putLong(key, value).apply();
    }

    public void save(String key, boolean value) {
        sharedPreference.edit().putBoolean(key, value).apply();
    }

    public int get(String key, int defVal) {
        // Reading a key stored under a different type throws ClassCastException rather than
        // returning the default.
        return sharedPreference.getInt(key, defVal);
    }

    public float get(String key, float defVal) {
        return sharedPreference.getFloat(key, defVal);
    }

    public String get(String key, String defVal) {
        return sharedPreference.getString(key, defVal);
    }

    public long get(String key, long defVal) {
        return sharedPreference.getLong(key, defVal);
    }

    public boolean get(String key, boolean defVal) {
        return sharedPreference.getBoolean(key, defVal);
    }
}
