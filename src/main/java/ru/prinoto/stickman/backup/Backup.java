/*
 * Packs the user's saved scenes and custom items into one zip archive for upload, and unpacks such
 * an archive back into the scene and item directories. archiveBackup counts what it writes in a
 * BackupInfo, and throws one of the two nested exceptions when an archive of that name is still
 * pending or nothing was added. restoreLocalBackup runs restoreFromBackup off the main thread,
 * then reloads the custom pack, broadcasts the change, and either offers unlocking or opens the
 * editor with the restored item names. The other helpers manage a fixed temp file path, a
 * notification that opens the restore screen, and a hint dialog.
 */
package ru.prinoto.stickman.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.google.drive.RestoreBackupActivity;
import com.inap.animation.a3danimation.R;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.SavedChooserFragment;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.skeleton.EditorLandingActivity;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.IntentConnections;

public class Backup {

    public static final String TAG = "stickman.backup";

    public static final String BACKUP_SAVED_DIR = StickmanApp.APP_DIR + "/BACKUP";

    /**
     * Creates backup-archive for a cloud and returns it as a file.
     * @param name file name
     * @param cancelIfExists cancel if there already is such a file
     */
    public static Pair<BackupInfo, File> archiveBackup(final String name,
                                                       final boolean cancelIfExists) throws Exception {
        File saveArch = new File(StickmanApp.EXTERNAL_UTIL, name);
        // A leftover archive with this name means the previous one has not been uploaded yet, so
        // with cancelIfExists the user gets a toast and the call fails with TooFrequentException.
        if (cancelIfExists && saveArch.exists()) {
            String text = name + " is still waiting to be uploaded";
            Toast.makeText(StickmanApp.sInstance, text, Toast.LENGTH_SHORT).show();
            Log.d(TAG, text);
            throw new TooFrequentException();
        }

        // Without cancelIfExists, any old archive is discarded here, so the zip is always written
        // into a fresh empty file.
        saveArch.delete();
        saveArch.createNewFile();

        BackupInfo info = new BackupInfo();
        info.name = name;

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(saveArch));
        File scenesDir = new File(StickmanApp.SAVED_DIR);
        File[] scenes = scenesDir.listFiles();
        if (scenes != null) {
            for (File file : scenes) {
                // Files starting with "demo_" or "~" are neither archived nor counted in
                // info.scenes.
                if (file.getName().startsWith("demo_") || file.getName().startsWith("~"))
                    continue;

                // Entries are stored flat under the bare file name, so restore can only tell
                // scenes from items by their extension.
                ZipEntry entry = new ZipEntry(file.getName());
                zos.putNextEntry(entry);
                FileInputStream in = new FileInputStream(file);
                IOUtils.copyLarge(in, zos);
                in.close();
                zos.closeEntry();
                Log.d(TAG, "Adding scene " + file.getName());
                info.scenes++;
            }
        }

        // Unlike scenes, every file in the custom items directory is archived without filtering.
        File itemsDir = new File(StickmanApp.CUSTOM_ITEMS_DIR);
        File[] items = itemsDir.listFiles();
        if (items != null) {
            for (File file : items){
                ZipEntry entry = new ZipEntry(file.getName());
                zos.putNextEntry(entry);
                FileInputStream in = new FileInputStream(file);
                IOUtils.copyLarge(in, zos);
                in.close();
                zos.closeEntry();
                Log.d(TAG, "Adding item " + file.getName());
                info.items++;
            }
        }
        // The stream is closed before the emptiness check, so when NothingToBackupException is
        // thrown an empty archive file still remains at saveArch.
        IOUtils.closeQuietly(zos);

        // bgs is never incremented in this method, so the archive counts as empty exactly when no
        // scene and no item was added.
        if (info.isEmpty())
            throw new NothingToBackupException();

