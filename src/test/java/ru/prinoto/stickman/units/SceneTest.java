/*
 * Exercises Scene, an ordered list of key frames holding units, against its file format and
 * editing features. twoFrames builds the shared fixture: one stickman whose hip moves from x=100
 * on the first frame to x=300 on the second. The tests save and reload an .ats archive, expand key
 * frames into a movie and check its timing, and take undo snapshots. They also set active frame
 * ranges that receive new items, place an item from a pack archive, and choose scene sizes by
 * screen orientation.
 */
package ru.prinoto.stickman.units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    /** Two key frames; the stickman's hip goes from x=100 to x=300. */
    private static Scene twoFrames() {
        // The scene starts with a single frame. makeStickman places the figure with its hip at
        // (100, 300) and takes its id from the scene's counter.
        Scene s = new Scene(SceneSize.findById(SceneSize.LARGE_L));
        Frame f = s.currentFrame();
        f.addUnit(SceneManager.makeStickman(f, s.newUnitId(), 100, 300));
        // The new frame repeats the previous frame's units, which is why get(0) exists on it.
        // Moving it by 200 takes the hip from 100 to 300.
        s.addFrame();
        s.currentFrame().getUnits().get(0).translate(200, 0);
        return s;
    }

    @Test
    public void atsSaveThenLoadKeepsFramesAndUnits() throws Exception {
        Scene s = twoFrames();
        // A background and an item name are set so the round trip has more than geometry to keep.
        s.mBackground = "common:green";
        Unit u = s.currentFrame().getUnits().get(0);
        u.mItemName = "pack:item";
        File file = SceneManager.getInstance().saveScene(s, "roundtrip");
        // The saved file lands at the path StickmanApp builds from the save name.
        assertEquals(StickmanApp.getSaveArchiveName("roundtrip"), file.getPath());

        Scene back = SceneManager.getInstance().getSceneFromPath(file.getPath());
        assertEquals(2, back.getFramesNumber());
        assertEquals("common:green", back.mBackground);
        assertEquals(s.mSize, back.mSize);
        Unit bu = back.getFrames().get(1).getUnits().get(0);
        assertEquals(u.getPoints().size(), bu.getPoints().size());
        // The second frame's hip survives the round trip at x=300, so per-frame positions are
        // stored, not just the first frame.
        assertEquals(300f, bu.getBasePoint().x, 0.01f);
        assertEquals(u.mHeadRadius, bu.mHeadRadius, 0.01f);
        assertTrue(back.isItemUsed("pack:item"));
        assertFalse(back.isItemUsed("pack:other"));
        // A thumbnail with non-zero width must exist for the saved name once saveScene has
        // returned.
        assertTrue(SceneManager.getInstance().getSceneThumb("roundtrip", false).getWidth() > 0);
    }

    @Test
    public void generateMovieInterpolatesAndTimesAtFps() {
        Scene s = twoFrames();
        s.mSpeed = 3;
        // INTERFRAMES_NUMBER is indexed by speed. Index 3 gives how many movie frames speed 3
        // produces between two key frames.
        int inter = StickmanApp.getSettings().INTERFRAMES_NUMBER[3];
        s.mSpeed = 5; // one movie frame per key frame
        // At speed 5 no in-between frames are added, so the two key frames give exactly two movie
        // frames.
        assertEquals(2, s.generateMovie(null).getFramesNumber());
        s.mSpeed = 3;
        Scene movie = s.generateMovie(null);
        // At speed 3 the key frames expand to inter steps plus one closing frame.
        assertEquals(inter + 1, movie.getFramesNumber());

        // The movie starts before its first frame; showNext walks every frame once.
        int shown = 0;
        while (movie.showNext()) {
            shown++;
        }
        assertEquals(inter + 1, shown);

        Scene even = twoFrames();
        // The movie has 25 frames, 0 to 24, so frame 12 sits at 12/24 of the path: 100 + (300 -
        // 100) * 12 / 24 = 200.
        even.mSpeed = 1; // 24 in-between steps: frame 12 is halfway
        Scene m2 = even.generateMovie(null);
        m2.setFrame(12);
        assertEquals(200f, m2.currentFrame().getUnits().get(0).getBasePoint().x, 0.01f);
        // Play time is frame count over FPS in milliseconds. For example, at 25 frames and 25 FPS
        // it is 1000 ms.
        assertEquals(25 * 1000L / StickmanApp.getSettings().FPS, Scene.playtimeInMs(m2));

        // The int array limits which frames are used. {1, 0} yields null, and {1, 1} yields a
        // one-frame movie.
        assertNull(even.generateMovie(new int[] {1, 0}));
        assertEquals(1, even.generateMovie(new int[] {1, 1}).getFramesNumber());
    }

    @Test
    public void undoRestoresTheSnapshotBefore() {
        Scene s = twoFrames();
        // A single snapshot gives nothing to go back to, so undo reports false.
        s.writeUndo();
        assertFalse(s.undo());
        Unit u = s.currentFrame().getUnits().get(0);
        u.translate(50, 50);
        s.addFrame();
        // The second snapshot comes after the move and the third frame, so undo goes back to the
        // first snapshot.
        s.writeUndo();
        assertEquals(3, s.getFramesNumber());

        assertTrue(s.undo());
        assertEquals(2, s.getFramesNumber());
        // Undo restores the current index as well as the frames. The hip is back at 300, so the
        // 50-pixel move is gone too.
        assertEquals(1, s.getCurrentIndex());
        assertEquals(300f, s.currentFrame().getUnits().get(0).getBasePoint().x, 0.01f);
    }

    @Test
    public void activeRangeGivesTheFramesItemsGoTo() {
        Scene s = twoFrames();
        s.addFrame();
        // After addFrame the current index is 2, and the active range starts there by default.
        assertEquals(2, s.getActiveRange()[0]);
        // The bounds are given reversed. The active frames still come out as frames 0 and 1, in
        // scene order.
        s.setActiveRange(1, 0);
        List<Frame> active = s.getActiveFrames();
        assertEquals(2, active.size());
        assertEquals(s.getFrames().get(0), active.get(0));
    }

    @Test
    public void itemGoesOnActiveFramesAtInsertPoint() throws Exception {
        Scene s = twoFrames();
        // Items inserted now go to frames 0 and 1, and frame 1 is the current frame.
        s.setActiveRange(0, 1);
        File dir = new File(StickmanApp.PACKS_DIR, "pk");
        dir.mkdirs();
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "pole.ati")));
        z.putNextEntry(new ZipEntry("assets.xml"));
        // The archive describes a stick from (0, 0) to (0, -40), relative to the insert point.
        z.write("<item><unit type=\"STICK\" color=\"#ff0000ff\" width=\"4\"><p x=\"0\" y=\"0\"/><p x=\"0\" y=\"-40\"/></unit></item>".getBytes("UTF-8"));
        z.close();

        // findItemFile resolves "pk:pole" to the archive written above under PACKS_DIR.
        Unit u = s.instantiateItemFile(Scene.findItemFile("pk:pole").getPath(), "pk:pole", new UPoint(50, 60), s.getActiveFrames());
        assertEquals(s.currentFrame(), u.getFrame());
        // Points are offset by the insert point: -40 + 60 = 20.
        assertEquals(20f, u.getPoints().get(1).y, 0.01f);
        Unit onFirst = s.getFrames().get(0).getUnits().get(1);
        // The copy on frame 0 is the scene's second unit there, after the stickman. It shares the
        // returned unit's id, so the two copies are one item across frames.
        assertEquals(u.mId, onFirst.mId);
        assertEquals(50f, onFirst.getBasePoint().x, 0.01f);
        assertTrue(s.isItemUsed("pk:pole"));
    }

    @Test
    public void sceneSizesFollowOrientation() {
        // Robolectric qualifiers switch the orientation, and getSizes is read again after each
        // switch.
        RuntimeEnvironment.setQualifiers("port");
        List<SceneSize> port = SceneSize.getSizes();
        assertEquals(4, port.size());
        assertEquals(480, port.get(0).w);
        assertEquals(640, port.get(0).h);
        assertEquals(SceneSize.FULL_SCREEN_P, SceneSize.getFullScreen().id);
        assertTrue(port.get(0).mName.length() > 0);

        RuntimeEnvironment.setQualifiers("land");
        List<SceneSize> land = SceneSize.getSizes();
        assertEquals(SceneSize.LARGE_L, land.get(0).id);
        assertEquals(SceneSize.FULL_SCREEN_L, land.get(3).id);
        assertEquals(SceneSize.FULL_SCREEN_L, SceneSize.getDefault().id);

        // A size that matches a known one gives that one's id. An unknown size gives id 0, named
        // "Another", keeping the given width.
        assertEquals(SceneSize.MEDIUM_P, SceneSize.findSize(320, 480).id);
        SceneSize other = SceneSize.findSize(123, 45);
        assertEquals(0, other.id);
        assertEquals("Another", other.mName);
        assertEquals(123, other.w);
    }
}
