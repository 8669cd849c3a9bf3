package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.util.LruCache;

import ru.prinoto.stickman.SceneManager;

/**
 * Cache of background pictures by scene background string; "%" means the current scene's one.
 */
public class BackgroundBitmapsHeap {
    public static final String CURRENT = "%";
    private static BackgroundBitmapsHeap sInstance;

    /**
     * Holds at most 6 pictures, counted per entry. On a miss, create loads the picture; a null
     * result is not stored, so a missing background is looked up again on the next get.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(6) {
        @Override
        protected Bitmap create(String key) {
            return BackgroundData.load(key);
        }
    };

    public static synchronized BackgroundBitmapsHeap getInstance() {
        if (sInstance == null) {
            sInstance = new BackgroundBitmapsHeap();
        }
        return sInstance;
    }

    public Bitmap get(String key) {
        // "%" resolves to the current scene's background; no scene or an empty background gives
        // null.
        if (CURRENT.equals(key)) {
            Scene s = SceneManager.getInstance().getCurrentScene();
            key = s == null ? null : s.mBackground;
        }
        if (key == null || key.length() == 0) {
            return null;
        }
        return mCache.get(key);
    }

    public void evictAll() {
        mCache.evictAll();
    }
}
