package ru.prinoto.stickman.share.gif;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.bumptech.glide.gifdecoder.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.prinoto.stickman.StickmanApp;

/**
 * An AnimationDrawable made of the frames of a GIF file, each shown for its own delay. The frames
 * are decoded with glide's GifDecoder.
 */
public class GifAnimationDrawable extends AnimationDrawable {

    private static final String TAG = "GifAnimationDrawable";

    /**
     * @param inline true: the animation starts by itself once the frames are in (the player sets
     *               it as the image and expects it to run); false: it waits for start().
     */
    public GifAnimationDrawable(File f, boolean inline) throws IOException {
        // obtain always allocates a new bitmap and release does nothing, so no bitmap handed to a
        // frame below is ever taken back for reuse.
        GifDecoder decoder = new GifDecoder(new GifDecoder.BitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }

            @Override
            public void release(Bitmap bitmap) {
            }
        });
        InputStream in = new FileInputStream(f);
        try {
            // The whole file is read here, and the stream is closed right after; the loop below
            // decodes from what the decoder keeps.
            int status = decoder.read(in, (int) f.length());
            // A file with zero frames also counts as unreadable, so a constructed drawable always
            // has at least one frame.
            if (status != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
                throw new IOException("Not a readable GIF: " + f + " (status " + status + ")");
            }
        } finally {
            in.close();
        }
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            Bitmap frame = decoder.getNextFrame();
            if (frame == null) {
                throw new IOException("Broken frame " + i + " in " + f);
            }
            // getNextFrame renders the current frame and advance moves on for the next pass. The
            // delay is looked up by index i, so it belongs to this frame whatever the decoder's
            // position.
            decoder.advance();
            addFrame(new BitmapDrawable(StickmanApp.sInstance.getResources(), frame),
                    decoder.getDelay(i));
        }
        Log.d(TAG, f.getName() + ": " + decoder.getFrameCount() + " frames");
        if (inline) {
            // runs as soon as a view hosts it
            start();
        }
    }
}
