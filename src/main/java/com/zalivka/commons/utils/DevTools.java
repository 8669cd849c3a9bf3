package com.zalivka.commons.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Developer helpers. Crash reports go to a file in the app's files dir (there is no report
 * server here) and to the log.
 */
public class DevTools {

    private static final String TAG = "DevTools";

    public static final String STACKTRACES_FILE = "stacktraces.txt";

    public static void sendStacktrace(Context ctx, Throwable t) {
        // Logged first so the trace is seen even when the file can't be written.
        Log.e(TAG, "Stacktrace from " + ctx.getClass().getSimpleName(), t);
        PrintWriter pw = null;
        try {
            // Append mode, so reports pile up in one file.
            pw = new PrintWriter(new FileWriter(new File(ctx.getFilesDir(), STACKTRACES_FILE), true));
            // Each report starts with the time, the context's class and the version name.
            pw.println(new Date() + " " + ctx.getClass().getName() + " "
                    + EnvUtils.getVersionName());
            t.printStackTrace(pw);
        } catch (IOException e) {
            Log.e(TAG, "Cannot store stacktrace", e);
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }
}
