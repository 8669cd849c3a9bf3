/*
 * Keeps a static catalogue of scene dimensions, built once when the class loads: four portrait
 * presets, four landscape presets, a padded full-screen copy and a 1280x720 size. Lookups pick
 * from it by orientation, by id, or by width and height. The full-screen entries are derived from
 * the screen dimensions divided by ScrProps.getMultiplier().
 */
package ru.prinoto.stickman.units;

import android.support.v7.appcompat.R;

import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.StickmanApp;

/**
 * Screen sizes for the scene
 *
 */
public class SceneSize {
    public int w;
    public int h;

    public String mName;

    public int id;

    public SceneSize(int id, int w, int h, String name) {
        this.w = w;
        this.h = h;
        mName = name;
        this.id = id;
    }

    public final static int LARGE_P = 1;
    public final static int MEDIUM_P = 2;
    public final static int SMALL_P = 3;
    public final static int FULL_SCREEN_P = 4;
    public final static int LARGE_L = 5;
    public final static int MEDIUM_L = 6;
    public final static int SMALL_L = 7;
    public final static int FULL_SCREEN_L = 8;
    public final static int FULL_SCREEN_L_PADDED= 9;
    public final static int HD_READY= 10;


    /**
     * Declared before the static block, so it is already initialised when the block fills it. List
     * positions matter, because getSizes slices by index.
     */
    public static List<SceneSize> sSizes = new LinkedList<SceneSize>();

    public static List<SceneSize> getSizes() {
        // Indices 0-3 are the portrait presets and 4-7 the landscape ones, so the padded and
        // 1280x720 entries at 8 and 9 are never offered. The result is a view backed by sSizes.
        return sSizes.subList(ScrProps.isLandscape() ? 4 : 0, ScrProps.isLandscape() ? 8 : 4);
    }

    public static SceneSize getDefault() {
        // Tablets get the landscape full-screen size even when held in portrait.
        return findById(ScrProps.isLandscape() || EnvUtils.isTablet() ? FULL_SCREEN_L : FULL_SCREEN_P);
    }

    public static SceneSize getFullScreen() {
        return findById(ScrProps.isLandscape() ? FULL_SCREEN_L : FULL_SCREEN_P);
    }

    /**
     * Returns the first entry with exactly that width and height, so a landscape full-screen size
     * finds FULL_SCREEN_L before its padded copy. With no match it makes a new size with id 0
     * named "Another", which is not added to the list.
     */
    public static SceneSize findSize(int w, int h) {
        int ind = -1;
        for (int i=0; i<sSizes.size(); i++) {
            if (sSizes.get(i).w == w && sSizes.get(i).h == h) {
                ind = i;
                break;
            }
        }
        if (ind == -1) {
            return new SceneSize(0, w, h, "Another");
        } else {
            return sSizes.get(ind);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only width and height are compared, so ids and names are ignored and FULL_SCREEN_L
        // equals FULL_SCREEN_L_PADDED.
        SceneSize another = (SceneSize) o;
        return another.h == this.h && another.w == this.w;
    }

    static {
        SceneSize d = new SceneSize(LARGE_P, 480, 640, StickmanApp.sInstance.getString(R.string.scene_size_large));
        sSizes.add(d);
        d = new SceneSize(MEDIUM_P, 320, 480, StickmanApp.sInstance.getString(R.string.scene_size_medium));
        sSizes.add(d);
        d = new SceneSize(SMALL_P, 240, 320, StickmanApp.sInstance.getString(R.string.scene_size_small));
        sSizes.add(d);


        float addsHeight = 1;
        // addsHeight is 1, so this is minDim and maxDim divided by the multiplier and truncated to
        // int; a 720x1280 screen with multiplier 1.5 gives 480x853.
        d = new SceneSize(FULL_SCREEN_P, (int)(ScrProps.minDim() * addsHeight / ScrProps.getMultiplier()), (int)(ScrProps.maxDim() * addsHeight / ScrProps.getMultiplier()), StickmanApp.sInstance.getString(R.string.scene_size_full_screen));
        sSizes.add(d);

	/* LANDSCAPE SIZES */

        d = new SceneSize(LARGE_L, 640, 480, StickmanApp.sInstance.getString(R.string.scene_size_large_land));
        sSizes.add(d);
        d = new SceneSize(MEDIUM_L, 480, 320, StickmanApp.sInstance.getString(R.string.scene_size_medium_land));
        sSizes.add(d);
        d = new SceneSize(SMALL_L, 320, 240, StickmanApp.sInstance.getString(R.string.scene_size_small_land));
        sSizes.add(d);
        d = new SceneSize(FULL_SCREEN_L, (int)(ScrProps.maxDim() * addsHeight/ScrProps.getMultiplier()), (int)(ScrProps.minDim() * addsHeight/ScrProps.getMultiplier()), StickmanApp.sInstance.getString(R.string.scene_size_full_screen));
        sSizes.add(d);

        // Copies the landscape full-screen dimensions held in d.
        SceneSize fullScreenPadded = new SceneSize(FULL_SCREEN_L_PADDED, d.w, d.h, StickmanApp.sInstance.getString(R.string.scene_size_full_screen_padded));
        sSizes.add(fullScreenPadded);

        SceneSize hdReady = new SceneSize(HD_READY, 1280, 720, StickmanApp.sInstance.getString(R.string.scene_size_hd));
        sSizes.add(hdReady);

    }

    /**
     * Linear scan that returns null for an id not in the list, including the 0 that findSize gives
     * its ad hoc sizes.
     */
    public static SceneSize findById(int id) {
        for (SceneSize ssize: sSizes) {
            if (ssize.id == id) {
                return ssize;
            }
        }
        return null;
    }

}
