package ru.prinoto.stickman.units;

import android.text.TextUtils;
import android.util.Log;

import com.zalivka.commons.utils.IOUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioManager;

/**
 * An animation: key frames of units, the current frame, size, background, speed and sound.
 */
public class Scene {
    private static final String TAG = "Scene";
    /**
     * Holds at most 30 snapshots; the oldest one is dropped first.
     */
    private static final int UNDO_DEPTH = 30;
    /** Index into AppSettings.INTERFRAMES_NUMBER; 3 is the medium speed. */
    public static final int DEFAULT_SPEED = 3;

    public SceneSize mSize;
    /** "" for none, "common:<name>", "custom:<file>" or "<pack>.<bg>". */
    public String mBackground = "";
    public int mSpeed = DEFAULT_SPEED;
    public AudioManager.AudioData mAudioData = new AudioManager.AudioData();

    private final List<Frame> mFrames = new ArrayList<Frame>();
    private int mCurrent;
    private int[] mActiveRange;
    private int mNextUnitId = 1;
    private final LinkedList<Snapshot> mUndo = new LinkedList<Snapshot>();

    private static class Snapshot {
        /**
         * Snapshots hold frame copies, so later edits to the live frames never reach them.
         */
        final List<Frame> mFrames = new ArrayList<Frame>();
        int mCurrent;
    }

    public Scene() {
    }

    public Scene(SceneSize size) {
        mSize = size;
        mFrames.add(new Frame());
    }

    public List<Frame> getFrames() {
        return mFrames;
    }

    public int getFramesNumber() {
        return mFrames.size();
    }

    public int getCurrentIndex() {
        return mCurrent;
    }

    public void setFrame(int index) {
        // Clamped to 0..size-1. With no frames this gives 0.
        mCurrent = Math.max(0, Math.min(index, mFrames.size() - 1));
    }

    public Frame currentFrame() {
        // Also clamps, so a movie's mCurrent of -1 reads frame 0.
        return mFrames.get(Math.max(0, Math.min(mCurrent, mFrames.size() - 1)));
    }

    /**
     * Steps to the next frame; a movie starts before its first frame, so the first call shows
     * frame 0. False when there is no next frame.
     */
    public boolean showNext() {
        // A movie starts at -1, so the first call moves it to frame 0.
        if (mCurrent + 1 >= mFrames.size()) {
            return false;
        }
        mCurrent++;
        return true;
    }

    public void ffToEnd() {
        setFrame(mFrames.size() - 1);
    }

    /** Inserts a copy of the current frame after it and makes the copy current. */
    public void addFrame() {
        mFrames.add(mCurrent + 1, currentFrame().copy());
        mCurrent++;
    }

    /** {first, last}, inclusive; without a range set, only the current frame. */
    public int[] getActiveRange() {
        // The stored ends are capped at the last index, because frames can be removed after the
        // range was set.
        if (mActiveRange == null) {
            return new int[] {mCurrent, mCurrent};
        }
        int last = mFrames.size() - 1;
        return new int[] {Math.min(mActiveRange[0], last), Math.min(mActiveRange[1], last)};
    }

    public void setActiveRange(int first, int last) {
        // Stored in order: setActiveRange(5, 2) keeps {2, 5}.
        mActiveRange = new int[] {Math.min(first, last), Math.max(first, last)};
    }

    public List<Frame> getActiveFrames() {
        int[] r = getActiveRange();
        // A new list, but the Frame objects are the scene's own, so edits to them change the
        // scene.
        return new ArrayList<Frame>(mFrames.subList(r[0], r[1] + 1));
    }

