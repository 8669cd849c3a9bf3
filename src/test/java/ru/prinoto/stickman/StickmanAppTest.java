/*
 * Checks the work StickmanApp does at start and its static helpers: the folders it creates, the
 * settings it loads, the unpack service it starts, the demo copy, archive names, the trial
 * countdown and purchase storage. The first test follows a single run in order: folders and
 * default settings, then the service reports through local broadcasts, then demos are copied once.
 * The trial test rewrites the first-launch file between calls, so each assertion depends only on
 * the content written just before it. The purchase tests go through DbUtils and PurchaseDatabase
 * and read the stored ids back with the ids helper.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.prinoto.stickman.bullying.PurchaseDatabase;
import ru.prinoto.stickman.expansion.UnpackService;
import ru.prinoto.stickman.utils.DbUtils;

@RunWith(RobolectricTestRunner.class)
public class StickmanAppTest {

    private StickmanApp app() {
        // Robolectric builds the application class named in the manifest, so this cast holds only
        // while that class is StickmanApp.
        return (StickmanApp) RuntimeEnvironment.getApplication();
    }

    @Test
    public void appStartsUnpacksPacksAndCopiesDemosOnce() throws Exception {
        StickmanApp app = app();
        assertTrue(StickmanApp.sInstance == app);
        for (String dir : new String[]{StickmanApp.APP_DIR, StickmanApp.SAVED_DIR,
                StickmanApp.PACKS_DIR, StickmanApp.CUSTOM_ITEMS_DIR, StickmanApp.CUSTOM_BG_DIR,
                StickmanApp.INTERNAL_UTIL, StickmanApp.TEMPLATES_DIR}) {
            assertTrue(dir, new File(dir).isDirectory());
        }

        // Settings: defaults written/read at start, then a changed preference is taken up.
        StickmanApp.AppSettings s = StickmanApp.getSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(StickmanApp.AppSettings.ONION_MODES[1], prefs.getString("onion", null));
        assertEquals(StickmanApp.AppSettings.ONION_MODES[1], s.mOnion);
        // With unlimited frames off the limit is 100; the same field later reads Integer.MAX_VALUE
        // once the flag is set.
        assertEquals(100, s.mMaxFrames);
        assertEquals(app.getString(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.string.speed_videofps),
                s.mSpeedNames[5]);
        prefs.edit().putBoolean("unlimitedFramesPref", true).putString("skeletonPref", "255")
                .putBoolean("showbgPref", false).commit();
        // Writing preferences alone changes nothing in the shared settings object; updateSettings
        // has to be called to read them back in.
        app.updateSettings();
        assertEquals(Integer.MAX_VALUE, s.mMaxFrames);
        // The skeleton colour is stored as decimal text, so "255" becomes the int 255.
        assertEquals(255, s.mSkeletonColor);
        assertFalse(s.mShowBg);

        // The host runs the service the app started; it reports through local broadcasts.
        final List<Intent> got = new ArrayList<>();
        BroadcastReceiver rec = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // Both receivers are registered before the service runs, so neither broadcast can be sent
        // before anyone is listening.
        lbm.registerReceiver(rec, new IntentFilter(StickmanApp.ACTION_ASSETS));
        lbm.registerReceiver(rec, new IntentFilter(UnpackService.ACTION_UNPACKING_READY));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UnpackService.class.getName(), started.getComponent().getClassName());
        // Assets count as not ready until the service has finished, which makes the later true a
        // real change.
        assertFalse(app.assetsAreReady());
        Robolectric.buildService(UnpackService.class, started).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds in steps of 20 ms; LocalBroadcastManager delivers on the main
        // looper, so each pass has to idle it before got can grow.
        while (got.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, got.size());
        // The assets broadcast must arrive first and carry no error extra for the unpack to count
        // as successful.
        assertEquals(StickmanApp.ACTION_ASSETS, got.get(0).getAction());
        assertNull(got.get(0).getStringExtra("error"));
        assertTrue(app.assetsAreReady());
        String[] packs = app.getAssets().list("packs");
        assertTrue(packs.length > 0);
        for (String pack : packs) {
            // Each pack's folder name is its asset name with the pack extension removed, for
            // example a hypothetical "ninja" plus EXT_PACK goes to PACKS_DIR/ninja.
            File dir = new File(StickmanApp.PACKS_DIR, pack.replace(StickmanApp.EXT_PACK, ""));
            assertTrue(dir + " unpacked", new File(dir, "manifest.xml").isFile());
        }

        // Demos: copied on the first call, the marker stops any later copy.
        String[] demos = app.getAssets().list("demos");
        assertTrue(demos.length > 0);
        StickmanApp.copyDemosIfNeeded();
        assertTrue(new File(StickmanApp.SAVED_DIR, ".demos48").exists());
        File first = new File(StickmanApp.SAVED_DIR, demos[0]);
        assertTrue(first.length() > 0);
        // The copied demo is deleted so that a second copy, if one happened, would show up as the
        // file coming back.
        assertTrue(first.delete());
        StickmanApp.copyDemosIfNeeded();
        assertFalse(first.exists());
    }

    @Test
    public void saveArchiveNameAddsOneExtension() {
        String expected = StickmanApp.SAVED_DIR + "/walk.ats";
        // A bare name gets the extension added, and a name that already ends in .ats is not given
        // a second one.
        assertEquals(expected, StickmanApp.getSaveArchiveName("walk"));
        assertEquals(expected, StickmanApp.getSaveArchiveName("walk.ats"));
    }

    @Test
    public void trialSecondsLeftFollowsFirstLaunchFile() throws IOException {
        File fl = new File(StickmanApp.FIRST_LAUNCH_FILE);
        // With no file, with "0" and with text that does not parse, the result is 0 seconds in
        // each case.
        fl.delete();
        assertEquals(0, StickmanApp.trialSecondsLeft());
        writeFirstLaunch(fl, "0");
        assertEquals(0, StickmanApp.trialSecondsLeft());
        writeFirstLaunch(fl, "not a number");
        assertEquals(0, StickmanApp.trialSecondsLeft());
        long day = 24L * 3600 * 1000;
        writeFirstLaunch(fl, "" + (System.currentTimeMillis() - day));
        long left = StickmanApp.trialSecondsLeft();
        // One day after the stored time about 172800 seconds (two days) remain, which matches a
        // three-day period; the 60-second margin allows for the time this test takes to run.
        assertTrue("left " + left, left <= 172800 && left > 172800 - 60);
        writeFirstLaunch(fl, "" + (System.currentTimeMillis() - 4 * day));
        // Four days after the stored time the period is over, and the result is 0 rather than a
        // negative number.
        assertEquals(0, StickmanApp.trialSecondsLeft());
    }

    private static void writeFirstLaunch(File f, String content) throws IOException {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(content + "\n");
        w.close();
    }

    @Test
    public void unlockStoresDiscountedAsAllWhichUnlocksEverything() {
        Context ctx = app();
        assertFalse(DbUtils.isUnlocked(ctx, ""));
        DbUtils.unlock(ctx, "pack_ninja");
        assertTrue(DbUtils.isUnlocked(ctx, "pack_ninja"));
        assertFalse(DbUtils.isUnlocked(ctx, "pack_zombie"));
        assertFalse(DbUtils.isUnlocked(ctx, ""));

        // Unlocking the discounted full purchase unlocks every id, including ones never bought,
        // such as pack_zombie.
        DbUtils.unlock(ctx, "all_discounted");
        assertTrue(DbUtils.isUnlocked(ctx, ""));
        assertTrue(DbUtils.isUnlocked(ctx, "pack_zombie"));
        PurchaseDatabase db = new PurchaseDatabase(ctx);
        List<String> ids = ids(db);
        db.close();
        assertTrue(ids.contains("all"));
        // The discounted id is stored under the plain "all" id, so every check only has to look
        // for "all".
        assertFalse(ids.contains("all_discounted"));
    }

    @Test
    public void purchaseDatabaseInsertsOnceAndDeletes() {
        PurchaseDatabase db = new PurchaseDatabase(app());
        db.insertPurchase("pack_ninja");
        // Inserting the same id twice keeps one row, which is why the count below is 2 after three
        // inserts.
        db.insertPurchase("pack_ninja");
        db.insertPurchase("all");
        assertEquals(2, ids(db).size());
        db.deletePurchase("pack_ninja");
        List<String> ids = ids(db);
        assertEquals(1, ids.size());
        assertEquals("all", ids.get(0));
        db.close();
    }

    private static List<String> ids(PurchaseDatabase db) {
        Cursor c = db.queryAllPurchasedItems();
        List<String> ids = new ArrayList<>();
        assertNotNull(c);
        while (c.moveToNext()) {
            // Purchase ids are read from the "_id" column of the cursor.
            ids.add(c.getString(c.getColumnIndex("_id")));
        }
        c.close();
        return ids;
    }
}