        return new Pair<>(info, saveArch);
    }

    /**
     * Returns the names of restored custom item files, or null if any exception occurs. Restored
     * scenes are not listed, so an empty list can still mean scenes were restored. Entries ending
     * in neither ".ats" nor ".ati" are ignored.
     */
    public static ArrayList<String> restoreFromBackup(File backup) {
        ArrayList<String> restoredItems = new ArrayList<>();
        ZipFile zip = null;
        try {
            zip = new ZipFile(backup);

            Enumeration<? extends ZipEntry> entries = zip.entries();
            File copy = null;
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();

                if (e.getName().endsWith(".ats")) {
                    copy = new File(StickmanApp.SAVED_DIR, e.getName());
                    // An entry named, for example, "../x.ats" resolves outside SAVED_DIR and is
                    // skipped rather than written there.
                    if (!isInsideDir(new File(StickmanApp.SAVED_DIR), copy)) {
                        continue;
                    }
                    // Existing local files are never overwritten, so a scene with the same name on
                    // the device keeps its local content.
                    if (copy.exists()) {
                        continue;
                    }
                    // ZipUtils.unpack is given the archive path and entry name, so it opens the
                    // archive again for each extracted entry.
                    ZipUtils.unpack(backup.getAbsolutePath(), e.getName(), StickmanApp.SAVED_DIR);
                }else if (e.getName().endsWith(".ati")) {
                    copy = new File(StickmanApp.CUSTOM_ITEMS_DIR, e.getName());
                    if (!isInsideDir(new File(StickmanApp.CUSTOM_ITEMS_DIR), copy)) {
                        continue;
                    }
                    if (copy.exists()) {
                        continue;
                    }
                    File item = ZipUtils.unpack(backup.getAbsolutePath(), e.getName(), StickmanApp.CUSTOM_ITEMS_DIR);
                    restoredItems.add(item.getName());
                }
            }
        } catch (Exception ex) {
            // Files already unpacked before the failure stay on disk, but the caller receives null
            // and reports an error.
            ex.printStackTrace();
            restoredItems = null;
        } finally {
            IOUtils.closeQuietly(zip);
        }
        return restoredItems;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * trailing separator stops a sibling such as "/app/savedX/a.ats" from matching base
     * "/app/saved/".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }


    public static void cloudBackup(final Activity ctx) {
    }


    public static void showBackupNotification(String name) {
        Context ctx = StickmanApp.sInstance;
        NotificationManager notificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(ctx, RestoreBackupActivity.class);
        intent.putExtra(RestoreBackupActivity.EXTRA_HIGHLIGHT, name);
        // A random request code keeps each PendingIntent distinct, so a later notification does
        // not reuse an earlier one carrying the old EXTRA_HIGHLIGHT value.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx,
                new Random().nextInt(), intent, 0);

        NotificationCompat.Builder build = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.drawer_backup)
                .setContentTitle(ctx.getString(R.string.new_backup_title))
                .setContentText(ctx.getString(R.string.new_backup_body))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" +
                        ctx.getPackageName() + "/" + R.raw.swiping))
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.home_float_back));


        // A random notification id means a new backup notification is added alongside earlier ones
        // instead of replacing them.
        notificationManager.notify(new Random().nextInt(), build.build());
    }

    /**
     * Always the same path. An existing file is returned with its old content, so a caller writing
     * to it must overwrite it. deleteTempFile removes this same path.
     */
    public static File getTempFile() throws IOException {
        File target = new File(StickmanApp.EXTERNAL_UTIL, "temp.backup");

        if (target.exists()) {
            return target;
        }

        target.createNewFile();

        return target;
    }

    public static void deleteTempFile() {
        File target = new File(StickmanApp.EXTERNAL_UTIL, "temp.backup");
        target.delete();
    }

    /**
     * Checks for BACKUP.zip in the app directory.
     */
    @Deprecated
    public static boolean checkBackupArchive() {
        // Only checks whether the file exists, and does not check its content.
        File saveArch = new File(StickmanApp.APP_DIR, "BACKUP.zip");
        if (saveArch.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The listener may be null. When set, it runs before the dialog is dismissed on OK.
     */
    public static void showBackupHint(final Activity ctx, final DialogInterface.OnClickListener listener) {
            AlertDialog.Builder b = new AlertDialog.Builder(ctx);
            b.setTitle(R.string.backup_hint_title);
            b.setMessage(R.string.backup_hint_msg);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (listener != null)
                        listener.onClick(dialogInterface, i);
                    dialogInterface.dismiss();
                }
            });
            Dialog dialog = b.create();
            dialog.show();

    }

    @Deprecated
    public static void restoreLocalBackup(final Activity activity, final File file) {
        // doInBackground does the file work off the UI thread, and onPostExecute runs on the UI
        // thread, where toasts, dialogs and activity starts are allowed.
        new AsyncTask<Void, Void, ArrayList<String>>() {

            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                return restoreFromBackup(file);
            }

            @Override
            protected void onPostExecute(ArrayList<String> restoredItems) {
                // null comes from restoreFromBackup catching an exception.
                if (restoredItems == null) {
                    Toast.makeText(activity, com.zalivka.newvp.R.string.error, Toast.LENGTH_LONG).show();
                    return;
                }

                Toast.makeText(activity, R.string.restored, Toast.LENGTH_LONG).show();
                // The custom pack is reloaded so restored items become available, and ACTION_SAVED
                // is sent as an in-app local broadcast so receivers can refresh the saved scenes.
                Manifest.getInstance().updateCustomPack();
                Intent savedIntent = new Intent(SavedChooserFragment.ACTION_SAVED);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(savedIntent);

                // When only scenes were restored, the toast and broadcast are the whole result.
                if (restoredItems.isEmpty())
                    return;

                // custom items need the full version to be edited
                if (!DbUtils.isUnlocked(activity, "")) {
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle(R.string.restored_items_title);
                    b.setMessage(R.string.restored_items_locked);
                    b.setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            activity.startActivity(IntentConnections.purchase());
                            dialogInterface.dismiss();
                        }
                    });
                    b.create().show();
                } else {
                    // Opens the editor landing screen with ACTION_RESTORED and the list of
                    // restored item file names.
                    Intent i = new Intent(activity, EditorLandingActivity.class);
                    i.setAction(EditorLandingActivity.ACTION_RESTORED);
                    i.putStringArrayListExtra(EditorLandingActivity.EXTRA_RESTORED, restoredItems);
                    activity.startActivity(i);
                }
            }
        }.execute();
    }

    /**
     * Counts filled in by archiveBackup and the archive name. toString serializes all fields to
     * JSON through the app's Gson instance.
     */
    public static class BackupInfo {
        public int scenes;
        public int items;
        public int bgs;
        public String name;

        @Override
        public String toString() {
            return StickmanApp.sGson.toJson(this);
        }

        /**
         * True when all three counters are zero. The name is not considered.
         */
        public boolean isEmpty() {
            return scenes == 0 && items == 0 && bgs == 0;
        }
    }


    /**
     * Thrown by archiveBackup when no scene or item was written.
     */
    public static class NothingToBackupException extends Exception {}
    /**
     * Thrown by archiveBackup when an archive of the same name is still waiting to be uploaded.
     */
    public static class TooFrequentException extends Exception {}

}
