// Stand-in for the VK SDK (the VK sign-in service and API server, which can't be had here).
// Signs in the local account described by files/vk_account.json, e.g.
// {"id": 1, "first_name": "Ann", "bdate": "1.2.2000"}; the session is kept in the "vk_session"
// shared prefs; wall posts are recorded in files/vk_wall.json.
package ru.prinoto.stickman.social.vk;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import ru.prinoto.stickman.social.vk.api.VKError;

public class VKSdk {

    public static final String ID = "local";
    public static final String ACCOUNT_FILE = "vk_account.json";
    public static final String WALL_FILE = "vk_wall.json";
    public static final String SESSION_PREFS = "vk_session";

    private static final String TAG = "VKSdk";
    private static VKSdkListener sListener;
    private static String sAppId;
    private static VKAccessToken sToken;

    /**
     * appId is only stored here, while the SDK sends it to VK when signing in.
     */
    public static void initialize(VKSdkListener listener, String appId) {
        sListener = listener;
        sAppId = appId;
    }

    public static Context context() {
        return ActivityThread.currentApplication();
    }

    /**
     * The local account's profile, or null when no account is set up on this device.
     */
    public static JSONObject readAccount() {
        File f = new File(context().getFilesDir(), ACCOUNT_FILE);
        if (!f.isFile()) {
            return null;
        }
        try {
            return new JSONObject(readText(f));
        } catch (Exception e) {
            Log.e(TAG, "Bad account file", e);
            return null;
        }
    }

    /** The whole file as UTF-8 text (the account and wall files of the stand-in server). */
    public static String readText(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            byte[] b = new byte[(int) f.length()];
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return new String(b, 0, n, "UTF-8");
        } finally {
            in.close();
        }
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Signs in the local account; the listener gets the new token (or access denied) on the main
     * thread, as after the SDK's login screen.
     */
    public static void authorize(String[] scope, boolean revoke, boolean forceOAuth, Fragment fragment) {
        // scope, revoke, forceOAuth and fragment are ignored here, while the SDK builds its login
        // request from them.
        final JSONObject account = readAccount();
        final VKSdkListener listener = sListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (account == null || account.optLong("id", 0) == 0) {
                    listener.onAccessDenied(new VKError(VKError.VK_CANCELED, "No account"));
                    return;
                }
                VKAccessToken token = new VKAccessToken(UUID.randomUUID().toString(),
                        String.valueOf(account.optLong("id")));
                prefs().edit().putString("access_token", token.accessToken)
                        .putString("user_id", token.userId).commit();
                sToken = token;
                listener.onReceiveNewToken(token);
            }
        });
    }

    /**
     * Restores the saved session; false when there is none or its account is gone.
     */
    public static boolean wakeUpSession() {
        String access = prefs().getString("access_token", null);
        String user = prefs().getString("user_id", null);
        JSONObject account = readAccount();
        if (access == null || user == null || account == null
                || !user.equals(String.valueOf(account.optLong("id")))) {
            sToken = null;
            return false;
        }
        sToken = new VKAccessToken(access, user);
        if (sListener != null) {
            sListener.onAcceptUserToken(sToken);
        }
        return true;
    }

    public static VKAccessToken getAccessToken() {
        return sToken;
    }
}
