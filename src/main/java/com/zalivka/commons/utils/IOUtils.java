/*
 * Provides buffered stream copying, quiet closing and copying a single asset to a file path. Both
 * copy methods flush the output but leave closing to the caller; copyFromAssets opens and closes
 * its own streams.
 */
package com.zalivka.commons.utils;

import android.content.res.AssetManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. The copy methods leave both streams open, as commons-io does.
 */
public class IOUtils {

    private static final int BUFFER = 8192;

    /**
     * The method reads 8 KiB at a time until read returns -1. The running total is a long, so
     * copies larger than 2 GiB are still counted.
     */
    public static long copyLarge(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /**
     * Like copyLarge; returns -1 when more than Integer.MAX_VALUE bytes were copied.
     */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        long n = copyLarge(in, out);
        // For example, a copy of 3,000,000,000 bytes returns -1, although all of it was written.
        return n > Integer.MAX_VALUE ? -1 : (int) n;
    }

    /**
     * Null is ignored and close failures are swallowed, so this is fit for finally blocks.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies one asset file to destPath, creating the parent directory when needed.
     */
    public static void copyFromAssets(AssetManager am, String assetPath, String destPath)
            throws IOException {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        // The result of mkdirs is not checked. If the folder can't be made, the FileOutputStream
        // constructor throws instead.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Both streams start as null and are opened inside the try, so a failed open still closes
        // whatever was opened.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = am.open(assetPath);
            out = new FileOutputStream(dest);
            copyLarge(in, out);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }
}
