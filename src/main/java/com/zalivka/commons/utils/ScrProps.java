package com.zalivka.commons.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen properties read from the display metrics.
 */
public class ScrProps {

    private static float sDensity = 1f;

    private static int sWidth, sHeight;

    private static Context sCtx;

    public static void initialize(Context ctx) {
        sCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        sDensity = dm.density;
        sWidth = dm.widthPixels;
        sHeight = dm.heightPixels;
    }

    /**
     * Converts density-independent pixels to screen pixels.
     */
    public static int scale(float dp) {
        return Math.round(dp * sDensity);
    }

    public static boolean isLandscape() {
        if (sCtx != null) {
            return sCtx.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
        }
        return sWidth > sHeight;
    }

    public static int minDim() {
        return Math.min(sWidth, sHeight);
    }

    public static int maxDim() {
        return Math.max(sWidth, sHeight);
    }

    /**
     * Screen pixels per scene pixel: a full-screen scene is as large as the screen in dp.
     */
    public static float getMultiplier() {
        return sDensity;
    }
}
