package ru.prinoto.stickman.utils;

import android.content.Intent;

import com.zalivka.commons.utils.PrefUtils;

import checkout.app.PurchaseActivity3;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.billing3.PurchaseActivity2;
import ru.prinoto.stickman.editor2.skeleton.EditorLandingActivity;

/**
 * Intents for the app's own screens.
 */
public class IntentConnections {

    /** Debug setting (SettingsFragment) that brings back the old purchase screen. */
    public static final String PREF_OLD_PURCHASE_SCREEN = "stickman.debug.purchase_screen";

    public static final String EXTRA_ITEM = "item";

    public static Intent purchase() {
        // The setting is read on every call, so switching it takes effect on the next purchase
        // screen.
        boolean old = PrefUtils.getBoolean(PREF_OLD_PURCHASE_SCREEN, false);
        return new Intent(StickmanApp.sInstance, old ? PurchaseActivity2.class : PurchaseActivity3.class);
    }

    /** The item editor, on the given custom item or on a new one when null. */
    public static Intent itemsEditor(String item) {
        // The context only supplies the package for this explicit component; the caller starts the
        // activity itself.
        Intent i = new Intent(StickmanApp.sInstance, EditorLandingActivity.class);
        if (item != null) {
            // With no extra, the receiving screen sees a null EXTRA_ITEM and opens a new item.
            i.putExtra(EXTRA_ITEM, item);
        }
        return i;
    }

    // BACKUP: the archives are kept in a local backup folder.

    /** Makes a backup archive; RESULT_OK when one was made. */
    public static Intent createBackup() {
        // RESULT_OK is only delivered when the caller starts this with startActivityForResult.
        return new Intent(StickmanApp.sInstance, com.google.drive.CreateBackupActivity.class);
    }

    /** Lists the backup archives and restores the chosen one. */
    public static Intent restoreBackup() {
        return new Intent(StickmanApp.sInstance, com.google.drive.RestoreBackupActivity.class);
    }
}
