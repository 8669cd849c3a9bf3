/*
 * Tests exporting a scene as a GIF and as an MP4. A scene is built in code, and the export is
 * started from the editor menu or by a direct intent. Each service in the chain
 * FramesGeneratorService, ProcessingControlService and ShareService is taken from the queue of
 * started services and run by hand. Results are checked on disk: the GIF is decoded with Glide's
 * GifDecoder, the frame images in INTERNAL_TEMP_GENERATE are listed, and the MP4 length is read
 * with ffprobe, which must be on the path. The static helpers scene, awaitService and
 * awaitNotification are also used by ShareServiceTest.
 */
package ru.prinoto.stickman.share;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.bumptech.glide.gifdecoder.GifDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.share.gif.GifPlayerActivity2;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.vp.ProcessingControlService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The current scene lives in the SceneManager singleton, so it is cleared to keep it from
        // leaking into the next test.
        SceneManager.getInstance().setCurrentScene(null);
    }

    /** keyFrames key frames, the stickman moving right; speed indexes INTERFRAMES_NUMBER. */
    static Scene scene(int keyFrames, int speed) {
        // Width 160 and height 120 come back as the GIF size in gifExportOfTwoKeyFrames.
        Scene s = new Scene(new SceneSize(99, 160, 120, "test"));
        s.mSpeed = speed;
        Frame f = s.currentFrame();
        // The stickman starts at 40, 70 in the first key frame.
        f.addUnit(SceneManager.makeStickman(f, s.newUnitId(), 40, 70));
        for (int i = 1; i < keyFrames; i++) {
            s.addFrame();
            // Every point of the first unit in each added frame is moved 30 to the right, so the
            // key frames differ and the in-between frames move.
            for (UPoint p : s.currentFrame().getUnits().get(0).getPoints()) {
                p.x += 30;
            }
        }
        return s;
    }

    private Intent exportFromMenu(Scene s, int menuId) throws Exception {
        SceneManager.getInstance().setCurrentScene(s);
        // The editor works on the scene set just above; the menu item id picks the export, 41
        // giving a GIF and 40 a video in the tests below.
        MainActivity2 a = Robolectric.setupActivity(MainActivity2.class);
        assertTrue(shadowOf(a).clickMenuItem(menuId));
        Intent i = awaitService(FramesGeneratorService.class);
        Bundle share = i.getBundleExtra(FramesGeneratorService.EXTRA_SHARE_DATA);
        // An export from the editor menu is expected to carry the sdcard share destination.
        assertEquals("sdcard", share.getString(ShareService.SHARE_DESTINATION));
        return i;
    }

    /** Waits (idling the main looper) for the next started service of the class. */
    static Intent awaitService(Class<?> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int t = 0; t < 3000; t++) {
            // Each call takes one intent off the queue, so intents for other classes are dropped
            // for good.
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
            // Only an empty queue waits: up to 3000 sleeps of 50 ms, about 150 s, each followed by
            // idling the main looper so posted work can start the service.
            if (i == null) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        throw new AssertionError("no start of " + cls);
    }

    static Notification awaitNotification(String text) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (int t = 0; t < 3000; t++) {
            // Idling first lets notifications posted on the main looper appear before the scan.
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                // String.valueOf turns a missing text into "null", so a notification without text
                // does not match and does not throw.
                if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    return n;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no notification " + text);
    }

    private GifDecoder decode(String path) throws Exception {
        // Each frame gets a new bitmap of the requested size; release does nothing because the
        // test only reads frames.
        GifDecoder d = new GifDecoder(new GifDecoder.BitmapProvider() {
            public Bitmap obtain(int w, int h, Bitmap.Config c) {
                return Bitmap.createBitmap(w, h, c);
            }

            public void release(Bitmap b) {
            }
        });
        File f = new File(path);
        // read takes the whole file stream and its length; any status other than STATUS_OK fails
        // the test.
        assertEquals(GifDecoder.STATUS_OK, d.read(new java.io.FileInputStream(f), (int) f.length()));
        return d;
    }

    @Test
    public void gifExportOfTwoKeyFrames() throws Exception {
        Intent i = exportFromMenu(scene(2, 3), 41);
        assertEquals(FramesGeneratorService.FORMAT_GIF, i.getStringExtra(FramesGeneratorService.EXTRA_FORMAT));
        // The menu click only queued the start; running the service here writes the GIF and posts
        // the gif_ready notification.
        Robolectric.buildService(FramesGeneratorService.class, i).create().startCommand(0, 1);
        Notification n = awaitNotification(mApp.getString(R.string.gif_ready));
        // Tapping the notification opens GifPlayerActivity2, with the GIF's path in the gif_path
        // extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GifPlayerActivity2.class.getName(), open.getComponent().getClassName());
        String gif = StickmanApp.getGifForName(i.getStringExtra(FramesGeneratorService.EXTRA_NAME));
        assertEquals(gif, open.getStringExtra("gif_path"));

        GifDecoder d = decode(gif);
        // 10 movie frames (9 in-betweens + the last key frame), every second one
        assertEquals(5, d.getFrameCount());
        assertEquals(160, d.getWidth());
        assertEquals(120, d.getHeight());
        assertEquals(30, d.getDelay(0));
        // advance moves the decoder to frame 0 before the first getNextFrame; four more advances
        // reach frame 4, the last, where the stickman has moved, so the two bitmaps differ.
        d.advance();
        Bitmap first = d.getNextFrame();
        for (int k = 1; k < 5; k++) {
            d.advance();
        }
        assertFalse(first.sameAs(d.getNextFrame()));
    }

    @Test
    public void gifIsLimitedToFiveSeconds() throws Exception {
        // 3 * 108 + 1 = 325 movie frames at 60 fps; 300 of them, every second one
        Intent i = new Intent(mApp, FramesGeneratorService.class);
        // Saving the scene and building the intent by hand skips the editor and the share data.
        i.putExtra(FramesGeneratorService.EXTRA_PATH,
                SceneManager.getInstance().saveScene(scene(4, 6), "long").getAbsolutePath());
        i.putExtra(FramesGeneratorService.EXTRA_NAME, "long");
        i.putExtra(FramesGeneratorService.EXTRA_FORMAT, FramesGeneratorService.FORMAT_GIF);
        Robolectric.buildService(FramesGeneratorService.class, i).create().startCommand(0, 1);
        awaitNotification(mApp.getString(R.string.gif_ready));
        // The limit keeps 300 of the 325 movie frames, and every second one of those gives 150 GIF
        // frames.
        assertEquals(150, decode(StickmanApp.getGifForName("long")).getFrameCount());
    }

    @Test
    public void videoExportWritesMp4AndNotifies() throws Exception {
        Intent i = exportFromMenu(scene(2, 6), 40);
        Robolectric.buildService(FramesGeneratorService.class, i).create().startCommand(0, 1);
        // The frame generator starts ProcessingControlService after writing its frames, so the
        // JPEGs can be checked before that service runs.
        Intent pcs = awaitService(ProcessingControlService.class);
        // 109 frames: frame000 ... frame108, three digits
        File tmp = new File(StickmanApp.INTERNAL_TEMP_GENERATE);
        assertTrue(new File(tmp, "frame007.jpeg").isFile());
        assertTrue(new File(tmp, "frame100.jpeg").isFile());
        assertTrue(new File(tmp, "frame108.jpeg").isFile());
        assertFalse(new File(tmp, "frame109.jpeg").exists());
        // Every open descriptor of this process is resolved; none may point at a frame image, so
        // the generator has closed each one.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse("a frame left open", fd.getCanonicalPath().endsWith(".jpeg"));
        }
        // 109 frames = 1816 ms, padded by one second
        String cmd = pcs.getStringArrayExtra("commands")[0];
        // One second added to 1.816 s gives 2.816, written with two decimals as 2.82.
        assertTrue(cmd, cmd.contains("frame%03d.jpeg -y -qscale 1 -t 2.82 "));
        String mp4 = pcs.getStringExtra("fullpath");

        Robolectric.buildService(ProcessingControlService.class, pcs).create().startCommand(0, 1);
        Intent share = awaitService(ShareService.class);
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", mp4).start();
        String duration = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        // The encoded file must last 109/60 s, about 1.82 s, within 0.05 s, and not the padded
        // 2.82 s.
        assertEquals(109 / 60.0, Double.parseDouble(duration), 0.05);

        Robolectric.buildService(ShareService.class, share).create().startCommand(0, 1);
        // local_file is the notification text for a share to sdcard; afterwards the MP4 is still
        // there and the temp frames are gone.
        awaitNotification(mApp.getString(R.string.local_file));
        assertTrue(new File(mp4).isFile());
        assertEquals(0, tmp.list().length);
    }

    @Test
    public void newerJobMakesTheOlderOneGiveWay() throws Exception {
        String path = SceneManager.getInstance().saveScene(scene(2, 6), "jobs").getAbsolutePath();
        ServiceController<FramesGeneratorService> c =
                Robolectric.buildService(FramesGeneratorService.class, video(path, "first")).create();
        c.startCommand(0, 1);
        // Both start commands reach the same service instance; start id 2 carries the second job.
        c.withIntent(video(path, "second")).startCommand(0, 2);
        // awaitService returns the first ProcessingControlService start, so finding "second" shows
        // the first job never got that far.
        Intent pcs = awaitService(ProcessingControlService.class);
        assertEquals("second", pcs.getStringExtra("name"));
    }

    private Intent video(String path, String name) {
        Intent i = new Intent(mApp, FramesGeneratorService.class);
        i.putExtra(FramesGeneratorService.EXTRA_PATH, path);
        i.putExtra(FramesGeneratorService.EXTRA_NAME, name);
        i.putExtra(FramesGeneratorService.EXTRA_FORMAT, FramesGeneratorService.FORMAT_VIDEO);
        // The share bundle is empty because the job only has to reach the video step.
        i.putExtra(FramesGeneratorService.EXTRA_SHARE_DATA, new Bundle());
        return i;
    }

    @Test
    public void cleanTempImagesEmptiesTheTempDir() throws Exception {
        File tmp = new File(StickmanApp.INTERNAL_TEMP_GENERATE);
        // A dot file is made as well, so the cleanup must remove hidden files too.
        assertTrue(new File(tmp, "frame000.jpeg").createNewFile());
        assertTrue(new File(tmp, ".nomedia").createNewFile());
        FramesGeneratorService.cleanTempImages();
        assertEquals(0, tmp.list().length);
        // delete succeeds only on an empty directory, and removing it sets up the
        // missing-directory case.
        assertTrue(tmp.delete());
        // a missing dir is skipped
        FramesGeneratorService.cleanTempImages();
        assertFalse(tmp.exists());
    }
}
