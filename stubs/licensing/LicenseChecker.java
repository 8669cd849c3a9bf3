// Stand-in for the licence verification library's LicenseChecker (the licence server can't be had
// here). The stand-in server never grants a licence: with a network it answers NOT_LICENSED,
// without one it can't be reached (RETRY). The callback hears dontAllow with the policy's reason.
package licensing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker {

    private static final String TAG = "LicenseChecker";

    private final Context mContext;
    private final Policy mPolicy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The key is ignored; LVL throws IllegalArgumentException on a key it can't decode.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mContext = context;
        mPolicy = policy;
    }

    /** The stand-in server refuses every check. */
    public void checkAccess(final LicenseCheckerCallback callback) {
        // The callback runs on the main thread; LVL calls it on a background thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int response = askServer();
                Log.i(TAG, "server response " + response);
                mPolicy.processServerResponse(response);
                callback.dontAllow(reason(response));
            }
        });
    }

    /** Nothing was ever licensed here. */
    public boolean quickCheckAccess() {
        return false;
    }

    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private int reason(int response) {
        if (mPolicy instanceof ServerManagedPolicy) {
            return ((ServerManagedPolicy) mPolicy).denialReason();
        }
        return response;
    }

    private int askServer() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? Policy.NOT_LICENSED : Policy.RETRY;
    }
}
