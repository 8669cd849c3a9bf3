// Stand-in for the VK SDK (the VK sign-in service and API server, which can't be had here).
// The API "server" answers here, from the local account (users.get) and the local wall file
// (wall.post); listeners are called on the main thread like the SDK's.
package ru.prinoto.stickman.social.vk.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.prinoto.stickman.social.vk.VKAccessToken;
import ru.prinoto.stickman.social.vk.VKSdk;
import ru.prinoto.stickman.social.vk.api.model.VKWallPostResult;

/**
 * Before answering, each request checks the stored token against the id in the local account file,
 * unlike the SDK, which sends the request to the VK API server.
 */
public class VKRequest {

    private static final String TAG = "VKRequest";

    public final String methodName;
    private final VKParameters mParams;
    private Class<?> mModelClass;

    public VKRequest(String method, VKParameters params) {
        methodName = method;
        mParams = params == null ? new VKParameters() : params;
    }

    public void setModelClass(Class<?> modelClass) {
        mModelClass = modelClass;
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VKResponse response = new VKResponse();
                try {
                    response.json = answer();
                    // Only VKWallPostResult is parsed here, and any other model class leaves
                    // parsedModel null, whereas the SDK parses the response into whichever model
                    // class was set.
                    if (mModelClass == VKWallPostResult.class) {
                        response.parsedModel =
                                new VKWallPostResult(response.json.getJSONObject("response"));
                    }
                } catch (Exception e) {
                    Log.e(TAG, methodName + " failed", e);
                    listener.onError(new VKError(VKError.VK_API_ERROR, e.getMessage()));
                    return;
                }
                listener.onComplete(response);
            }
        });
    }

    private JSONObject answer() throws JSONException, IOException {
        VKAccessToken token = VKSdk.getAccessToken();
        JSONObject account = VKSdk.readAccount();
        if (token == null || account == null
                || !token.userId.equals(String.valueOf(account.optLong("id")))) {
            throw new IOException("User authorization failed");
        }
        if ("users.get".equals(methodName)) {
            return new JSONObject().put("response", new JSONArray().put(user(account)));
        } else if ("wall.post".equals(methodName)) {
            return new JSONObject().put("response", post(token));
        }
        throw new IOException("Unknown method " + methodName);
    }

    private JSONObject user(JSONObject account) throws JSONException {
        JSONObject u = new JSONObject();
        u.put("id", account.getLong("id"));
        u.put("first_name", account.optString("first_name"));
        u.put("last_name", account.optString("last_name"));
        Object fields = mParams.get("fields");
        if (fields != null) {
            for (String f : String.valueOf(fields).split(",")) {
                if (account.has(f.trim())) {
                    u.put(f.trim(), account.get(f.trim()));
                }
            }
        }
        return u;
    }

    private JSONObject post(VKAccessToken token) throws JSONException, IOException {
        Object owner = mParams.get("owner_id");
        if (owner != null && !String.valueOf(owner).equals(token.userId)) {
            throw new IOException("Access to the wall of " + owner + " denied");
        }
        File f = new File(VKSdk.context().getFilesDir(), VKSdk.WALL_FILE);
        JSONArray wall = f.isFile() ? new JSONArray(VKSdk.readText(f)) : new JSONArray();
        int id = wall.length() + 1;
        JSONObject p = new JSONObject();
        p.put("id", id);
        p.put("owner_id", token.userId);
        p.put("message", String.valueOf(mParams.get("message")));
        p.put("attachments", String.valueOf(mParams.get("attachments")));
        wall.put(p);
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(wall.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return new JSONObject().put("post_id", id);
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
