package ru.prinoto.stickman.share;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

/**
 * Sharing screen; only its YouTube token handling is here.
 */
public class ShareFragment {

    /** Default-preferences keys of the stored YouTube account and its OAuth token. */
    public static final String PREF_YT_ACCOUNT = "yt_account";
    public static final String PREF_YT_TOKEN = "yt_token";
    private static final String TAG = "ShareFragment";

    /**
     * Forgets the stored YouTube account and token, so the next upload asks for access again.
     */
    public static void revokeYTToken(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean had = prefs.contains(PREF_YT_TOKEN) || prefs.contains(PREF_YT_ACCOUNT);
        prefs.edit().remove(PREF_YT_TOKEN).remove(PREF_YT_ACCOUNT).apply();
        Log.d(TAG, "YouTube token revoked, had one: " + had);
        Toast.makeText(activity, had ? R.string.yt_token_revoked : R.string.yt_no_token,
                Toast.LENGTH_SHORT).show();
    }
}
