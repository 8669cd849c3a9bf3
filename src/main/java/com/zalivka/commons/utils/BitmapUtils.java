package com.zalivka.commons.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap loading helpers.
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * Decodes the image at uri subsampled by a power of two while it stays at least maxW x maxH
     * (fitInside false: it can still cover that size) or, with fitInside, scaled down to fit into
     * maxW x maxH. Returns null when the image can't be read or memory runs out.
     */
    public static Bitmap getSafeOptimizedBitmap(Context ctx, Uri uri, int maxW, int maxH, boolean fitInside) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This first pass reads only the size, so no pixels are allocated.
            bounds.inJustDecodeBounds = true;
            decode(ctx, uri, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            // Doubles the sample size while one more halving still covers maxW x maxH. For a
            // 4000x3000 image and 1000x700: 2 gives 2000x1500, 4 gives 1000x750, and 8 would give
            // 500x375, so 4 is kept.
            while (bounds.outWidth / (opts.inSampleSize * 2) >= maxW
                    && bounds.outHeight / (opts.inSampleSize * 2) >= maxH) {
                opts.inSampleSize *= 2;
            }
            Bitmap bm = decode(ctx, uri, opts);
            if (bm == null || !fitInside) {
                return bm;
            }
            // The smaller ratio makes both sides fit. A ratio of 1 or more means the bitmap
            // already fits and is returned as is.
            float ratio = Math.min(maxW / (float) bm.getWidth(), maxH / (float) bm.getHeight());
            if (ratio >= 1f) {
                return bm;
            }
            // At least 1 pixel per side, so a thin image never scales to a zero size.
            Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1, (int) (bm.getWidth() * ratio)),
                    Math.max(1, (int) (bm.getHeight() * ratio)), true);
            // The unscaled bitmap is no longer needed, and recycling frees its pixels at once.
            bm.recycle();
            return scaled;
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + uri, e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory on " + uri, e);
        }
        return null;
    }

    private static Bitmap decode(Context ctx, Uri uri, BitmapFactory.Options opts) throws IOException {
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        // A null stream is treated like a read failure.
        if (in == null) {
            throw new IOException("No stream for " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
