// Stand-in for the support MultiDex library (secondary dex loader, which can't be had here):
// on the JVM every class is on one classpath, so there is nothing to load.
package android.support.multidex;

import android.content.Context;
import android.util.Log;

public final class MultiDex {

    private static final String TAG = "MultiDex";

    private MultiDex() {
    }

    public static void install(Context context) {
        Log.i(TAG, "install: single classpath, no secondary dex files for "
                + context.getPackageName());
    }
}
