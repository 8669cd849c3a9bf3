package ru.prinoto.stickman.utils;

import android.content.Context;
import android.util.Log;

import ru.prinoto.stickman.bullying.PurchaseDatabase;

/**
 * Unlock state kept in the PurchaseDatabase. The product "all" unlocks everything.
 */
public class DbUtils {

    private static final String TAG = "DbUtils";

    public static final String ALL = "all";

    public static final String ALL_DISCOUNTED = "all_discounted";

    /**
     * Records the product as unlocked; the discounted full version is stored as "all".
     */
    public static void unlock(Context ctx, String sku) {
        // The discounted full version is stored under ALL, so the single ALL check in isUnlocked
        // covers both.
        String id = ALL_DISCOUNTED.equals(sku) ? ALL : sku;
        PurchaseDatabase db = new PurchaseDatabase(ctx);
        try {
            db.insertPurchase(id);
        } finally {
            // The database is closed even when the insert throws; the log line is written only
            // after a successful insert.
            db.close();
        }
        Log.i(TAG, "Unlocked " + id);
    }

    /**
     * True when "all" was bought, or what itself (a pack or product id) was.
     */
    public static boolean isUnlocked(Context ctx, String what) {
        PurchaseDatabase db = new PurchaseDatabase(ctx);
        try {
            // ALL is checked first, so everything counts as unlocked once it is bought. A null or
            // empty what is locked otherwise.
            if (db.isPurchased(ALL)) {
                return true;
            }
            return what != null && what.length() > 0 && db.isPurchased(what);
        } finally {
            db.close();
        }
    }
}
