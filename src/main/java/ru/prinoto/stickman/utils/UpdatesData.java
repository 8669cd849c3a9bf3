package ru.prinoto.stickman.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.StaticContextHolder;

/**
 * Remembers which app version ran last, the one before it and when the update was seen.
 */
public class UpdatesData {

    private static final String TAG = "UpdatesData";

    public static final String KEY_CURRENT = "updates_current_version";

    public static final String KEY_PREVIOUS = "updates_previous_version";

    public static final String KEY_TIME = "updates_time";

    /**
     * Called on every start; writes only when the version differs from the last start.
     */
    public static void recordUpdate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
        int current = EnvUtils.getVersionCode();
        // 0 when nothing is stored yet, so the first start records 0 as the previous version.
        int last = prefs.getInt(KEY_CURRENT, 0);
        // Any difference triggers a write, a downgrade included.
        if (last == current) {
            return;
        }
        prefs.edit()
                .putInt(KEY_PREVIOUS, last)
                .putInt(KEY_CURRENT, current)
                .putLong(KEY_TIME, System.currentTimeMillis())
                .commit();
        Log.i(TAG, "Version " + last + " -> " + current);
    }
}
