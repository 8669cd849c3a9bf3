/*
 * Exercises backup creation and restore through the Drive activities and the static Backup
 * methods, using real files in the app's saved-scene, custom-item and external folders. setUp
 * empties the two external folders that keep their files between tests, so each test starts with
 * no old archives or pending markers. Archives are built with SavedScenesTest.zip from pairs of
 * entry name and text. The restore test runs AsyncTask work on the calling thread so that a list
 * click and one looper idle finish the whole restore before the files are checked.
 */
package ru.prinoto.stickman.backup;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.google.drive.CreateBackupActivity;
import com.google.drive.RestoreBackupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.prinoto.stickman.SavedScenesTest;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.IntentConnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** The external folders outlive a test; the private ones are fresh for each. */
    @Before
    public void setUp() {
        // Only the files directly inside each folder are deleted; without this an archive from an
        // earlier test would break the count of one kept archive.
        for (String dir : new String[] {Backup.BACKUP_SAVED_DIR, StickmanApp.EXTERNAL_UTIL}) {
            File[] files = new File(dir).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    private static File write(String dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * namesAndTexts alternates entry name and content, for example "a.ats", "x" makes one entry
     * a.ats holding x.
     */
    private static File zip(String dir, String name, String... namesAndTexts) throws IOException {
        return SavedScenesTest.zip(new File(dir, name), namesAndTexts);
    }

    @Test
    public void createKeepsScenesAndItemsButNotDemosOrHiddenAndNotifies() throws Exception {
        write(StickmanApp.SAVED_DIR, "mine.ats", "scene");
        // A demo_ scene and a ~ temp file sit next to a real scene to show that both kinds are
        // left out of the archive.
        write(StickmanApp.SAVED_DIR, "demo_jump.ats", "demo");
        write(StickmanApp.SAVED_DIR, "~temp", "temp");
        write(StickmanApp.CUSTOM_ITEMS_DIR, "hat.ati", "item");

        Activity a = Robolectric.buildActivity(CreateBackupActivity.class,
                IntentConnections.createBackup()).setup().get();
        // The create activity does its work during setup and finishes at once with RESULT_OK.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        File[] kept = new File(Backup.BACKUP_SAVED_DIR).listFiles();
        assertEquals(1, kept.length);
        ZipFile z = new ZipFile(kept[0]);
        List<String> names = new ArrayList<String>();
        for (ZipEntry e : Collections.list(z.entries())) {
            names.add(e.getName());
        }
        z.close();
        Collections.sort(names);
        // Names are sorted before comparing because the zip entry order is not what is under test.
        assertEquals("[hat.ati, mine.ats]", names.toString());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void restoreBringsBackMissingFilesKeepsExistingAndAsksToUnlockItems() throws Exception {
        // With this executor each AsyncTask body runs inline on the thread that starts it, so no
        // background thread has to be waited for.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        // A local kept.ats with different text proves that restore does not overwrite files that
        // already exist.
        write(StickmanApp.SAVED_DIR, "kept.ats", "local");
        zip(Backup.BACKUP_SAVED_DIR, "b1.backup", "kept.ats", "from backup", "lost.ats", "scene",
                "lost_item.ati", "item");
        final List<String> heard = new ArrayList<String>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        heard.add(intent.getAction());
                    }
                }, new IntentFilter("action_saved"));

        // The "hightlight" extra names the archive to mark; the list must still contain exactly
        // this one backup.
        Intent i = IntentConnections.restoreBackup().putExtra("hightlight", "b1.backup");
        RestoreBackupActivity a = Robolectric.buildActivity(RestoreBackupActivity.class, i).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("scene", read(new File(StickmanApp.SAVED_DIR, "lost.ats")));
        assertEquals("local", read(new File(StickmanApp.SAVED_DIR, "kept.ats")));
        assertTrue(new File(StickmanApp.CUSTOM_ITEMS_DIR, "lost_item.ati").exists());
        // Exactly one saved-scenes broadcast is sent after the restore.
        assertEquals("[action_saved]", heard.toString());
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        // Restored items that are still locked make the screen show an alert instead of opening
        // them.
        assertEquals("Items restored", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // with the full version the restored items open in the item editor
        DbUtils.unlock(a, DbUtils.ALL);
        new File(StickmanApp.CUSTOM_ITEMS_DIR, "lost_item.ati").delete();
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals("restored", editor.getAction());
        // The editor intent carries the restored item names under "extra_restored" with the
        // "restored" action.
        assertEquals("[lost_item.ati]", editor.getStringArrayListExtra("extra_restored").toString());
    }

    @Test
    public void emptyBackupAndPendingUploadAreRefused() throws Exception {
        try {
            // The saved folder has no scenes in this test, so the archive is refused with
            // NothingToBackupException.
            Backup.archiveBackup("empty.backup", false);
            fail();
        } catch (Backup.NothingToBackupException expected) {
        }
        write(StickmanApp.SAVED_DIR, "mine.ats", "scene");
        // An existing file with the same name in EXTERNAL_UTIL, together with the true flag, makes
        // the call throw TooFrequentException.
        write(StickmanApp.EXTERNAL_UTIL, "pending.backup", "");
        try {
            Backup.archiveBackup("pending.backup", true);
            fail();
        } catch (Backup.TooFrequentException expected) {
        }
    }

    @Test
    public void restoreSkipsEscapingEntriesAndBrokenArchiveGivesNull() throws Exception {
        // The entry whose path climbs out of the saved folder is skipped and the plain entry is
        // still written.
        File arch = zip(StickmanApp.EXTERNAL_UTIL, "evil.backup", "../evil.ats", "x", "ok.ats", "y");
        ArrayList<String> items = Backup.restoreFromBackup(arch);
        // No .ati entries are in this archive, so the returned list of restored items is empty.
        assertEquals(0, items.size());
        assertFalse(new File(new File(StickmanApp.SAVED_DIR).getParentFile(), "evil.ats").exists());
        assertTrue(new File(StickmanApp.SAVED_DIR, "ok.ats").exists());

        // A file that is not a zip gives null rather than an exception.
        assertNull(Backup.restoreFromBackup(write(StickmanApp.EXTERNAL_UTIL, "broken.backup", "no zip")));
    }
}
