package ru.prinoto.stickman.expansion;

import android.content.Context;

import java.util.Locale;

/**
 * The main expansion (OBB) file of the app: its version and its name inside the OBB dir.
 */
public class ExpansionUtils {

    /**
     * Version of the pack archive this build expects; an older OBB is downloaded again.
     */
    private static final int OBB_VERSION = 1;

    public static int getVersion() {
        return OBB_VERSION;
    }

    /**
     * "main.<version>.<package>.obb", the name the OBB dir and the download source use.
     */
    public static String getObbFileName(Context ctx) {
        // Locale.US keeps the digits ASCII. Version 1 and package "a.b" give "main.1.a.b.obb".
        return String.format(Locale.US, "main.%d.%s.obb", getVersion(), ctx.getPackageName());
    }
}
