/*
 * Keeps string values in the private drv_secure SharedPreferences file, apart from PrefCache, and
 * every write commits synchronously and returns whether it succeeded. Byte arrays are
 * Base64-encoded without line breaks on the way in and decoded again by openStream. The typed
 * getters parse the stored string.
 */
package com.pririvia.io.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Values kept apart from the plain preferences, in a private store of their own that clear()
 * empties. Byte values are kept Base64-encoded.
 */
public class SecureStore {
    private static final String NAME = "drv_secure";
    private final SharedPreferences prefs;

    public SecureStore(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void clear(Context context) {
        // Static so the store can be emptied without an instance; the commit finishes before this
        // returns.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public boolean putString(String key, String value, boolean useFallback) {
        return prefs.edit().putString(key, value).commit();
    }

    public boolean put(String key, String value) {
        return putString(key, value, false);
    }

    public boolean putBytes(String key, byte[] value, boolean useFallback) {
        return putString(key, Base64.encodeToString(value, Base64.NO_WRAP), useFallback);
    }

    public boolean putArray(String[] values, String separator) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String value : values) {
            // Each entry is split at the first separator: with "=" as separator, id=42 stores key
            // id with value 42, while =x or an entry without the separator is skipped. All pairs
            // go out in one commit.
            int at = value.indexOf(separator);
            if (at > 0) {
                editor.putString(value.substring(0, at), value.substring(at + separator.length()));
            }
        }
        return editor.commit();
    }

    public String get(String key) {
        return prefs.getString(key, null);
    }

    public String getString(String key, boolean useFallback) {
        return get(key);
    }

    public String[] getStrings(String[] keys) {
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = get(keys[i]);
        }
        return values;
    }

    public long getLong(String key) {
        String value = get(key);
        try {
            // Absent, empty and non-numeric values all read as 0.
            return TextUtils.isEmpty(value) ? 0L : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        // Only an absent key yields the default; any stored string other than true, ignoring case,
        // reads as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public InputStream openStream(String key, boolean useFallback) {
        String value = get(key);
        return value == null ? null : new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP));
    }
}
