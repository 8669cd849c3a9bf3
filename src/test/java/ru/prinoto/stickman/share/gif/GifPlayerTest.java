/*
 * Tests both GIF player activities on a three-frame GIF written in setUp: GifPlayerActivity shows
 * it through GifAnimationDrawable, and GifPlayerActivity2 through the android-gif-drawable
 * GifDrawable. Each player gets the path and the share_only flag as extras. Pressing share must
 * start an ACTION_SEND for image/gif with the GIF's file Uri, which resolves because setUp
 * registers an activity to receive it. GifPlayerActivity2 must also share and finish at once when
 * share_only is set, and finish when the path is empty.
 */
package ru.prinoto.stickman.share.gif;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import pl.droidsonroids.gif.GifDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GifPlayerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private String mGif;

    @Before
    public void setUp() throws Exception {
        File f = new File(mApp.getCacheDir(), "three.gif");
        FileOutputStream out = new FileOutputStream(f);
        AnimatedGifEncoder enc = new AnimatedGifEncoder();
        // At 10 frames per second each frame lasts 100 ms and the whole GIF 300 ms, which the
        // tests check.
        enc.setFrameRate(10);
        enc.start(out);
        // The frames are solid red, green and blue, so colour alone tells the first frame from the
        // others.
        for (int c : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
            Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            b.eraseColor(c);
            enc.addFrame(b);
        }
        enc.finish();
        out.close();
        mGif = f.getAbsolutePath();
        // an app that takes ACTION_SEND image/gif
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "org.example.send";
        ri.activityInfo.name = "org.example.send.Send";
        // Without a match for ACTION_SEND with image/gif, the share intent would have nowhere to
        // go.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/gif"), ri);
    }

    private Intent player(Class<?> cls, String path, boolean shareOnly) {
        return new Intent(mApp, cls).putExtra("gif_path", path).putExtra("share_only", shareOnly);
    }

    private void assertShared(Activity a) {
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/gif", sent.getType());
        assertEquals(Uri.parse("file://" + mGif), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The first frame shows first: red, not the green or blue drawn over nothing. */
    private static void assertRed(Bitmap b) {
        // (20, 15) is the centre of the 40 by 30 frame; the thresholds leave room for GIF colour
        // quantisation.
        int px = b.getPixel(20, 15);
        assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.green(px) < 60 && Color.blue(px) < 60);
    }

    @Test
    public void animationPlayerShowsAndShares() {
        Activity a = Robolectric.buildActivity(GifPlayerActivity.class,
                player(GifPlayerActivity.class, mGif, false)).setup().get();
        GifAnimationDrawable d = (GifAnimationDrawable)
                ((ImageView) a.findViewById(R.id.gif_viewer)).getDrawable();
        assertEquals(3, d.getNumberOfFrames());
        assertEquals(100, d.getDuration(0));
        assertRed(((BitmapDrawable) d.getFrame(0)).getBitmap());
        // The drawable is already running after setup, with no action from the test.
        assertTrue(d.isRunning());
        a.findViewById(R.id.gif_share).performClick();
        assertShared(a);
    }

    @Test
    public void gifDrawablePlayerAnimatesAndShares() {
        Activity a = Robolectric.buildActivity(GifPlayerActivity2.class,
                player(GifPlayerActivity2.class, mGif, false)).setup().get();
        GifDrawable d = (GifDrawable)
                ((ImageView) a.findViewById(R.id.gif_viewer2)).getDrawable();
        assertEquals(3, d.getNumberOfFrames());
        assertEquals(300, d.getDuration());
        // Seeking to 0 fixes the starting point, so the frame drawn next is the first one.
        d.seekTo(0);
        int before = d.getCurrentFrameIndex();
        Bitmap shown = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(shown));
        assertRed(shown);
        // 150 ms is past the end of the 100 ms first frame, so the frame index must have moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNotEquals(before, d.getCurrentFrameIndex());
        a.findViewById(R.id.gif_share).performClick();
        assertShared(a);
        // share_only shares and finishes; an empty path finishes
        a = Robolectric.buildActivity(GifPlayerActivity2.class,
                player(GifPlayerActivity2.class, mGif, true)).setup().get();
        // With share_only set the share starts during setup, before any button is pressed.
        assertShared(a);
        assertTrue(a.isFinishing());
        a = Robolectric.buildActivity(GifPlayerActivity2.class,
                player(GifPlayerActivity2.class, "", false)).setup().get();
        assertTrue(a.isFinishing());
    }
}
