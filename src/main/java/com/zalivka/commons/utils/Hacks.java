/*
 * Reports whether any package from two fixed name lists is installed, by asking the PackageManager
 * for each name in turn.
 */
package com.zalivka.commons.utils;

import android.content.pm.PackageManager;

/**
 * Looks for installed tools that fake in-app purchases.
 */
public class Hacks {

    private static final String[] FREEDOM = { "cc.madkite.freedom", "cc.cz.madkite.freedom" };
    private static final String[] LUCKY_PATCHER = { "com.chelpus.lackypatch",
            "com.dimonvideo.luckypatcher", "com.android.vending.billing.InAppBillingService.LUCK" };

    public static boolean checkFreedom() {
        return anyInstalled(FREEDOM);
    }

    public static boolean checkLP() {
        return anyInstalled(LUCKY_PATCHER);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package. The first package found
     * returns true, and only when none is found does the method return false.
     */
    private static boolean anyInstalled(String[] packages) {
        PackageManager pm = StaticContextHolder.mCtx.getPackageManager();
        for (String pkg : packages) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
