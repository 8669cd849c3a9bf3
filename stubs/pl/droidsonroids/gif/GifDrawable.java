// Stand-in for pl.droidsonroids.gif.GifDrawable (the android-gif-drawable library, native code
// that can't be had here): decodes the GIF with glide's GifDecoder, plays its frames with their
// delays, and is the player a MediaController drives.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.MediaController;

import com.bumptech.glide.gifdecoder.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends Drawable implements MediaController.MediaPlayerControl {

    private final Bitmap[] mFrames;
    private final int[] mDelays;
    private final int mDuration;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int mCurrent;
    private boolean mPlaying = true;

    private final Runnable mAdvance = new Runnable() {
        @Override
        public void run() {
            // The frame index wraps to the first frame and plays forever, with no regard to the
            // GIF's loop count; the library's GifDrawable honours that count and stops after the
            // last loop.
            mCurrent = (mCurrent + 1) % mFrames.length;
            invalidateSelf();
            scheduleNext();
        }
    };

    public GifDrawable(String filePath) throws IOException {
        File f = new File(filePath);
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
            if (decoder.read(in, (int) f.length()) != GifDecoder.STATUS_OK
                    || decoder.getFrameCount() == 0) {
                throw new IOException("Not a readable GIF: " + filePath);
            }
        } finally {
            in.close();
        }
        int n = decoder.getFrameCount();
        mFrames = new Bitmap[n];
        mDelays = new int[n];
        int total = 0;
        // Every frame is decoded into its own bitmap before the constructor returns. The library's
        // GifDrawable instead decodes frames one at a time into a single buffer bitmap as it
        // plays.
        for (int i = 0; i < n; i++) {
            mFrames[i] = decoder.getNextFrame();
            decoder.advance();
            mDelays[i] = decoder.getDelay(i);
            total += mDelays[i];
        }
        mDuration = total;
    }

    private void scheduleNext() {
        unscheduleSelf(mAdvance);
        if (mPlaying && mFrames.length > 1) {
            scheduleSelf(mAdvance, SystemClock.uptimeMillis() + Math.max(10, mDelays[mCurrent]));
        }
    }

    public int getNumberOfFrames() {
        return mFrames.length;
    }

    public int getCurrentFrameIndex() {
        return mCurrent;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            scheduleNext();
        } else {
            unscheduleSelf(mAdvance);
        }
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap frame = mFrames[mCurrent];
        if (frame != null) {
            canvas.drawBitmap(frame, null, getBounds(), mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mFrames[0] == null ? -1 : mFrames[0].getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mFrames[0] == null ? -1 : mFrames[0].getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        mPlaying = true;
        scheduleNext();
    }

    @Override
    public void pause() {
        mPlaying = false;
        unscheduleSelf(mAdvance);
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public int getCurrentPosition() {
        int pos = 0;
        for (int i = 0; i < mCurrent; i++) {
            pos += mDelays[i];
        }
        return pos;
    }

    @Override
    public void seekTo(int pos) {
        int i = 0;
        int t = mDelays[0];
        while (i < mFrames.length - 1 && t <= pos) {
            i++;
            t += mDelays[i];
        }
        mCurrent = i;
        invalidateSelf();
        scheduleNext();
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public int getBufferPercentage() {
        return 100;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
