/*
 * Tests the pack download flow under Robolectric. Each test prepares an OBB, or none, and opens
 * FirebaseDlActivity, whose dialog fragment asks for FirebaseDlService to start. The test then
 * runs that service by hand and idles the main looper until the outcome shows. setUp clears the
 * OBB directory and stores mSource in default shared preferences, so the service reads its OBB
 * from there. The tests cover three outcomes: an OBB that is copied and unpacked and closes the
 * activity, an OBB already current that closes it at once unless SKIP_CHECKS is set, and a missing
 * source that leaves an error in the dialog.
 */
package ru.prinoto.stickman.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.expansion.ExpansionUtils;
import ru.prinoto.stickman.expansion.UnpackService;

@RunWith(RobolectricTestRunner.class)
public class PackDownloadTest {

    private Application mApp;
    /**
     * Directory the service copies the OBB from; an OBB written here is not yet in the OBB
     * directory, so it counts as out of date.
     */
    private File mSource;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mSource = new File(mApp.getCacheDir(), "obb_src");
        mSource.mkdirs();
        // a mounted shared storage volume, where the OBB dir lives
        ShadowEnvironment.addExternalDir("sdcard");
        // Leftover OBBs are deleted so each test starts with nothing current, and
        // isOBBFileUpToDate stays false until a test puts an OBB there.
        for (File f : mApp.getObbDir().listFiles()) {
            f.delete();
        }
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(FirebaseDlService.PREF_SOURCE_DIR, mSource.getPath()).commit();
    }

    /** An OBB holding one pack zip, "extra.atp" with the folder "extra/". */
    private File writeObb(File dir) throws IOException {
        // The OBB gets the file name the app expects, so once it is in the OBB directory the
        // up-to-date check finds it.
        File obb = new File(dir, ExpansionUtils.getObbFileName(mApp));
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // The pack zip is built in memory and stored whole as one entry of the OBB zip; unpacking
        // it should yield PACKS_DIR/extra/meta.txt.
        ZipOutputStream pz = new ZipOutputStream(pack);
        pz.putNextEntry(new ZipEntry("extra/meta.txt"));
        pz.write("name=extra\nversion=2\nhuman=Extra\n".getBytes("UTF-8"));
        pz.close();
        ZipOutputStream oz = new ZipOutputStream(new FileOutputStream(obb));
        oz.putNextEntry(new ZipEntry("extra.atp"));
        oz.write(pack.toByteArray());
        oz.close();
        return obb;
    }

    private FirebaseDlActivity.FirebaseDlFragment dialog(FirebaseDlActivity a) {
        return (FirebaseDlActivity.FirebaseDlFragment) a.getSupportFragmentManager().findFragmentByTag("firebase_dl");
    }

    /** Starts the service the dialog asked for; idles the main looper until the activity ends, text shows until, or 5 s pass. */
    private void runService(FirebaseDlActivity a, TextView text, String until) throws InterruptedException {
        // Started services are queued in order; intents for other services are taken off and
        // skipped until the FirebaseDlService one comes up.
        Intent started = shadowOf(mApp).getNextStartedService();
        while (!FirebaseDlService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(mApp).getNextStartedService();
        }
        // Robolectric does not run started services by itself, so the service is created and given
        // one start command here.
        Robolectric.buildService(FirebaseDlService.class, started).create().startCommand(0, 1);
        // 250 rounds of 20 ms give the 5 s limit; each round idles the main looper so broadcasts
        // and toasts posted by the service reach the dialog.
        for (int i = 0; i < 250 && !a.isFinishing() && !text.getText().toString().equals(until); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadCopiesObbUnpacksPacksAndCloses() throws Exception {
        writeObb(mSource);
        assertFalse(UnpackService.isOBBFileUpToDate());
        FirebaseDlActivity a = Robolectric.buildActivity(FirebaseDlActivity.class).setup().get();
        TextView text = (TextView) dialog(a).getView().findViewById(R.id.text);

        // With null as the target the text never matches, so the wait ends only when the activity
        // finishes or time runs out.
        runService(a, text, null);

        assertTrue(a.isFinishing());
        // download_progress formatted with 100 is the last text the dialog shows before it closes.
        assertEquals(a.getString(R.string.download_progress, 100), text.getText().toString());
        assertEquals(a.getString(R.string.ready), ShadowToast.getTextOfLatestToast());
        assertTrue(UnpackService.isOBBFileUpToDate());
        assertTrue(new File(StickmanApp.PACKS_DIR, "extra/meta.txt").isFile());
    }

    @Test
    public void upToDateObbToastsUnlessSkipChecks() throws Exception {
        // Writing straight into the OBB directory makes the OBB current, so setup finishes the
        // activity before any dialog is added.
        writeObb(mApp.getObbDir());
        ActivityController<FirebaseDlActivity> c = Robolectric.buildActivity(FirebaseDlActivity.class).setup();
        assertTrue(c.get().isFinishing());
        assertNull(dialog(c.get()));
        assertEquals(mApp.getString(R.string.packs_up_to_date), ShadowToast.getTextOfLatestToast());

        // SKIP_CHECKS makes the activity show the dialog even though the same OBB is still
        // current.
        Intent skip = new Intent(mApp, FirebaseDlActivity.class).putExtra(FirebaseDlActivity.SKIP_CHECKS, true);
        FirebaseDlActivity forced = Robolectric.buildActivity(FirebaseDlActivity.class, skip).setup().get();
        assertFalse(forced.isFinishing());
        assertNotNull(dialog(forced).getView());
    }

    @Test
    public void missingSourceShowsErrorAndEarlyBroadcastIsDropped() throws Exception {
        // no view yet: nothing to show, nothing fails
        FirebaseDlActivity.FirebaseDlFragment early = new FirebaseDlActivity.FirebaseDlFragment();
        // A fragment that was never attached has no view; an error broadcast must be ignored
        // rather than throw.
        early.onBroadcastReceived(new Intent(FirebaseDlService.ACTION_ERROR));
        assertNull(early.getView());

        FirebaseDlActivity a = Robolectric.buildActivity(FirebaseDlActivity.class).setup().get();
        TextView text = (TextView) dialog(a).getView().findViewById(R.id.text);
        // No OBB was written to mSource, so the service fails and the dialog shows download_error;
        // the wait stops on that text.
        runService(a, text, a.getString(R.string.download_error));
        assertEquals(a.getString(R.string.download_error), text.getText().toString());
        // After an error the activity stays open, and the OBB is still not current.
        assertFalse(a.isFinishing());
        assertFalse(UnpackService.isOBBFileUpToDate());
    }
}
