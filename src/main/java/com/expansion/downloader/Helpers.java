/*
 * Installs the packs held in a downloaded OBB archive into the packs folder, then has the catalog
 * re-read them and broadcasts locally that unpacking is done. onObbFileIsReady calls unpackPacks
 * for the whole archive, logs how many packs were installed, reloads the Manifest and sends
 * UnpackService.ACTION_UNPACKING_READY. unpackPacks writes each pack into a hidden temporary
 * folder first and only renames it over the live pack folder once unzipping has finished.
 */
package com.expansion.downloader;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.StaticContextHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.expansion.UnpackService;
import ru.prinoto.stickman.units.Manifest;

/**
 * Expansion file helpers.
 */
public class Helpers {

    private static final String TAG = "Helpers";

    /**
     * The OBB is a zip of packs (<packSys>.atp entries, each a zip of the pack folder). Every pack
     * replaces PACKS_DIR/<packSys>/, then the catalog re-reads them and its pack list is told to update.
     */
    public static void onObbFileIsReady(String obbPath) {
        // If unpackPacks throws, the assignment never happens and count stays 0 in the log, while
        // any packs moved before the failure stay installed.
        int count = 0;
        try {
            count = unpackPacks(new File(obbPath), new File(StickmanApp.PACKS_DIR));
        } catch (IOException e) {
            Log.e(TAG, "Cannot unpack " + obbPath, e);
        }
        Log.i(TAG, "Installed " + count + " packs from " + obbPath);
        // The reload and the broadcast run on success and on failure alike, so listeners always
        // hear that unpacking has ended.
        Manifest.getInstance().reload();
        LocalBroadcastManager.getInstance(StaticContextHolder.mCtx)
                .sendBroadcast(new Intent(UnpackService.ACTION_UNPACKING_READY));
    }

    static int unpackPacks(File obb, File packsDir) throws IOException {
        ZipFile zip = new ZipFile(obb);
        int count = 0;
        try {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // Only the last path segment counts. With EXT_PACK ".atp", the entry
                // "data/hero.atp" becomes pack "hero", and entries with other endings are skipped.
                String name = new File(entry.getName()).getName();
                if (entry.isDirectory() || !name.endsWith(StickmanApp.EXT_PACK)) {
                    continue;
                }
                String pack = name.substring(0, name.length() - StickmanApp.EXT_PACK.length());
                // Unzipping into ".<pack>.tmp" first means a failed unzip leaves the existing pack
                // folder untouched.
                File tmp = new File(packsDir, "." + pack + ".tmp");
                InputStream in = zip.getInputStream(entry);
                try {
                    if (tmp.exists()) {
                        // A temporary folder left over from an earlier run is emptied before
                        // reuse.
                        FileUtils.cleanDirectory(tmp.getPath());
                    }
                    UnpackService.unzip(in, tmp, pack + "/");
                } finally {
                    IOUtils.closeQuietly(in);
                }
                File dest = new File(packsDir, pack);
                // The old pack is removed first because the rename fails when dest still exists.
                if (dest.exists()) {
                    FileUtils.cleanDirectory(dest.getPath());
                    dest.delete();
                }
                // A failed rename aborts the remaining entries. Packs already moved stay in place,
                // and the archive is still closed in the finally block.
                if (!tmp.renameTo(dest)) {
                    throw new IOException("Cannot move " + tmp + " to " + dest);
                }
                count++;
            }
        } finally {
            zip.close();
        }
        return count;
    }
}
