// Stand-in for the VK SDK (the VK sign-in service and API server, which can't be had here).
package ru.prinoto.stickman.social.vk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import ru.prinoto.stickman.social.vk.VKUIHelper;
import ru.prinoto.stickman.social.vk.api.VKError;

/**
 * Tells the user the server wants a captcha (the local server never asks for one).
 */
public class VKCaptchaDialog {

    private final VKError mError;

    public VKCaptchaDialog(VKError error) {
        mError = error;
    }

    public void show() {
        Activity a = VKUIHelper.getTopActivity();
        if (a == null) {
            Log.w("VKCaptchaDialog", "No activity for " + mError);
            return;
        }
        new AlertDialog.Builder(a).setTitle("VK").setMessage(String.valueOf(mError.errorMessage))
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
