package com.zalivka.commons.utils;

import android.util.Log;

/**
 * Analytics is a remote service that can't be had here: events and screen views are logged
 * instead of being sent.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * Set by initTracker. Events before it are still logged, marked "(no tracker)".
     */
    private static boolean sReady;

    public static void initTracker() {
        sReady = true;
        Log.i(TAG, "Tracker placeholder ready (events are only logged)");
    }

    public static void event(String category, String action, String label) {
        Log.i(TAG, (sReady ? "" : "(no tracker) ") + "event " + category + "/" + action + "/" + label);
    }

    public static void screenView(String screen) {
        Log.i(TAG, (sReady ? "" : "(no tracker) ") + "screen " + screen);
    }
}
