// Stand-in for the support library's ViewCompat: support-v4 r7 has none of the members that
// ItemTouchUIUtilImpl calls, so this class shadows r7's. Only those members, on the framework
// View API of the versions this app runs on.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void setTranslationX(View view, float value) {
        view.setTranslationX(value);
    }

    public static void setTranslationY(View view, float value) {
        view.setTranslationY(value);
    }

    /**
     * No API-level check, unlike the support library.
     */
    public static float getElevation(View view) {
        return view.getElevation();
    }

    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }
}
