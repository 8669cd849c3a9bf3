/*
 * Turns a scene background string into an asset or zip path and decodes its picture. load chooses
 * by the string's form: a "custom:" prefix means a zip in CUSTOM_BG_DIR, any other string with a
 * dot means a zip in a pack folder, and the rest names an asset folder whose bg.png is decoded.
 * Zips are read through fromZip, and every failure ends as null.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.prinoto.stickman.StickmanApp;

/**
 * Where a scene background string points to, and loading its picture.
 * "common:<name>" (or "<scene>:<name>") is an asset dir, "custom:<file>" is CUSTOM_BG_DIR/<file>.zip,
 * "<pack>.<bg>" is a zip inside the pack's folder.
 */
public class BackgroundData {
    private static final String TAG = "BackgroundData";
    public static final String CUSTOM = "custom";

    public static String makePathToOwn(String sceneName, String bg) {
        return "backgrounds/" + sceneName + "/" + bg;
    }

    /**
     * Takes the last ':'-separated part that holds a dot and splits it at its first dot, so
     * "x:jungle.night" gives PACKS_DIR/jungle/night plus EXT_BG.
     */
    public static String pathToExternalPackZip(String bg) {
        String token = bg;
        for (String part : bg.split(":")) {
            if (part.contains(".")) {
                token = part;
            }
        }
        int dot = token.indexOf('.');
        return StickmanApp.PACKS_DIR + "/" + token.substring(0, dot) + "/" + token.substring(dot + 1) + StickmanApp.EXT_BG;
    }

    public static String pathToCustomZip(String file) {
        return StickmanApp.CUSTOM_BG_DIR + "/" + file + StickmanApp.EXT_BG;
    }

    /** The background picture, or null for none or a missing one. */
    public static Bitmap load(String bg) {
        if (TextUtils.isEmpty(bg)) {
            return null;
        }
        try {
            // Checked before the dot test, so a custom file name containing a dot still goes to
            // CUSTOM_BG_DIR.
            if (bg.startsWith(CUSTOM + ":")) {
                return fromZip(pathToCustomZip(bg.substring(CUSTOM.length() + 1)));
            }
            if (bg.contains(".")) {
                return fromZip(pathToExternalPackZip(bg));
            }
            // A string without ':' throws here and is caught below, giving null.
            String[] parts = bg.split(":");
            InputStream in = StickmanApp.sInstance.getAssets().open(makePathToOwn(parts[0], parts[1]) + "/bg.png");
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "No background " + bg + ": " + e);
            return null;
        }
    }

    private static Bitmap fromZip(String path) throws IOException {
        // A missing zip gives null without a logged warning.
        if (!new File(path).isFile()) {
            return null;
        }
        ZipFile zip = new ZipFile(path);
        try {
            // bg.jpg wins when an archive holds both.
            for (String name : new String[] {"bg.jpg", "bg.png"}) {
                ZipEntry e = zip.getEntry(name);
                if (e != null) {
                    return BitmapFactory.decodeStream(zip.getInputStream(e));
                }
            }
            return null;
        } finally {
            zip.close();
        }
    }
}
