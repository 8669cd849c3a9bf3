package com.zalivka.commons.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Vibrator;
import android.util.Log;

/**
 * Facts about the installed app and the device.
 */
public class EnvUtils {

    private static final String TAG = "EnvUtils";

    /**
     * Null only when the package manager does not know this app.
     */
    private static PackageInfo packageInfo() {
        Context ctx = StaticContextHolder.mCtx;
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Own package not found", e);
            return null;
        }
    }

    public static String getVersionName() {
        PackageInfo pi = packageInfo();
        // Empty string rather than null, so it can be joined into text.
        return pi == null || pi.versionName == null ? "" : pi.versionName;
    }

    public static int getVersionCode() {
        PackageInfo pi = packageInfo();
        // 0 when the version can't be read.
        return pi == null ? 0 : pi.versionCode;
    }

    public static boolean hasVibrator() {
        Vibrator v = (Vibrator) StaticContextHolder.mCtx.getSystemService(Context.VIBRATOR_SERVICE);
        return v != null && v.hasVibrator();
    }

    /**
     * A device whose smallest width is at least 600dp.
     */
    public static boolean isTablet() {
        return StaticContextHolder.mCtx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Asks the media scanner to index the file so that gallery apps see it.
     */
    public static void mediascan(String path) {
        MediaScannerConnection.scanFile(StaticContextHolder.mCtx, new String[]{path}, null, null);
    }

    /**
     * Starts the activity if some app can handle the intent; returns whether it was started.
     */
    public static boolean safeStartActivity(Context ctx, Intent intent) {
        // Checked first, so nothing is started when no app handles the intent.
        if (intent.resolveActivity(ctx.getPackageManager()) == null) {
            Log.w(TAG, "No activity for " + intent);
            return false;
        }
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Activity not found", e);
            return false;
        }
    }
}
