// Stand-in for the licence verification library's ServerManagedPolicy (the licence server can't be
// had here): keeps the server's last answer (obfuscated, in its preferences); it never allows access.
package licensing;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerManagedPolicy implements Policy {

    private static final String PREFS_FILE = "licensing.ServerManagedPolicy";
    private static final String PREF_LAST_RESPONSE = "lastResponse";

    private final SharedPreferences mPrefs;
    private final Obfuscator mObfuscator;
    private int mLastResponse = RETRY;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        mPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mObfuscator = obfuscator;
    }

    @Override
    public void processServerResponse(int response) {
        mLastResponse = response;
        mPrefs.edit().putString(PREF_LAST_RESPONSE,
                mObfuscator.obfuscate(Integer.toString(response), PREF_LAST_RESPONSE)).apply();
    }

    /** The reason to give a denied client: RETRY when the server could not be asked. */
    int denialReason() {
        return mLastResponse == RETRY ? RETRY : NOT_LICENSED;
    }
}
