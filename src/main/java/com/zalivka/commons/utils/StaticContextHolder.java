package com.zalivka.commons.utils;

import android.content.Context;

/**
 * Holds the application context for the static helpers of this package; set by the application
 * when it starts.
 */
public class StaticContextHolder {

    public static Context mCtx;
}
