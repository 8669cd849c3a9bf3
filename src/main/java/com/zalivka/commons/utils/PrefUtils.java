/*
 * Reads and writes the default shared preferences of StaticContextHolder.mCtx, which must be set
 * before any call. Each write is committed synchronously.
 */
package com.zalivka.commons.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Helpers over the default shared preferences of the application context.
 */
public class PrefUtils {

    private static final String TAG = "PrefUtils";

    public static final String FIRST_VERSION = "first_installed_version";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
    }

    /**
     * Remembers the version code of the first run, once.
     */
    public static void recordFirstInstalledVersion() {
        SharedPreferences p = prefs();
        // Checking for the key means later upgrades never overwrite the first value.
        if (p.contains(FIRST_VERSION)) {
            return;
        }
        // The version code is 0 when package info can't be read, and that 0 is then kept for good.
        int code = EnvUtils.getVersionCode();
        // commit writes to disk synchronously and blocks the calling thread until it is done.
        p.edit().putInt(FIRST_VERSION, code).commit();
        Log.d(TAG, "First installed version " + code);
    }

    public static void writeString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void writeBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }
}
