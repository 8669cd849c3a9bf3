package ru.prinoto.stickman.editor2.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalivka.commons.utils.PrefUtils;

import ru.prinoto.stickman.StickmanApp;

/**
 * Moves in-app purchases over from the older app: its free edition answers a migrate request with
 * the broadcast "ru.prinoto.stickman.iap.answer" (String[] extra "iaps"); owners of its paid
 * edition are offered the discounted product.
 */
public class IAPUtils {

    private static final String TAG = "IAPUtils";

    public static final String FREE_PACKAGE = "ru.prinoto.stickman";
    public static final String PAID_PACKAGE = "ru.prinoto.stickman.paid";
    /** First version of the free edition that answers the migrate request. */
    public static final int MIN_FREE_VERSION = 50;
    public static final String ACTION_IAP_REQUEST = "ru.prinoto.stickman.iap.request";
    public static final String EXTRA_REPLY_PACKAGE = "reply_package";
    public static final String PREF_MIGRATED_FROM_PAID = "iap.migrated_from_paid";

    public enum STICKMAN_STATE {
        FREE, PAID, TOO_OLD, NONE
    }

    public static STICKMAN_STATE isStickmanInstalled() {
        PackageManager pm = StickmanApp.sInstance.getPackageManager();
        // Checked first, so with both editions installed the state is PAID.
        if (versionOf(pm, PAID_PACKAGE) >= 0) {
            return STICKMAN_STATE.PAID;
        }
        int free = versionOf(pm, FREE_PACKAGE);
        if (free < 0) {
            return STICKMAN_STATE.NONE;
        }
        // Free editions below version 50 cannot answer the request.
        return free < MIN_FREE_VERSION ? STICKMAN_STATE.TOO_OLD : STICKMAN_STATE.FREE;
    }

    public static void sendMigrateIAPRequest() {
        Context ctx = StickmanApp.sInstance;
        Intent i = new Intent(ACTION_IAP_REQUEST);
        // Delivery is limited to the free edition.
        i.setPackage(FREE_PACKAGE);
        // Tells the free edition which package to send the answer to.
        i.putExtra(EXTRA_REPLY_PACKAGE, ctx.getPackageName());
        ctx.sendBroadcast(i);
        Log.d(TAG, "migrate request sent");
    }

    /**
     * Notes that the user owns the paid edition, then runs onDone on the main thread. Nothing is
     * unlocked here: the discounted product still has to be bought.
     */
    public static void migrateFromPaid(Runnable onDone) {
        // The flag is written before onDone is queued.
        PrefUtils.writeBoolean(PREF_MIGRATED_FROM_PAID, true);
        // Posted, so onDone runs later even when called on the main thread.
        new Handler(Looper.getMainLooper()).post(onDone);
    }

    /** The installed version code of pkg, -1 if it is not installed. */
    private static int versionOf(PackageManager pm, String pkg) {
        try {
            PackageInfo info = pm.getPackageInfo(pkg, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 lies below every version code, so callers test for < 0.
            return -1;
        }
    }
}
