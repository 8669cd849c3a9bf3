package ru.prinoto.stickman;

import android.text.TextUtils;
import android.util.Log;

import net.lingala.zip4j.ZipFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;

import ru.prinoto.stickman.expansion.UnpackService;
import ru.prinoto.stickman.units.Manifest;

/**
 * Packs installed into PACKS_DIR/<sys>/ from .atp archives (a zip of manifest.xml, meta.txt,
 * <item>.ati files and an optional thumb.png).
 */
public class ExternalPack {

    private static final String TAG = "ExternalPack";

    public enum ASSET {
        META("meta.txt"), MANIFEST("manifest.xml"), THUMB("thumb.png");

        final String mFile;

        ASSET(String file) {
            mFile = file;
        }
    }

    public static String getPath(String packName, ASSET asset) {
        return new File(new File(StickmanApp.PACKS_DIR, packName), asset.mFile).getAbsolutePath();
    }

    public static boolean packExists(String sysName) {
        return isPlainName(sysName) && new File(StickmanApp.PACKS_DIR, sysName).isDirectory();
    }

    public static void deletePack(String sysName) throws IOException {
        if (!isPlainName(sysName)) {
            throw new IOException("Bad pack name " + sysName);
        }
        deleteTree(new File(StickmanApp.PACKS_DIR, sysName));
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        if (f.exists() && !f.delete()) {
            throw new IOException("Cannot delete " + f);
        }
    }

    public static void onPackDeleted(PackMeta meta) {
        Log.d(TAG, "Deleted " + meta);
        Manifest.getInstance().reload();
    }

    public static void onNewPackInstalled(PackMeta meta) {
        Log.d(TAG, "Installed " + meta);
        Manifest.getInstance().reload();
    }

    /** Unzips the archive into PACKS_DIR/<sysName>, refusing entries that leave that folder. */
    public static void unpackExternal(File archive, String sysName) throws IOException {
        UnpackService.unzip(new FileInputStream(archive), packDirFor(sysName), "");
    }

    public static void unpackEncryptedExternal(File archive, String sysName, String password) throws IOException {
        File dest = packDirFor(sysName);
        new ZipFile(archive, password.toCharArray()).extractAll(dest.getAbsolutePath());
    }

    private static File packDirFor(String sysName) throws IOException {
        if (!isPlainName(sysName)) {
            throw new IOException("Bad pack name " + sysName);
        }
        File dest = new File(StickmanApp.PACKS_DIR, sysName);
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("Cannot create " + dest);
        }
        return dest;
    }

    static boolean isPlainName(String name) {
        return !TextUtils.isEmpty(name) && !name.contains("/") && !name.contains("\\")
                && !name.startsWith(".") && !name.startsWith("~") && !"@".equals(name);
    }

    /** meta.txt: lines key=value with name=<sys>, version=<int>, human=<human name>. */
    public static class PackMeta {
        public static final String ERROR = "<error>";

        public String mSysName = ERROR;
        public int version;
        public String mHumanName = "";

        /** The meta of a pack folder; null when the file is missing. */
        public static PackMeta getFromFile(String path) throws IOException {
            File f = new File(path);
            if (!f.isFile()) {
                return null;
            }
            return parse(new FileInputStream(f));
        }

        /** The meta.txt of a .atp archive; null when it has none. */
        public static PackMeta extractFromPack(String zipPath) throws IOException {
            java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zipPath);
            try {
                ZipEntry e = zip.getEntry(ASSET.META.mFile);
                return e == null ? null : parse(zip.getInputStream(e));
            } finally {
                zip.close();
            }
        }

        static PackMeta parse(InputStream in) throws IOException {
            PackMeta meta = new PackMeta();
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        meta.set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            } finally {
                r.close();
            }
            if (!isPlainName(meta.mSysName)) {
                meta.mSysName = ERROR;
            }
            return meta;
        }

        private void set(String key, String value) {
            if ("name".equals(key)) {
                mSysName = value;
            } else if ("human".equals(key)) {
                mHumanName = value;
            } else if ("version".equals(key)) {
                try {
                    version = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Bad version " + value);
                }
            }
        }

        @Override
        public String toString() {
            return "PackMeta{" + mSysName + " v" + version + " " + mHumanName + "}";
        }
    }
}
