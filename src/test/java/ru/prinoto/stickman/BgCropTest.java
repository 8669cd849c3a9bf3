/*
 * Robolectric tests of the background crop screen and of its entry from the editor menu. Each
 * source (an embedded svg, a pack zip, a gallery picture) must come out exactly at the W x H frame
 * given by the "w" and "h" extras. The result is written to ~bg.jpg in INTERNAL_UTIL and returned
 * in the "bm" extra. Embedded names that do not resolve must close the screen.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.zalivka.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;

@RunWith(RobolectricTestRunner.class)
public class BgCropTest {

    private static final int W = 320;
    private static final int H = 240;

    /**
     * A Uri source becomes a boolean flag under the key plus the intent data; any other value is
     * passed as the embedded name string.
     */
    private Intent crop(String key, Object value) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BgCropActivity2.class).putExtra("w", W).putExtra("h", H);
        return value instanceof Uri ? i.putExtra(key, true).setData((Uri) value) : i.putExtra(key, (String) value);
    }

    /** Runs the crop screen, taps apply and returns the written picture. */
    private Bitmap apply(Intent intent) throws Exception {
        BgCropActivity2 a = Robolectric.buildActivity(BgCropActivity2.class, intent).setup().get();
        // Apply is tapped without any gesture, so the crop uses the placement the screen starts
        // with.
        a.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.bg_apply).performClick();
        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        String path = sa.getResultIntent().getStringExtra("bm");
        assertEquals(new File(StickmanApp.INTERNAL_UTIL, "~bg.jpg").getAbsolutePath(), path);
        FileInputStream in = new FileInputStream(path);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * JPEG is lossy, so each colour channel only needs to be within 24 of the expected value;
     * alpha is not compared. The hex of the actual pixel serves as the failure message.
     */
    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    private static void packBackground() throws Exception {
        // Writes a pack zip holding one 100x80 bg.png. A freshly created ARGB_8888 bitmap is fully
        // transparent.
        File zip = new File(BackgroundData.pathToExternalPackZip("pack:mypack.sky"));
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("bg.png"));
        Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void editorBackgroundEntryCropsAndSetsCustomBackground() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity2.class)
                .putExtra(MainActivity2.EXTRA_LOAD_BG, "common:green");
        MainActivity2 editor = Robolectric.buildActivity(MainActivity2.class, start).setup().get();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        // Menu item 23 is expected to start the crop screen for a result, with the scene's
        // background as the embedded name.
        shadowOf(editor).clickMenuItem(23);
        shadowOf(Looper.getMainLooper()).idle();
        Intent cropIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("common:green", cropIntent.getStringExtra(BgCropActivity2.EXTRA_EMBEDDED));

        BgCropActivity2 a = Robolectric.buildActivity(BgCropActivity2.class, cropIntent).setup().get();
        a.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.bg_apply).performClick();
        // Hands the crop result back to the editor, as the system would after the crop screen
        // finishes.
        shadowOf(editor).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // A cropped background is stored as "custom:<name>"; substring(7) drops that
        // seven-character prefix to find the zip.
        assertTrue(scene.mBackground, scene.mBackground.startsWith("custom:"));
        Bitmap bg = ZipUtils.getBitmap(BackgroundData.pathToCustomZip(scene.mBackground.substring(7)), "bg.jpg");
        // The stored picture has the scene's size, not the size of its source.
        assertEquals(scene.mSize.w, bg.getWidth());
        assertEquals(scene.mSize.h, bg.getHeight());

        // a pack's background "<pack>.<bg>" opens in the crop screen too
        packBackground();
        scene.mBackground = "mypack.sky";
        shadowOf(editor).clickMenuItem(23);
        shadowOf(Looper.getMainLooper()).idle();
        cropIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The screen not finishing shows that it could load the pack background named in the
        // intent.
        assertFalse(Robolectric.buildActivity(BgCropActivity2.class, cropIntent).setup().get().isFinishing());
    }

    @Test
    public void cropOutputSizeEqualsCropFrameForEverySource() throws Exception {
        // embedded svg (green sky over a darker ground), rendered to the frame size
        Bitmap svg = apply(crop(BgCropActivity2.EXTRA_EMBEDDED, ":green"));
        assertEquals(W, svg.getWidth());
        assertEquals(H, svg.getHeight());
        // Samples taken 20 px from the top and from the bottom check the sky and ground colours of
        // the rendered svg.
        assertNear(0xff66bb6a, svg.getPixel(W / 2, 20));
        assertNear(0xff2e7d32, svg.getPixel(W / 2, H - 20));

        // a pack background zip
        packBackground();
        Bitmap pack = apply(crop(BgCropActivity2.EXTRA_EMBEDDED, "pack:mypack.sky"));
        assertEquals(W, pack.getWidth());
        assertEquals(H, pack.getHeight());

        // a gallery picture, larger than the frame
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        // The picture is larger than the frame in both directions, so the frame centre lands on
        // blue pixels.
        Bitmap big = Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.BLUE);
        FileOutputStream fos = new FileOutputStream(pic);
        big.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
        Bitmap gallery = apply(crop(BgCropActivity2.EXTRA_EXTERNAL, Uri.fromFile(pic)));
        assertEquals(W, gallery.getWidth());
        assertEquals(H, gallery.getHeight());
        assertNear(Color.BLUE, gallery.getPixel(W / 2, H / 2));
    }

    @Test
    public void badEmbeddedNameFinishes() {
        // One name with an unknown part after the colon, and one with an unknown part before it.
        for (String bad : new String[] {":nosuch", "nosuch:green"}) {
            BgCropActivity2 a = Robolectric.buildActivity(BgCropActivity2.class,
                    crop(BgCropActivity2.EXTRA_EMBEDDED, bad)).setup().get();
            assertTrue(bad, a.isFinishing());
        }
    }
}
