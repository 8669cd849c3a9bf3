/*
 * Keeps one shared current Scene and moves scenes in and out of zip archives. Each load method
 * (empty, intro asset, file path) builds a Scene, calls writeUndo on it and only then makes it
 * current. Reading scans the archive for model.xml and parses it; saving writes the model, the
 * metadata and two PNG thumbnails drawn by an off-screen StickmanView. Thumbnails of packs, saved
 * scenes and items share one LruCache, and saveScene drops the cached thumbs of the name it writes
 * so the next lookup decodes the new file.
 */
package ru.prinoto.stickman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import com.zalivka.commons.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneMetadata;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanView;

/**
 * Holds the scene being edited; reads and writes .ats archives (model.xml, metadata.txt,
 * thumb.png) and keeps thumbnails of packs, items and saved scenes.
 */
public class SceneManager {
    private static final String TAG = "SceneManager";
    public static final String MODEL = "model.xml";
    public static final String METADATA = "metadata.txt";
    public static final String THUMB = "thumb.png";
    public static final String THUMB_BIG = "thumb_big.png";
    public static final String INTRO_TUTORIAL = "tutorial/intro.ats";
    private static final float THUMB_SCALE = 0.25f;

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static SceneManager sInstance;
    private Scene mCurrentScene;
    /**
     * Keys are the name plus "true" or "false" for pack and scene thumbs, and "item:" plus the
     * full name for items, so one item bitmap serves both sizes. With the default sizeOf each
     * bitmap counts as one, so at most 64 are held.
     */
    private final LruCache<String, Bitmap> mThumbs = new LruCache<String, Bitmap>(64);

    /**
     * synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized SceneManager getInstance() {
        if (sInstance == null) {
            sInstance = new SceneManager();
        }
        return sInstance;
    }

    public Scene getCurrentScene() {
        return mCurrentScene;
    }

    public void setCurrentScene(Scene scene) {
        mCurrentScene = scene;
    }

    /** A new scene of the default size with one frame holding a stickman in the middle. */
    public void loadEmptyScene() throws Exception {
        Scene s = new Scene(SceneSize.getDefault());
        Frame f = s.currentFrame();
        // The hip goes at the horizontal centre, 60% of the height down; for an 800 by 480 scene
        // that is (400, 288).
        f.addUnit(makeStickman(f, s.newUnitId(), s.mSize.w / 2f, s.mSize.h * 0.6f));
        // writeUndo runs on the new scene before it becomes current, as in the other load methods.
        s.writeUndo();
        mCurrentScene = s;
    }

    /** A stick figure as one polyline from the hip; coinciding points form its joints. */
    public static Unit makeStickman(Frame f, int id, float x, float y) {
        Unit u = new Unit(f);
        u.mId = id;
        u.mHeadRadius = 15;
        // Offsets from (x, y) with y growing downward: both legs go out to (±20, 50) and back to
        // the hip, the spine rises to (0, -55), both arms go to (±25, -20) and back, and the line
        // ends at (0, -75), 75 above the hip.
        float[][] pts = {{0, 0}, {-20, 50}, {0, 0}, {20, 50}, {0, 0}, {0, -55}, {-25, -20}, {0, -55},
            {25, -20}, {0, -55}, {0, -75}};
        for (float[] p : pts) {
            u.addPoint(new UPoint(x + p[0], y + p[1]));
        }
        // Called once after every point is added, so the box covers the whole figure.
        u.updateBoundingBox();
        return u;
    }

    public void loadIntroTutorial() throws Exception {
        // The tutorial is read from the APK assets, not from storage.
        InputStream in = StickmanApp.sInstance.getAssets().open(INTRO_TUTORIAL);
        try {
            Scene s = readScene(in);
            s.writeUndo();
            mCurrentScene = s;
        } finally {
            in.close();
        }
    }

    public void loadFromPath(String path) throws Exception {
        Scene s = getSceneFromPath(path);
        s.writeUndo();
        mCurrentScene = s;
    }

    /**
     * Parses an archive without touching the current scene; the file stream is closed even if
     * parsing throws.
     */
    public Scene getSceneFromPath(String path) throws Exception {
        InputStream in = new FileInputStream(path);
        try {
            return readScene(in);
        } finally {
            in.close();
        }
    }

