/*
 * Finds the user's country code and decides from it whether the community pack is hidden.
 * determine looks at the SIM, then the network, then the default locale, and caches the first
 * non-empty answer lower-cased in sCountry. getCountryAsync runs determine on a new thread and
 * posts the result to the main looper. hideCommunityPack calls determine on the caller's own
 * thread.
 */
package com.zalivka.commons.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * The user's country, from the SIM or network, else from the locale; some content is hidden in
 * some countries.
 */
public class CountryPolicy {

    private static final String TAG = "CountryPolicy";

    /** Countries where the community pack is not shown. */
    private static final String[] NO_COMMUNITY = {"cn", "kr"};

    /**
     * This is set only when a non-empty code was found, so a failed lookup is tried again on the
     * next call.
     */
    private static String sCountry;

    public interface ICountry {
        void onCountryDetermined(String country);

        void onCountryFailed();
    }

    /**
     * Determines the country off the main thread and answers on the main thread.
     */
    public static void getCountryAsync(final ICountry listener) {
        // The Handler is bound to the main looper rather than the caller's thread, so listener
        // callbacks always run on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String country = determine();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty result is reported through onCountryFailed, never as an
                        // empty country.
                        if (TextUtils.isEmpty(country)) {
                            listener.onCountryFailed();
                        } else {
                            listener.onCountryDetermined(country);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * The method is synchronized, so concurrent callers wait here and the lookup fills the cache
     * once.
     */
    private static synchronized String determine() {
        if (sCountry != null) {
            return sCountry;
        }
        String c = null;
        Context ctx = StaticContextHolder.mCtx;
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                c = tm.getSimCountryIso();
                if (TextUtils.isEmpty(c)) {
                    c = tm.getNetworkCountryIso();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "No telephony country", e);
        }
        if (TextUtils.isEmpty(c)) {
            c = Locale.getDefault().getCountry();
        }
        if (!TextUtils.isEmpty(c)) {
            // The code is lower-cased with Locale.US, so "CN" becomes "cn" and matches
            // NO_COMMUNITY.
            sCountry = c.toLowerCase(Locale.US);
        }
        return sCountry;
    }

    /**
     * An unknown country returns false, so the pack is shown. The first call may query telephony
     * on the calling thread.
     */
    public static boolean hideCommunityPack() {
        String c = determine();
        if (c == null) {
            return false;
        }
        for (String no : NO_COMMUNITY) {
            if (no.equals(c)) {
                return true;
            }
        }
        return false;
    }
}
