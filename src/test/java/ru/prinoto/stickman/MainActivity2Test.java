/*
 * Runs the editor activity end to end under Robolectric. It covers the first launch with its intro
 * and licence check, starting a new cartoon from a chosen background, and editing with touches on
 * the frame bar and the scene view. Results are checked on model objects (Scene, Unit, handlers)
 * and on pixels of the view drawn into a bitmap. Scene and screen coordinates are converted with
 * toView and toScene. Where a test depends on AsyncTask results, tasks are made to run inline, and
 * the SceneManager singleton's current scene is reset after each test.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.zalivka.commons.utils.ScrProps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import java.util.concurrent.Executor;

import ru.prinoto.stickman.units.AbstractHandler;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.HexFragment2;
import ru.prinoto.stickman.widgets.LicensingFragment;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {

    /**
     * The current scene is kept by the SceneManager singleton beyond the activity's life, so it is
     * reset after every test.
     */
    @After
    public void tearDown() {
        SceneManager.getInstance().setCurrentScene(null);
    }

    /**
     * Draws v at its laid-out size; createBitmap throws for a zero width or height, so the view
     * must already be laid out.
     */
    private static Bitmap draw(View v) {
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        return bm;
    }

    /**
     * Each call dispatches one event with down time and event time both set to now, so a gesture
     * is DOWN, optional MOVE, then UP as separate calls; the event is recycled after dispatch.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Swaps the paused AsyncTask executor for one that runs each task at once on the calling
     * thread, so background work is done before the caller continues.
     */
    private static void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
    }

    @Test
    public void firstLaunchOpensIntroOnceBehindTheLicenceRefusal() {
        runTasksAtOnce();
        // Deleting the first-launch marker makes this start count as the first launch.
        new File(StickmanApp.FIRST_LAUNCH_FILE).delete();
        MainActivity2 launcher = Robolectric.buildActivity(MainActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the licence server's stand-in refuses: the denial shows over the start screen
        LicensingFragment licence = (LicensingFragment) launcher.getFragmentManager()
                .findFragmentByTag(MainActivity2.TAG_LICENSING);
        assertEquals(launcher.getString(R.string.dont_allow),
                ((TextView) licence.getView().findViewById(R.id.license_status)).getText().toString());

        // The launcher starts the editor again, flagged as the first launch.
        Intent intro = shadowOf(launcher).getNextStartedActivity();
        assertTrue(intro.getBooleanExtra("first_launch", false));
        // The editor opened with that flag has a scene at once; idling brings up its dialog, and
        // the negative button finishes the editor.
        MainActivity2 editor = Robolectric.buildActivity(MainActivity2.class, intro).setup().get();
        assertNotNull(editor.mStickmanView.getScene());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());

        SceneManager.getInstance().setCurrentScene(null);
        // With the scene cleared, a second plain launch starts no activity, so the intro opens
        // only once.
        MainActivity2 again = Robolectric.buildActivity(MainActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void newCartoonWithChosenBackgroundOpensEditorDrawingIt() throws Exception {
        runTasksAtOnce();
        // An existing marker file skips the first-launch path, so the start screen with its
        // backgrounds is shown.
        new File(StickmanApp.FIRST_LAUNCH_FILE).createNewFile();
        MainActivity2 launcher = Robolectric.buildActivity(MainActivity2.class).setup().get();
        HexFragment2 landing = (HexFragment2) launcher.getSupportFragmentManager()
                .findFragmentByTag(MainActivity2.TAG_LANDING);
        assertNotNull("start screen shown", landing);
        ViewGroup cont = (ViewGroup) launcher.findViewById(R.id.fragment_cont);
        RecyclerView bgs = (RecyclerView) cont.getChildAt(0);
        assertEquals("blank + nine backgrounds", 10, bgs.getChildCount());

        bgs.getChildAt(5).performClick(); // "lava"
        launcher.findViewById(R.id.landing_new_cartoon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The chosen background reaches the editor only as this id extra, which becomes the
        // scene's mBackground.
        assertEquals("common:lava", next.getStringExtra(MainActivity2.EXTRA_LOAD_BG));
        MainActivity2 editor = Robolectric.buildActivity(MainActivity2.class, next).setup().get();
        StickmanView view = editor.mStickmanView;
        assertEquals("common:lava", view.getScene().mBackground);

        // Near the scene's top left corner the lava placeholder shows its dark brown sky.
        float[] p = view.toView(view.getScene().mSize.w * 0.05f, view.getScene().mSize.h * 0.05f);
        // The point at 5% of the scene's width and height is mapped to view pixels; the cast to
        // int truncates toward zero.
        int px = draw(view).getPixel((int) p[0], (int) p[1]);
        // ORing with 0xff000000 forces full alpha, so only the RGB channels are compared.
        assertEquals(Color.rgb(0x4e, 0x34, 0x2e), px | 0xff000000);
    }

    @Test
    public void editorTapsFrameMarkerAndDragsHandle() {
        // Builds three frames, with frame 1's stickman moved 400 px right. setFrame(0) and
        // writeUndo run before the scene is installed, so the editor opens it at frame 0.
        Scene scene = new Scene(SceneSize.findById(SceneSize.LARGE_L));
        Frame f0 = scene.currentFrame();
        f0.addUnit(SceneManager.makeStickman(f0, scene.newUnitId(), 100, 300));
        scene.addFrame();
        scene.currentFrame().getUnits().get(0).translate(400, 0);
        scene.addFrame();
        scene.setFrame(0);
        scene.writeUndo();
        SceneManager.getInstance().setCurrentScene(scene);

        // visible() attaches the window so views are laid out; the assert below guards the bitmap
        // drawing and touch coordinates.
        ActivityController<MainActivity2> ctl = Robolectric.buildActivity(MainActivity2.class).setup().visible();
        MainActivity2 editor = ctl.get();
        StickmanView view = editor.mStickmanView;
        SeekFramesBar bar = editor.mSeekFramesBar;
        assertTrue(view.getWidth() > 0 && bar.getWidth() > 0);

        // Marker 1: offset 5dp, 12dp per frame, centre of the 10px marker.
        float x = ScrProps.scale(5) + ScrProps.scale(12) + 5;
        // If scale maps dp to px one to one, x = 5 + 12 + 5 = 22, which is the middle of marker 1.
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        assertEquals(1, scene.getCurrentIndex());
        // Frame 1 has the stickman 400 px to the right: its hip is drawn black there.
        Unit unit = scene.currentFrame().getUnits().get(0);
        UPoint hip = unit.getBasePoint();
        float[] hv = view.toView(hip.x, hip.y - 30);
        assertEquals(Color.BLACK, draw(view).getPixel((int) hv[0], (int) hv[1]));

        // First tap on the hip selects the unit, the second grabs its move handle.
        hv = view.toView(hip.x, hip.y);
        // The first DOWN/UP pair only selects the unit; the drag that follows goes to its move
        // handle.
        touch(view, MotionEvent.ACTION_DOWN, hv[0], hv[1]);
        touch(view, MotionEvent.ACTION_UP, hv[0], hv[1]);
        // Handler 0 is fetched before the drag so it can be checked that its centre follows the
        // unit's base afterwards.
        AbstractHandler move = unit.getHandlers().get(0);
        float oldX = hip.x;
        touch(view, MotionEvent.ACTION_DOWN, hv[0], hv[1]);
        touch(view, MotionEvent.ACTION_MOVE, hv[0] - 50, hv[1] + 20);
        touch(view, MotionEvent.ACTION_UP, hv[0] - 50, hv[1] + 20);

        // The release point is mapped back to scene units; the base must end within 0.5 of it and
        // at least 10 units left of where it started.
        float[] back = view.toScene(hv[0] - 50, hv[1] + 20);
        assertEquals(back[0], unit.getBasePoint().x, 0.5f);
        assertTrue(unit.getBasePoint().x < oldX - 10);
        UPoint c = move.getCenter();
        assertEquals(unit.getBasePoint().x, c.x, 0.01f);
        assertEquals(unit.getBasePoint().y, c.y, 0.01f);
        // Every point moved with the base: the head is still 75 px above the hip.
        UPoint head = unit.getPoints().get(unit.getPoints().size() - 1);
        // head is read after the move, so this checks that the unit's points were shifted in place
        // along with the base.
        assertEquals(unit.getBasePoint().y - 75, head.y, 0.01f);

        // At half size the scale handle's touch box lies inside the move handle's: a press on
        // its centre takes the nearer handle and the figure grows about its hip.
        UPoint base = new UPoint(unit.getBasePoint().x, unit.getBasePoint().y);
        UPoint s = unit.getHandlers().get(2).getBasePoint();
        float[] sv = view.toView(s.x, s.y);
        // Pressing the centre of handler 2 and dragging by (+30, +30) view pixels.
        touch(view, MotionEvent.ACTION_DOWN, sv[0], sv[1]);
        touch(view, MotionEvent.ACTION_MOVE, sv[0] + 30, sv[1] + 30);
        touch(view, MotionEvent.ACTION_UP, sv[0] + 30, sv[1] + 30);
        assertEquals(base.x, unit.getBasePoint().x, 0.01f);
        assertEquals(base.y, unit.getBasePoint().y, 0.01f);
        // The base point stays fixed, and the head object fetched earlier is now more than 80
        // above it, up from 75, so the figure grew about its hip.
        assertTrue(base.y - head.y > 80);
    }
}
