// Stand-in for the VK SDK (the VK sign-in service and API server, which can't be had here).
// The SDK's lifecycle hooks: they keep the activity that VK dialogs (captcha) show in.
package ru.prinoto.stickman.social.vk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class VKUIHelper {

    private static Activity sTopActivity;

    public static void onCreate(Activity activity) {
        sTopActivity = activity;
    }

    public static void onResume(Activity activity) {
        sTopActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (sTopActivity == activity) {
            sTopActivity = null;
        }
    }

    /**
     * The local sign-in answers without a login screen, so no result is ever ours to take.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d("VKUIHelper", "activity result " + requestCode + "/" + resultCode);
    }

    public static Activity getTopActivity() {
        return sTopActivity;
    }
}
