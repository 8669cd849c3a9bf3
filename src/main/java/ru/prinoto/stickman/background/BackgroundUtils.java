/*
 * Shared cache of up to 16 background thumbnails. On a miss, create loads the full background
 * "common" plus the key, scales it to a square of bg_thumb_size and frees the full bitmap.
 */
package ru.prinoto.stickman.background;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.BackgroundData;

/**
 * Thumbnails of the embedded backgrounds, keyed ":<name>" (made on first use).
 */
public class BackgroundUtils {

    public static LruCache<String, Bitmap> sThumbsCache = new LruCache<String, Bitmap>(16) {
        @Override
        protected Bitmap create(String key) {
            Bitmap full = BackgroundData.load("common" + key);
            // Returning null leaves the key uncached, so get returns null and tries again next
            // time.
            if (full == null) {
                return null;
            }
            int size = (int) StickmanApp.sInstance.getResources().getDimension(R.dimen.bg_thumb_size);
            Bitmap thumb = Bitmap.createScaledBitmap(full, size, size, true);
            // createScaledBitmap can return its input when the size already matches; only a
            // separate copy lets the original be recycled.
            if (thumb != full) {
                full.recycle();
            }
            return thumb;
        }
    };
}
