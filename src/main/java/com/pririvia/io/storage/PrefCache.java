/*
 * Thin wrapper over the private drv_prefs SharedPreferences file. Reads return the stored value or
 * the caller's default, put and remove write asynchronously with apply, and commitString writes
 * synchronously.
 */
package com.pririvia.io.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's plain key/value preferences. put* writes in the background, commit* at once.
 */
public class PrefCache {
    private final SharedPreferences prefs;

    public PrefCache(Context context) {
        prefs = context.getSharedPreferences("drv_prefs", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        // Returns null when the key is absent.
        return prefs.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply returns at once and writes in the background, while the new value is readable from
        // this process immediately.
        prefs.edit().putString(key, value).apply();
    }

    public void commitString(String key, String value) {
        // commit blocks until the write is done and reports whether it succeeded, but that result
        // is not passed on here.
        prefs.edit().putString(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Writes everything put so far to disk before it returns.
     */
    public boolean commit() {
        return prefs.edit().commit();
    }
}
