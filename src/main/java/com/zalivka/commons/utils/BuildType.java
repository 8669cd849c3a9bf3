/*
 * Keeps the build flavour in a static field set by init, and answers which store flavour is
 * running by exact comparison with the constants.
 */
package com.zalivka.commons.utils;

import android.util.Log;

/**
 * The build flavour, given once at start-up from the FLAVOR string resource.
 */
public class BuildType {

    private static final String TAG = "BuildType";

    public static final String GOOGLE = "google";
    public static final String KDDI = "kddi";
    public static final String AMAZON = "amazon";

    /**
     * This stays GOOGLE until init is called.
     */
    private static String sFlavor = GOOGLE;

    public static void init(String flavor) {
        // Flavours are normalised, so " KDDI " becomes "kddi" and isKDDI() is true. A null flavour
        // falls back to GOOGLE.
        sFlavor = flavor == null ? GOOGLE : flavor.trim().toLowerCase();
        Log.d(TAG, "Flavor: " + sFlavor);
    }

    public static boolean isKDDI() {
        return KDDI.equals(sFlavor);
    }

    public static boolean isAmazon() {
        return AMAZON.equals(sFlavor);
    }
}
