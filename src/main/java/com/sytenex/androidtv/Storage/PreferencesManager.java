/*
 * Wraps one private SharedPreferences file behind static methods, so code can read and write
 * settings without holding a Context. init must run first: until then every getter returns the
 * caller's default, contains returns false, getPrefs returns null, and every setter or remove does
 * nothing and raises no error. Writes go through apply, so later reads see the new value at once
 * while the disk write happens in the background.
 */
package com.sytenex.androidtv.Storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    /**
     * Shared by all methods; it stays null until init runs, and every method checks it before use.
     */
    protected static SharedPreferences prefs;

    public static final String PRIVATE_PREFS_NAME = "RTVE_Play_TV_Prefs";

    public static void init(Context context) {

        // Only the first call opens the file, and later calls with any context keep the existing
        // instance.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns null if init has not run yet.
     */
    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        if (prefs != null) {
            return prefs.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public static void setBoolean(String key, boolean value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public static long getLong(String key, long defaultValue) {
        if (prefs != null) {
            return prefs.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    public static void setLong(String key, long value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    public static int getInt(String key, int defaultValue) {
        if (prefs != null) {
            return prefs.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    public static void setInt(String key, int value) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public static String getString(String key, String defaultValue) {
        if (prefs != null) {
            return prefs.getString(key, defaultValue);
        }
        return defaultValue;
    }

    public static void setString(String key, String value) {
        if (prefs != null) {
            // Chains the same apply-based write the other setters use, as a single expression.
            prefs.edit().putString(key, value).apply();
        }
    }

    public static boolean contains(String key) {
        return prefs != null && prefs.contains(key);
    }

    public static void remove(String key) {
        if (prefs != null) {
            prefs.edit().remove(key).apply();
        }
    }
}
