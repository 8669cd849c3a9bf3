package com.zalivka.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

/**
 * Small UI helpers.
 */
public class UIUtils {

    /**
     * Window setup shared by the plain activities: no title bar. Call before setContentView.
     */
    public static void basicWindowSetup(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * A centred toast with the given text; duration is Toast.LENGTH_SHORT or LENGTH_LONG.
     */
    public static void niceToast(Context ctx, int stringRes, int duration) {
        Toast t = Toast.makeText(ctx, stringRes, duration);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }
}
