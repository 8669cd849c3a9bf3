/*
 * Tests the saved-scenes chooser: listing files from SAVED_DIR, opening a scene in the editor or
 * the preview, deleting, autosave, and the name helper. Scenes on disk are zip archives made by
 * zip(). listed() reloads the fragment and collects names by position until it reaches the end.
 * Tests that open the chooser do so through the editor's options menu and find the fragment by
 * TAG_SAVED. AsyncTasks either run inline or are queued by hand, which controls when a scene
 * finishes loading.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.units.Scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavedScenesTest {

    /**
     * The loaded scene stays in the SceneManager singleton, so it is cleared between tests.
     */
    @After
    public void tearDown() {
        SceneManager.getInstance().setCurrentScene(null);
    }

    /** A zip of the given entries; texts are ISO-8859-1 so binary entries pass unchanged. */
    public static File zip(File f, String... namesAndTexts) throws IOException {
        // Arguments are taken in (name, content) pairs; for example, zip(f, "model.xml",
        // "<scene/>") writes one entry named model.xml.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndTexts[i]));
            out.write(namesAndTexts[i + 1].getBytes("ISO-8859-1"));
            out.closeEntry();
        }
        out.close();
        return f;
    }

    /**
     * Reloads from disk, then reads positions from 0 upward; IndexOutOfBoundsException marks the
     * end, so an empty folder gives an empty list, and any other exception propagates.
     */
    private static List<String> listed(SavedChooserFragment f) {
        f.reload();
        List<String> names = new ArrayList<String>();
        try {
            for (int i = 0; ; i++) {
                names.add(f.getNameByPosition(i));
            }
        } catch (IndexOutOfBoundsException end) {
            return names;
        }
    }

    /**
     * Writes a minimal scene archive, then sets its modification time, which the newest-first
     * order is checked against.
     */
    private static File saved(String name, long modified) throws IOException {
        File f = new File(StickmanApp.SAVED_DIR, name);
        zip(f, "model.xml", "<scene/>");
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void editorMenuListsDemosAndTapOpensTheSceneInEditor() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        // Puts the demo scenes into the saved folder, and an empty scene is loaded so the editor
        // has one to show.
        StickmanApp.copyDemosIfNeeded();
        SceneManager.getInstance().loadEmptyScene();
        MainActivity2 editor = Robolectric.buildActivity(MainActivity2.class).setup().get();
        assertTrue(shadowOf(editor).clickMenuItem(15));
        shadowOf(Looper.getMainLooper()).idle();
        SavedChooserFragment f = (SavedChooserFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(MainActivity2.TAG_SAVED);
        View root = f.getView();
        // No autosave exists yet, so the autosave tile's first child is hidden.
        assertEquals("no autosave yet", View.INVISIBLE,
                ((ViewGroup) root.findViewById(R.id.autosaved_container)).getChildAt(0).getVisibility());
        RecyclerView rv = (RecyclerView) ((ViewGroup) root.findViewById(R.id.rv_container)).getChildAt(0);
        List<String> names = listed(f);
        assertTrue(names.contains("demo_jump.ats") && names.contains("demo_walk.ats"));
        // Each listed name has exactly one row in the RecyclerView.
        assertEquals(names.size(), rv.getChildCount());

        int row = names.indexOf("demo_walk.ats");
        // the demo's tile shows its thumb at the tile's size
        ImageView thumb = (ImageView) rv.getChildAt(row).findViewById(R.id.save_thumb);
        // An opaque pixel at (0, 0) shows that a thumbnail bitmap was drawn into the tile.
        assertEquals(0xff, Color.alpha(((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0)));
        assertEquals(editor.getResources().getDimensionPixelSize(R.dimen.saved_scene_thumb_height), thumb.getHeight());
        rv.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), next.getComponent().getClassName());
        Scene loaded = SceneManager.getInstance().getCurrentScene();
        // Reading the same demo archive again gives the frame count the opened scene must match.
        Scene demo = SceneManager.getInstance().getSceneFromPath(StickmanApp.getSaveArchiveName("demo_walk"));
        assertEquals(demo.getFramesNumber(), loaded.getFramesNumber());
        // The opened scene is positioned on its last frame, not its first.
        assertEquals("fast-forwarded to the end", loaded.getFramesNumber() - 1, loaded.getCurrentIndex());

        // long press -> context menu entries of MainActivity2 -> deleteScene
        assertTrue(rv.getChildAt(row).performLongClick());
        // The long click leaves the row's position in its tag. Deletion is then driven by calling
        // the activity's action handler directly with DELETE, and the archive must be gone
        // afterwards.
        assertEquals(row, rv.getChildAt(row).getTag());
        editor.onSavedSceneAction(f, SavedChooserFragment.DELETE, row);
        assertTrue(!new File(StickmanApp.getSaveArchiveName("demo_walk")).exists());
    }

    @Test
    public void sceneThatLoadsWhileTheEditorIsRecreatedOpensNothing() throws Exception {
        final List<Runnable> tasks = new ArrayList<Runnable>();
        // Tasks are queued instead of run, so the scene load started by the tap can be completed
        // only after the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                tasks.add(r);
            }
        });
        StickmanApp.copyDemosIfNeeded();
        SceneManager.getInstance().loadEmptyScene();
        ActivityController<MainActivity2> ctl = Robolectric.buildActivity(MainActivity2.class).setup();
        assertTrue(shadowOf(ctl.get()).clickMenuItem(15));
        shadowOf(Looper.getMainLooper()).idle();
        SavedChooserFragment f = (SavedChooserFragment) ctl.get().getSupportFragmentManager()
                .findFragmentByTag(MainActivity2.TAG_SAVED);
        RecyclerView rv = (RecyclerView) ((ViewGroup) f.getView().findViewById(R.id.rv_container)).getChildAt(0);
        rv.getChildAt(0).performClick();
        ctl.recreate();
        // The first queued task is the load started by the click; finishing it after recreate must
        // not open the editor from the new activity.
        tasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(ctl.get()).getNextStartedActivity());
    }

    @Test
    public void editorAutosavesAndBestMenuPlaysBestSceneInPreview() throws Exception {
        StickmanApp.copyDemosIfNeeded();
        SceneManager.getInstance().loadEmptyScene();
        ActivityController<MainActivity2> ctl = Robolectric.buildActivity(MainActivity2.class).setup();
        // Going through pause writes the autosave archive, which is asserted on the next line.
        ctl.pause().resume();
        assertTrue(new File(StickmanApp.getSaveArchiveName(MainActivity2.AUTOSAVE_NAME)).exists());
        MainActivity2 editor = ctl.get();
        assertTrue(shadowOf(editor).clickMenuItem(16));
        shadowOf(Looper.getMainLooper()).idle();
        SavedChooserFragment f = (SavedChooserFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(MainActivity2.TAG_SAVED);
        RecyclerView rv = (RecyclerView) ((ViewGroup) f.getView().findViewById(R.id.rv_container)).getChildAt(0);
        // Tapping a best scene opens the preview activity rather than the editor.
        rv.getChildAt(listed(f).indexOf("best_jump.ats")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FullPreviewOld.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listSkipsHiddenAndAutosaveSortsNewestFirstAndBestModeShowsOnlyBest() throws Exception {
        long now = System.currentTimeMillis();
        // The names cover each filter: a ~ prefix, the autosave name, a best_ prefix, and a
        // non-.ats file; only old.ats and new.ats remain in normal mode, newest first.
        saved("old.ats", now - 60000);
        saved("new.ats", now - 1000);
        saved("~hidden.ats", now);
        saved("aaa_autosaved.ats", now);
        saved("best_star.ats", now);
        new File(StickmanApp.SAVED_DIR, "notes.txt").createNewFile();

        // The fragment is not attached; listing works from the files on disk alone.
        SavedChooserFragment f = new SavedChooserFragment();
        List<String> normal = listed(f);
        assertEquals(2, normal.size());
        assertEquals("new.ats", normal.get(0));
        assertEquals("old.ats", normal.get(1));
        // In best mode only the best_ archive is listed.
        f.mModeBest = true;
        assertEquals(1, listed(f).size());
        assertEquals("best_star.ats", listed(f).get(0));
    }

    @Test
    public void extractArchiveNameDropsEveryAtsPart() {
        assertEquals("walk", SavedChooserFragment.extractArchiveName("walk.ats"));
        // Every ".ats" occurrence is removed, not only the suffix: "walk.atsrun.ats" gives
        // "walkrun".
        assertEquals("walkrun", SavedChooserFragment.extractArchiveName("walk.atsrun.ats"));
    }
}
