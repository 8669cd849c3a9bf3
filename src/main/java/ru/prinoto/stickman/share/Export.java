package ru.prinoto.stickman.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.social.AgeAskingDialog;
import ru.prinoto.stickman.units.Scene;

/**
 * The editor's export entries: saves the scene and hands it to FramesGeneratorService.
 */
public class Export {

    private static final String TAG = "Export";

    /**
     * Saves the scene as "cartoon_<time>" and starts rendering it in the given format
     * (FramesGeneratorService.FORMAT_*) for the destination (FramesGeneratorService.SDCARD ...).
     */
    public static void start(Context ctx, Scene scene, String format, String destination) {
        String name = "cartoon_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File saved;
        try {
            saved = SceneManager.getInstance().saveScene(scene, name);
        } catch (Exception e) {
            Log.e(TAG, "Cannot save the scene", e);
            Toast.makeText(ctx, com.zalivka.newvp.R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle share = new Bundle();
        share.putString(ShareService.SHARE_DESTINATION, destination);
        share.putString(ShareService.SHARE_TITLE, name);
        share.putString(ShareService.SHARE_DESCRIPTION, name);
        share.putString(ShareService.SHARE_PRIVACY, "public");
        share.putString(ShareService.SHARE_YT_AUTH_TOKEN, PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ShareFragment.PREF_YT_TOKEN, null));
        Intent i = new Intent(ctx, FramesGeneratorService.class);
        i.putExtra(FramesGeneratorService.EXTRA_PATH, saved.getAbsolutePath());
        i.putExtra(FramesGeneratorService.EXTRA_NAME, name);
        i.putExtra(FramesGeneratorService.EXTRA_FORMAT, format);
        i.putExtra(FramesGeneratorService.EXTRA_SHARE_DATA, share);
        ctx.startService(i);
    }

    /**
     * VK sharing: the age gate first (once passed it is remembered), then the video export
     * for VK.
     */
    public static void shareVk(final FragmentActivity activity, final Scene scene) {
        if (AgeAskingDialog.ageIsAccepted()) {
            start(activity, scene, FramesGeneratorService.FORMAT_VIDEO, FramesGeneratorService.VKONTAKTE);
            return;
        }
        new AgeAskingDialog(new AgeAskingDialog.Callback() {
            @Override
            public void onResult(boolean ok) {
                if (ok) {
                    start(activity, scene, FramesGeneratorService.FORMAT_VIDEO,
                            FramesGeneratorService.VKONTAKTE);
                }
            }
        }, null).show(activity.getSupportFragmentManager(), "age");
    }
}
