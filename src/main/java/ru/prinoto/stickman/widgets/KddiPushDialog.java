/*
 * A titleless dialog that lets the user turn notifications on or off and keeps the choice in the
 * app's default SharedPreferences. mOnAppLaunchMode, set before the view is built, decides the
 * buttons: in launch mode On, Later and Never again show, otherwise On and Off. Every button ends
 * with dismiss, after which onDismiss runs mOnDismissCallback, while mCallback hears each toggle.
 * The static helpers let callers ask whether notifications are on and whether to show the dialog
 * at launch.
 */
package ru.prinoto.stickman.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.inap.animation.a3danimation.R;

import ru.prinoto.stickman.StickmanApp;

public class KddiPushDialog extends DialogFragment {

    /**
     * Set up when the class loads, so the application instance must already exist.
     */
    private static SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
    
    private static final String KDDI_PUSH_SETTINGS_ENABLE = "keyPrefIsReceiveNotification";
    private static final String KDDI_PUSH_SETTINGS_SHOW_ON_LAUNCH = "kddi_push_show_launch";

    public Runnable mOnDismissCallback;
    /**
     * Read only in onViewCreated, so changing it after the view is built has no effect.
     */
    public boolean mOnAppLaunchMode = true;

    public Callback mCallback;

    public interface Callback {
        public void onToggled(boolean on);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.kddi_push_dialog, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog, which leaves closing to the buttons.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after every dismissal, the button clicks included.
        if (mOnDismissCallback != null){
            mOnDismissCallback.run();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.kddi_notif_on)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNotifications(true);
                dismiss();
            }
        });

        final View settOff = view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.kddi_notif_off);
        settOff.setVisibility(mOnAppLaunchMode ? View.GONE : View.VISIBLE);
        settOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNotifications(false);
                dismiss();
            }
        });

        final View later = view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.kddi_notif_later);
        later.setVisibility(mOnAppLaunchMode ? View.VISIBLE : View.GONE);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later writes nothing, so the dialog stays eligible to show on the next launch.
                dismiss();
            }
        });

        final View neverAgain = view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.kddi_notif_never_again);
        neverAgain.setVisibility(mOnAppLaunchMode ? View.VISIBLE : View.GONE);
        neverAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sPrefs.edit().putBoolean(KDDI_PUSH_SETTINGS_SHOW_ON_LAUNCH, false).apply();
                Log.d("KddiPushDialog", "never again");
                dismiss();
            }
        });

    }

    public static boolean isNotificationsOn(){
    	return sPrefs.getBoolean(KDDI_PUSH_SETTINGS_ENABLE, false);
    }

    public static boolean shouldShowDialogOnLaunch(){
        // Never shown once notifications are on; otherwise the flag decides, defaulting to true. A
        // fresh install has neither key, so notifications read false and the dialog shows; only
        // Never again clears the flag.
        return isNotificationsOn() ? false
                : sPrefs.getBoolean(KDDI_PUSH_SETTINGS_SHOW_ON_LAUNCH, true);
    }
    
    private void toggleNotifications(boolean val){
        Log.d("KddiPushDialog", "notif is "+val);
    	// apply updates the in-memory preferences at once and writes to disk in the background, so
    	// the callback already sees the new value.
    	sPrefs.edit().putBoolean(KDDI_PUSH_SETTINGS_ENABLE, val).apply();
        if (mCallback != null){
            mCallback.onToggled(val);
        }
    }

}
