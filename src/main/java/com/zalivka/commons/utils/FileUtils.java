/*
 * Provides recursive directory clearing and a checked single-file copy, with failures reported as
 * exceptions rather than as boolean results.
 */
package com.zalivka.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers in the manner of commons-io.
 */
public class FileUtils {

    /**
     * Deletes everything inside dir and keeps dir itself.
     */
    public static void cleanDirectory(String dir) throws IOException {
        File d = new File(dir);
        // A missing path also lands here, and it throws IllegalArgumentException, not IOException,
        // so callers that only catch IOException won't catch it.
        if (!d.isDirectory()) {
            throw new IllegalArgumentException(dir + " is not a directory");
        }
        File[] children = d.listFiles();
        if (children == null) {
            throw new IOException("Cannot list " + dir);
        }
        // Deletion stops at the first child that can't be deleted and leaves the remaining
        // children in place.
        for (File f : children) {
            delete(f);
        }
    }

    /**
     * The walk is depth-first: children go before their folder, because File.delete fails on a
     * directory that isn't empty.
     */
    private static void delete(File f) throws IOException {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            // If a folder can't be listed, its children are skipped, and the f.delete below then
            // fails on the non-empty folder and throws.
            if (children != null) {
                for (File c : children) {
                    delete(c);
                }
            }
        }
        if (!f.delete()) {
            throw new IOException("Cannot delete " + f);
        }
    }

    public static void copyFile(File src, File dst, boolean preserveFileDate) throws IOException {
        if (!src.isFile()) {
            throw new IOException("Source " + src + " is not a file");
        }
        // Canonical paths catch the same file reached by different paths, such as "a/../b" and
        // "b". Opening the output would otherwise truncate the source before it is read.
        if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
            throw new IOException("Source and destination are the same: " + src);
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            IOUtils.copyLarge(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        // A length mismatch after copying, for example when the disk filled up, is reported as an
        // IOException.
        if (dst.length() != src.length()) {
            throw new IOException("Failed to copy full contents from " + src + " to " + dst);
        }
        if (preserveFileDate) {
            // The result of setLastModified is ignored, so a date that can't be set fails
            // silently.
            dst.setLastModified(src.lastModified());
        }
    }
}
