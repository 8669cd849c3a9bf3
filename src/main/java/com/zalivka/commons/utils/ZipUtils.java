/*
 * Reads, tests and extracts single entries of zip archives, given as paths or Files. Each public
 * method opens its own archive and closes it in a finally block, so no archive stays open between
 * calls. Plain archives go through java.util.zip, with findEntry turning a missing entry into a
 * FileNotFoundException. Password-protected ones go through zip4j. unpack and unpackEncrypted
 * share write, which recreates the entry's folder path under destDir.
 */
package com.zalivka.commons.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.lingala.zip4j.ZipFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;

/**
 * Reads single entries of zip archives (scenes, items, packs, backgrounds, backups).
 */
public class ZipUtils {

    /**
     * This overload only wraps the path in a File.
     */
    public static Bitmap getBitmap(String zipPath, String entry) throws IOException {
        return getBitmap(new File(zipPath), entry);
    }

    /**
     * Decodes an image entry; a missing entry or one that is no image throws IOException.
     */
    public static Bitmap getBitmap(File zip, String entry) throws IOException {
        // The class is fully qualified because the imported ZipFile is the zip4j one.
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zip);
        try {
            // Entry names are exact, including folders, so "img.png" does not find "a/img.png".
            InputStream in = zf.getInputStream(findEntry(zf, entry));
            Bitmap bm = BitmapFactory.decodeStream(in);
            // The stream is closed here only on success. Otherwise closing the ZipFile in the
            // finally block also closes the streams opened from it.
            in.close();
            // decodeStream returns null for data that isn't an image, and that case becomes an
            // IOException.
            if (bm == null) {
                throw new IOException("Not an image: " + entry + " in " + zip);
            }
            return bm;
        } finally {
            zf.close();
        }
    }

    public static boolean hasFile(String zipPath, String entry) throws IOException {
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zipPath);
        try {
            // This is an exact-name lookup, and a folder entry such as "a/" counts as a file too.
            return zf.getEntry(entry) != null;
        } finally {
            zf.close();
        }
    }

    /**
     * Names of the entries whose name ends with ext (e.g. ".name").
     */
    public static Set<String> findWithExtension(String zipPath, String ext) throws IOException {
        Set<String> found = new HashSet<String>();
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // The match is a case-sensitive suffix test on the full entry name, so paths come
                // back with their folders, and the set drops duplicates.
                if (name.endsWith(ext)) {
                    found.add(name);
                }
            }
        } finally {
            zf.close();
        }
        return found;
    }

    /**
     * The whole entry is held in memory, so large entries cost that much heap.
     */
    public static ByteArrayOutputStream fetchFileAsByteArray(String zipPath, String entry)
            throws IOException {
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zipPath);
        try {
            InputStream in = zf.getInputStream(findEntry(zf, entry));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            IOUtils.copyLarge(in, bos);
            in.close();
            return bos;
        } finally {
            zf.close();
        }
    }

    /**
     * Writes the entry to destDir/entry and returns that file.
     */
    public static File unpack(String zipPath, String entry, String destDir) throws IOException {
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zipPath);
        try {
            InputStream in = zf.getInputStream(findEntry(zf, entry));
            try {
                return write(in, new File(destDir, entry));
            } finally {
                in.close();
            }
        } finally {
            zf.close();
        }
    }

    /**
     * Like unpack, for a password-protected archive (zip4j).
     */
    public static File unpackEncrypted(String zipPath, String entry, String destDir, String password)
            throws IOException {
        // A null password is passed to zip4j as a null char array.
        ZipFile zf = new ZipFile(zipPath, password == null ? null : password.toCharArray());
        try {
            net.lingala.zip4j.model.FileHeader header = zf.getFileHeader(entry);
            // A missing header is raised as FileNotFoundException, just as findEntry does for
            // plain archives.
            if (header == null) {
                throw new FileNotFoundException(entry + " not in " + zipPath);
            }
            InputStream in = zf.getInputStream(header);
            try {
                return write(in, new File(destDir, entry));
            } finally {
                in.close();
            }
        } finally {
            zf.close();
        }
    }

    /**
     * Turns getEntry's null for an absent name into a FileNotFoundException, which callers see as
     * an IOException.
     */
    private static ZipEntry findEntry(java.util.zip.ZipFile zf, String entry) throws IOException {
        ZipEntry e = zf.getEntry(entry);
        if (e == null) {
            throw new FileNotFoundException(entry + " not in " + zf.getName());
        }
        return e;
    }

    /**
     * Any existing file at dest is overwritten. The input stream is left for the caller to close,
     * and an error when closing the output is swallowed.
     */
    private static File write(InputStream in, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; the FileOutputStream constructor throws if the
            // folder is still missing.
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(dest);
        try {
            IOUtils.copyLarge(in, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
        return dest;
    }
}
