// Stand-in for the carrier's launch-count service (a server that can't be had here): it counts
// the launches of this process and logs what would be posted.
package kddi;

import android.util.Log;

public class RTCounter {

    private static final String TAG = "RTCounter";

    private static int sLaunches;

    public static synchronized void postLaunchesCount() {
        sLaunches++;
        Log.i(TAG, "launch count " + sLaunches + " not posted: no carrier server here");
    }
}