    /**
     * Entries are read in order and the bytes of the last one named model.xml are kept; all others
     * are skipped. When there is none an IOException is thrown, so Scene.fromXml never gets null.
     */
    private static Scene readScene(InputStream archive) throws Exception {
        ZipInputStream zin = new ZipInputStream(archive);
        byte[] model = null;
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            if (MODEL.equals(e.getName())) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IOUtils.copyLarge(zin, bos);
                model = bos.toByteArray();
            }
        }
        if (model == null) {
            throw new IOException("No " + MODEL + " in the scene archive");
        }
        return Scene.fromXml(model);
    }

    /** Writes the scene to SAVED_DIR/<name>.ats with its metadata and thumbnails. */
    public File saveScene(Scene scene, String name) throws IOException {
        // FileOutputStream truncates, so an existing archive of that name is overwritten.
        File file = new File(StickmanApp.getSaveArchiveName(name));
        SceneMetadata meta = new SceneMetadata();
        meta.mName = name;
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        try {
            putEntry(out, MODEL, scene.toXml().getBytes("UTF-8"));
            putEntry(out, METADATA, meta.toText().getBytes("UTF-8"));
            // An off-screen view with bound drawing off renders the scene's current frame: the
            // small thumb at 0.25 scale, the big one at 0.5.
            StickmanView view = new StickmanView(StickmanApp.sInstance, true);
            view.mDrawBound = false;
            view.setScene(scene);
            putEntry(out, THUMB, png(view.makeBitmapFromCurrentFrame(THUMB_SCALE)));
            putEntry(out, THUMB_BIG, png(view.makeBitmapFromCurrentFrame(THUMB_SCALE * 2)));
        } finally {
            out.close();
        }
        // These keys match the ones getSceneThumb builds. They are removed only after the archive
        // has been closed without an exception, so the next lookup decodes the new thumbnails.
        mThumbs.remove(name + true);
        mThumbs.remove(name + false);
        return file;
    }

    /**
     * PNG is lossless, so the quality of 100 has no effect. The bitmap is recycled here, so
     * callers must not use it afterwards.
     */
    private static byte[] png(Bitmap bm) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
        bm.recycle();
        return bos.toByteArray();
    }

    /**
     * Each call writes one entry and closes it before the next one starts.
     */
    private static void putEntry(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    /** Names of the packs installed in PACKS_DIR, sorted. */
    public static Collection<String> getAvailablePacks() {
        List<String> packs = new ArrayList<String>();
        // listFiles gives null when the folder is missing; then the list holds only the download
        // row.
        File[] dirs = new File(StickmanApp.PACKS_DIR).listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                // Only folders that contain a manifest.xml file count as packs.
                if (d.isDirectory() && new File(d, "manifest.xml").isFile()) {
                    packs.add(d.getName());
                }
            }
        }
        Collections.sort(packs);
        // the row that downloads more packs (first of the unweighted, so the chooser lists it after
        // all other packs, just above the user pack)
        packs.add(0, Manifest.DOWNLOAD_PACK);
        return packs;
    }

    /** Thumbnail of a pack (its thumb.png) or of a saved scene of that name. */
    public Bitmap getSceneThumb(String name, boolean big) {
        String key = name + big;
        Bitmap bm = mThumbs.get(key);
        if (bm == null) {
            // A pack thumb wins over a saved scene of the same name. It ignores the big flag, so
            // both keys decode the same file.
            File packThumb = new File(StickmanApp.PACKS_DIR + "/" + name, THUMB);
            if (packThumb.isFile()) {
                bm = BitmapFactory.decodeFile(packThumb.getAbsolutePath());
            } else {
                bm = fromZip(StickmanApp.getSaveArchiveName(name), big ? THUMB_BIG : THUMB);
            }
            // Failed decodes are not cached, so a missing thumbnail is looked up again on every
            // call.
            if (bm != null) {
                mThumbs.put(key, bm);
            }
        }
        return bm;
    }

    /** thumb.png of the item "<pack>:<item>" (a pack's .ati, else a custom item's). */
    public Bitmap getCachedItemThumb(String fullName, boolean big) {
        String key = "item:" + fullName;
        Bitmap bm = mThumbs.get(key);
        if (bm == null) {
            bm = fromZip(Scene.findItemFile(fullName).getAbsolutePath(), THUMB);
            if (bm != null) {
                mThumbs.put(key, bm);
            }
        }
        return bm;
    }

    public void clearBitmapsCache() {
        mThumbs.evictAll();
    }

    /**
     * Returns null when the file or the entry is missing, when decoding fails, or after a logged
     * IOException. The return expression is evaluated, so decoding has finished, before the
     * finally block closes the zip.
     */
    private static Bitmap fromZip(String path, String entry) {
        if (!new File(path).isFile()) {
            return null;
        }
        try {
            ZipFile zip = new ZipFile(path);
            try {
                ZipEntry e = zip.getEntry(entry);
                return e == null ? null : BitmapFactory.decodeStream(zip.getInputStream(e));
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "No " + entry + " in " + path, e);
            return null;
        }
    }
}
