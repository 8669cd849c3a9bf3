/*
 * IntentService that, on its worker thread, unpacks each asset in assets/packs ending in
 * StickmanApp.EXT_PACK whose folder is not yet in PACKS_DIR, then calls copyDemosIfNeeded and
 * sends two local broadcasts. Each pack is extracted into a hidden temporary folder and renamed
 * into place only after a full unzip, so an existing folder marks a finished pack. An IOException
 * at any step stops the run, skips the demo copy and goes into the error extra of the first
 * broadcast; ACTION_UNPACKING_READY follows either way. isOBBFileUpToDate checks the OBB dir on
 * its own.
 */
package ru.prinoto.stickman.expansion;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.prinoto.stickman.StickmanApp;

/**
 * Unpacks the packs shipped in assets/packs (each a .atp zip) into PACKS_DIR/<pack>/, skipping
 * packs already there, then tells the app by local broadcasts: ACTION_ASSETS (with an "error"
 * extra only on failure) and ACTION_UNPACKING_READY.
 */
public class UnpackService extends IntentService {

    private static final String TAG = "UnpackService";

    public static final String ACTION_UNPACKING_READY = "UnpackService.action_unpacking_ready";

    public static final String EXTRA_ERROR = "error";

    public static final String ASSETS_PACKS = "packs";

    /**
     * Matches names such as "main.2.<package>.obb": group 1 is the version digits, group 2 the
     * package.
     */
    private static final Pattern OBB_NAME = Pattern.compile("main\\.(\\d+)\\.(.+)\\.obb");

    public UnpackService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result = new Intent(StickmanApp.ACTION_ASSETS);
        try {
            // n counts only the packs unpacked in this run.
            int n = unpackEmbedded(getAssets(), new File(StickmanApp.PACKS_DIR));
            Log.i(TAG, "Unpacked " + n + " embedded packs");
            // Reached only if unpacking threw no IOException.
            StickmanApp.copyDemosIfNeeded();
        } catch (IOException e) {
            Log.e(TAG, "Unpacking failed", e);
            // Concatenating with "" turns a null message into "null", so the error extra is always
            // present on failure.
            result.putExtra(EXTRA_ERROR, "" + e.getMessage());
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(result);
        // Sent after the result broadcast, whether or not unpacking failed.
        lbm.sendBroadcast(new Intent(ACTION_UNPACKING_READY));
    }

    /**
     * Returns how many packs were unpacked now.
     */
    static int unpackEmbedded(AssetManager am, File packsDir) throws IOException {
        String[] packs = am.list(ASSETS_PACKS);
        int count = 0;
        if (packs == null) {
            return count;
        }
        for (String pack : packs) {
            if (!pack.endsWith(StickmanApp.EXT_PACK)) {
                continue;
            }
            // For a file named x plus EXT_PACK the folder is x.
            String name = pack.substring(0, pack.length() - StickmanApp.EXT_PACK.length());
            File dest = new File(packsDir, name);
            // An existing folder is never extracted again, even if the asset has changed.
            if (dest.exists()) {
                continue;
            }
            // Unzipped into a temporary folder first, so a broken pack is not taken as done.
            File tmp = new File(packsDir, "." + name + ".tmp");
            // Files left by an interrupted run are cleaned out first so they do not end up in the
            // pack.
            if (tmp.exists()) {
                FileUtils.cleanDirectory(tmp.getPath());
            }
            InputStream in = am.open(ASSETS_PACKS + "/" + pack);
            try {
                // Passing name + "/" lets entries zipped inside a top folder named like the pack
                // land directly in tmp.
                unzip(in, tmp, name + "/");
            } finally {
                IOUtils.closeQuietly(in);
            }
            // renameTo reports failure by returning false; the exception stops the run and tmp is
            // left for the next run to clean.
            if (!tmp.renameTo(dest)) {
                throw new IOException("Cannot move " + tmp + " to " + dest);
            }
            count++;
        }
        return count;
    }

    /**
     * Extracts all entries into destDir; a leading "<pack>/" folder in the names is dropped.
     */
    public static void unzip(InputStream in, File destDir, String rootPrefix) throws IOException {
        // destPath ends with a separator so that a sibling such as "<dest>x" fails the prefix test
        // below.
        destDir.mkdirs();
        String destPath = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            String name = entry.getName();
            // The prefix is removed only when present; the entry for the folder itself becomes
            // empty and is skipped.
            if (name.startsWith(rootPrefix)) {
                name = name.substring(rootPrefix.length());
            }
            if (name.length() == 0) {
                continue;
            }
            File out = new File(destDir, name);
            // Names with ".." or an absolute path that resolve outside destDir throw, which stops
            // the unpack.
            if (!out.getCanonicalPath().startsWith(destPath)) {
                throw new IOException("Entry outside of the pack: " + entry.getName());
            }
            if (entry.isDirectory()) {
                out.mkdirs();
                continue;
            }
            // Parent folders are made here because a zip may have no directory entries.
            out.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(out);
            try {
                // ZipInputStream reports end of stream at the end of the current entry, so only
                // this entry is copied.
                IOUtils.copyLarge(zis, os);
            } finally {
                os.close();
            }
        }
        zis.close();
    }

    /**
     * True when the OBB dir holds a non-empty main expansion file of this app whose version is
     * ExpansionUtils.getVersion() or newer.
     */
    public static boolean isOBBFileUpToDate() {
        // Relies on StaticContextHolder.mCtx being set before this is called.
        Context ctx = StaticContextHolder.mCtx;
        File obbDir = ctx.getObbDir();
        File[] files = obbDir == null ? null : obbDir.listFiles();
        if (files == null) {
            return false;
        }
        int wanted = ExpansionUtils.getVersion();
        for (File f : files) {
            Matcher m = OBB_NAME.matcher(f.getName());
            // With getVersion at 1, a non-empty "main.1.<this package>.obb" or a newer version
            // counts; files of other packages or empty files do not.
            if (m.matches() && ctx.getPackageName().equals(m.group(2))
                    && Integer.parseInt(m.group(1)) >= wanted && f.length() > 0) {
                return true;
            }
        }
        return false;
    }
}
