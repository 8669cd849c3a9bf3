/*
 * Loads typefaces from assets/fonts/<name>.ttf and keeps them in a synchronized cache keyed by
 * name. The int overload maps 0, 1 and 2 through TYPEFACES to a name. getAvailableFonts lists the
 * font names present in that folder.
 */
package com.zalivka.commons.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's fonts, kept in assets/fonts as <name>.ttf.
 */
public class Fonts {

    public static final String DIR = "fonts";
    private static final String EXT = ".ttf";
    private static final String TAG = "Fonts";

    /** Names of the typefaces the code asks for by number: 0 regular, 1 light, 2 medium. */
    static final String[] TYPEFACES = {"Regular", "Light", "Medium"};

    /**
     * Failures are cached as Typeface.DEFAULT, so a missing font isn't looked up again.
     */
    private static final Map<String, Typeface> sCache = new HashMap<String, Typeface>();

    public static Typeface getTypeface(int which) {
        // An out-of-range index returns DEFAULT without touching the cache. For example,
        // getTypeface(1) loads "fonts/Light.ttf".
        if (which < 0 || which >= TYPEFACES.length) {
            return Typeface.DEFAULT;
        }
        return getTypeface(TYPEFACES[which]);
    }

    /** The typeface of assets/fonts/<name>.ttf, or the default one when it can't be loaded. */
    public static synchronized Typeface getTypeface(String name) {
        // The method is synchronized because the HashMap isn't thread-safe.
        Typeface tf = sCache.get(name);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(assets(), DIR + "/" + name + EXT);
            } catch (RuntimeException e) {
                Log.w(TAG, "no font " + name, e);
                tf = Typeface.DEFAULT;
            }
            sCache.put(name, tf);
        }
        return tf;
    }

    /** Names of the fonts in assets/fonts, sorted. */
    public static Collection<String> getAvailableFonts() {
        List<String> res = new ArrayList<String>();
        try {
            String[] files = assets().list(DIR);
            if (files != null) {
                for (String f : files) {
                    // The match is case-sensitive, so a file named "X.TTF" is not listed.
                    // "Regular.ttf" is listed as "Regular".
                    if (f.endsWith(EXT)) {
                        res.add(f.substring(0, f.length() - EXT.length()));
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "can't list fonts", e);
        }
        // An error while listing gives an empty list rather than an exception.
        Collections.sort(res);
        return res;
    }

    private static AssetManager assets() {
        return StaticContextHolder.mCtx.getAssets();
    }
}
