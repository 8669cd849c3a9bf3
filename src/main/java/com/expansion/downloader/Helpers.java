package com.expansion.downloader;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.StaticContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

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
        int count = 0;
        try {
            count = unpackPacks(new File(obbPath), new File(StickmanApp.PACKS_DIR));
        } catch (IOException e) {
            Log.e(TAG, "Cannot unpack " + obbPath, e);
        }
        Log.i(TAG, "Installed " + count + " packs from " + obbPath);
        Manifest.getInstance().reload();
        LocalBroadcastManager.getInstance(StaticContextHolder.mCtx)
                .sendBroadcast(new Intent(UnpackService.ACTION_UNPACKING_READY));
    }

    static int unpackPacks(File obb, File packsDir) throws IOException {
        ZipFile zip = new ZipFile(obb);
        int count = 0;
        try {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = new File(entry.getName()).getName();
                if (entry.isDirectory() || !name.endsWith(StickmanApp.EXT_PACK)) {
                    continue;
                }
                String pack = name.substring(0, name.length() - StickmanApp.EXT_PACK.length());
                File tmp = new File(packsDir, "." + pack + ".tmp");
                InputStream in = zip.getInputStream(entry);
                try {
                    unzip(in, tmp, pack + "/");
                } finally {
                    IOUtils.closeQuietly(in);
                }
                File dest = new File(packsDir, pack);
                if (dest.exists()) {
                    FileUtils.cleanDirectory(dest.getPath());
                    dest.delete();
                }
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

    /**
     * Extracts a pack zip into destDir; a leading "<pack>/" folder in the names is dropped.
     */
    private static void unzip(InputStream in, File destDir, String rootPrefix) throws IOException {
        if (destDir.exists()) {
            FileUtils.cleanDirectory(destDir.getPath());
        }
        destDir.mkdirs();
        String destPath = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            String name = entry.getName();
            if (name.startsWith(rootPrefix)) {
                name = name.substring(rootPrefix.length());
            }
            File out = new File(destDir, name);
            if (!out.getCanonicalPath().startsWith(destPath)) {
                throw new IOException("Entry outside of the pack: " + entry.getName());
            }
            if (entry.isDirectory() || name.length() == 0) {
                out.mkdirs();
                continue;
            }
            out.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(out);
            try {
                IOUtils.copyLarge(zis, os);
            } finally {
                os.close();
            }
        }
    }
}