    public boolean isItemUsed(String itemName) {
        for (Frame f : mFrames) {
            for (Unit u : f.getUnits()) {
                if (TextUtils.equals(itemName, u.mItemName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int newUnitId() {
        // Ids start at 1 and only grow; fromXml moves the counter past every loaded id.
        return mNextUnitId++;
    }

    /** Records the scene as it is now; undo goes back to the record before. */
    public void writeUndo() {
        Snapshot s = new Snapshot();
        for (Frame f : mFrames) {
            s.mFrames.add(f.copy());
        }
        s.mCurrent = mCurrent;
        // The last record always stands for the present state.
        mUndo.addLast(s);
        if (mUndo.size() > UNDO_DEPTH) {
            mUndo.removeFirst();
        }
    }

    public boolean canUndo() {
        // Needs two records: the last one is the present state, and the one before it is the
        // target.
        return mUndo.size() > 1;
    }

    public boolean undo() {
        if (!canUndo()) {
            return false;
        }
        // Drops the present state's record. The new last record is restored and stays in the list
        // as the present state. Frames are copied again so that record is left untouched for a
        // later undo.
        mUndo.removeLast();
        Snapshot s = mUndo.getLast();
        mFrames.clear();
        for (Frame f : s.mFrames) {
            mFrames.add(f.copy());
        }
        setFrame(s.mCurrent);
        return true;
    }

    /**
     * The movie of the key frames in range ({first, last}, or all for null): between each two
     * key frames AppSettings.INTERFRAMES_NUMBER[mSpeed] frames, the first one the key frame and
     * the rest interpolated, then the last key frame. Null when there is nothing to show.
     */
    public Scene generateMovie(int[] range) {
        if (mFrames.isEmpty()) {
            return null;
        }
        // For example, range {1, 3} with inter 4 gives 2 gaps × 4 + 1 = 9 frames, with t = 0,
        // 0.25, 0.5 and 0.75 in each gap.
        int first = range == null ? 0 : Math.max(0, range[0]);
        int last = range == null ? mFrames.size() - 1 : Math.min(range[1], mFrames.size() - 1);
        if (first > last) {
            return null;
        }
        int inter = StickmanApp.getSettings().INTERFRAMES_NUMBER[mSpeed];
        Scene movie = new Scene();
        movie.mSize = mSize;
        movie.mBackground = mBackground;
        movie.mSpeed = mSpeed;
        // Size, background and audio data are the same objects as the scene's, not copies.
        movie.mAudioData = mAudioData;
        for (int i = first; i < last; i++) {
            Frame from = mFrames.get(i);
            Frame to = mFrames.get(i + 1);
            for (int k = 0; k < inter; k++) {
                movie.mFrames.add(from.interpolate(to, k / (float) inter));
            }
        }
        movie.mFrames.add(mFrames.get(last).copy());
        // -1, so the first showNext shows frame 0.
        movie.mCurrent = -1;
        return movie;
    }

    public static long playtimeInMs(Scene movie) {
        // Frames × 1000 / FPS; 9 frames at 12 FPS give 750 ms. The long multiply keeps large frame
        // counts from overflowing int.
        return movie.getFramesNumber() * 1000L / StickmanApp.getSettings().FPS;
    }

    /**
     * Puts the item's units on frames at the insert point and returns the one on the current
     * frame (or on the first of frames).
     */
    public Unit instantiateItemOnFrames(Manifest.Item item, UPoint at, List<Frame> frames) {
        String fullName = item.makeFullName();
        try {
            return instantiateItemFile(findItemFile(fullName).getAbsolutePath(), fullName, at, frames);
        } catch (Exception e) {
            Log.e(TAG, "Cannot add " + fullName, e);
            return null;
        }
    }

    /** The archive of item "<pack>:<item>": PACKS_DIR/<pack>/<item>.ati, else a custom item's. */
    public static File findItemFile(String fullName) {
        // Without a colon, the whole name is the file name and the pack part is empty, so the
        // first try is directly under PACKS_DIR. The returned file may not exist; opening it then
        // fails in the caller.
        int colon = fullName.indexOf(':');
        String file = fullName.substring(colon + 1) + StickmanApp.EXT_ITEM;
        File f = new File(StickmanApp.PACKS_DIR + "/" + (colon < 0 ? "" : fullName.substring(0, colon)), file);
        if (!f.isFile()) {
            f = new File(StickmanApp.CUSTOM_ITEMS_DIR, file);
        }
        if (!f.isFile()) {
            f = new File(StickmanApp.CUSTOM_ITEMS_DIR_RO, file);
        }
        return f;
    }

    /**
     * Reads assets.xml of the .ati archive at atiPath and puts its units on frames, shifted to
     * the insert point; the copies on all frames share ids.
     */
    public Unit instantiateItemFile(String atiPath, String fullName, UPoint at, List<Frame> frames)
            throws Exception {
        // The zip is closed before units are built. That works because parse reads the entry fully
        // into memory first.
        ZipFile zip = new ZipFile(atiPath);
        List<Element> elements;
        try {
            ZipEntry entry = zip.getEntry("assets.xml");
            if (entry == null) {
                throw new IOException("No assets.xml in " + atiPath);
            }
            elements = unitElements(parse(zip.getInputStream(entry)).getDocumentElement());
        } finally {
            zip.close();
        }
        // One id per unit element, drawn before the loop, so a unit has the same id on every
        // frame; interpolate matches units by that id.
        int[] ids = new int[elements.size()];
        for (int j = 0; j < ids.length; j++) {
            ids[j] = newUnitId();
        }
        Unit result = null;
        for (Frame frame : frames) {
            for (int j = 0; j < ids.length; j++) {
                Unit u = Unit.fromXml(elements.get(j), frame, at.x, at.y);
                u.mId = ids[j];
                u.mItemName = fullName;
                frame.addUnit(u);
                // Returns the first unit of the item: on the current frame if it is among frames,
                // else on the first of frames. Returns null when the file holds no units.
                if (j == 0 && (result == null || frame == currentFrame())) {
                    result = u;
                }
            }
        }
        return result;
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        // Locale.US keeps the digits ASCII. The "fps" attribute holds mSpeed, the speed index.
        sb.append(String.format(Locale.US, "<scene w=\"%d\" h=\"%d\" bg=\"%s\" fps=\"%d\" audio=\"%s\" audiofile=\"%s\">\n",
                mSize.w, mSize.h, mBackground, mSpeed, mAudioData.mMode.name(), mAudioData.mFile));
        for (Frame f : mFrames) {
            f.toXml(sb);
        }
        sb.append("</scene>\n");
        return sb.toString();
    }

    public static Scene fromXml(byte[] xml) throws Exception {
        Element root = parse(new ByteArrayInputStream(xml)).getDocumentElement();
        Scene s = new Scene();
        s.mSize = SceneSize.findSize(Integer.parseInt(root.getAttribute("w")), Integer.parseInt(root.getAttribute("h")));
        s.mBackground = root.getAttribute("bg");
        // A missing "fps" keeps DEFAULT_SPEED, and a missing "audio" keeps the default AudioData.
        if (root.hasAttribute("fps")) {
            s.mSpeed = Integer.parseInt(root.getAttribute("fps"));
        }
        if (root.hasAttribute("audio")) {
            s.mAudioData.mMode = AudioManager.MODE.valueOf(root.getAttribute("audio"));
            s.mAudioData.mFile = root.getAttribute("audiofile");
        }
        // Finds frame elements at any depth, in document order.
        NodeList frames = root.getElementsByTagName("frame");
        for (int i = 0; i < frames.getLength(); i++) {
            Frame f = new Frame();
            List<Element> units = unitElements((Element) frames.item(i));
            for (int j = 0; j < units.size(); j++) {
                Unit u = Unit.fromXml(units.get(j), f, 0, 0);
                if (!units.get(j).hasAttribute("id")) {
                    // Without ids the units of the frames match by their order.
                    u.mId = j + 1;
                }
                f.addUnit(u);
                // Keeps newUnitId above every loaded id, so added units never clash with them.
                s.mNextUnitId = Math.max(s.mNextUnitId, u.mId + 1);
            }
            s.mFrames.add(f);
        }
        // A file without frames still gets one empty frame, so currentFrame always has something
        // to return.
        if (s.mFrames.isEmpty()) {
            s.mFrames.add(new Frame());
        }
        return s;
    }

    /**
     * Direct children only; unit elements nested deeper are not collected.
     */
    private static List<Element> unitElements(Element parent) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "unit".equals(n.getNodeName())) {
                out.add((Element) n);
            }
        }
        return out;
    }

    static Document parse(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        IOUtils.copyLarge(in, bos);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(bos.toByteArray()));
    }
}
