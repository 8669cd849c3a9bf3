// Stand-in for the support library's ViewCompat (renamed copy used by ItemTouchUIUtilImpl; the
// library itself can't be had here). Only the members ItemTouchUIUtilImpl calls, on the framework
// View API of the versions this app runs on.
package android.ssupport.v4.view;

import android.view.View;

public class ViewCompat {

    public static void setTranslationX(View view, float value) {
        view.setTranslationX(value);
    }

    public static void setTranslationY(View view, float value) {
        view.setTranslationY(value);
    }

    public static float getElevation(View view) {
        return view.getElevation();
    }

    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }
}
