package com.google.drive;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.backup.Backup;

/**
 * Makes a backup archive of the scenes and custom items under a dated name and keeps it in
 * Backup.BACKUP_SAVED_DIR, which stands in for the cloud drive (a service that can't be had
 * here). Returns RESULT_OK when a backup was made.
 */
public class CreateBackupActivity extends Activity {

    private static final String TAG = "CreateBackupActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled unless every step below succeeds.
        setResult(RESULT_CANCELED);
        // Locale.US keeps the digits in the name ASCII whatever the device language is. Names
        // differ only by the second.
        String name = "backup_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
                .format(new Date()) + StickmanApp.EXT_BACKUP;
        try {
            Pair<Backup.BackupInfo, File> made = Backup.archiveBackup(name, true);
            Log.d(TAG, "Made " + made.first);
            upload(made.second);
            Backup.showBackupNotification(name);
            setResult(RESULT_OK);
        } catch (Backup.NothingToBackupException e) {
            // Any archive already started under this name in EXTERNAL_UTIL is removed.
            new File(StickmanApp.EXTERNAL_UTIL, name).delete();
            Toast.makeText(this, R.string.nothing_to_backup, Toast.LENGTH_LONG).show();
        } catch (Backup.TooFrequentException e) {
            Log.d(TAG, "Previous backup not uploaded yet"); // archiveBackup has told the user
        } catch (Exception e) {
            Log.e(TAG, "Backup failed", e);
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
        }
        // Finishes in every case, since this activity shows no UI of its own.
        finish();
    }

    /**
     * Moves the archive into the backup folder; until then it waits in EXTERNAL_UTIL.
     */
    private static void upload(File archive) throws IOException {
        File dir = new File(Backup.BACKUP_SAVED_DIR);
        dir.mkdirs();
        File dest = new File(dir, archive.getName());
        if (!archive.renameTo(dest)) {
            throw new IOException("Cannot move " + archive + " to " + dest);
        }
    }
}
