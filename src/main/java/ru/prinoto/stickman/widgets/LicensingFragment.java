/*
 * Shows a license-check dialog that starts a check each time the fragment starts, and again when
 * its button is pressed. Results come back through MyLicenseCheckerCallback. On allow it tells
 * mUnlockCallback of success and dismisses itself. On deny it shows the status, posts an
 * AlertDialog offering retry or help, and reports failure. On an application error it only shows
 * the error code. Views are updated by runnables posted to mHandler. One checker is created
 * lazily, shared by doCheck and quickCheck, and released in onDestroy. Cancelling the dialog or
 * choosing quit finishes the host activity.
 */
package ru.prinoto.stickman.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.inap.animation.a3danimation.R;
import com.zalivka.commons.utils.Analytics;

import java.util.Locale;

import licensing.AESObfuscator;
import licensing.LicenseChecker;
import licensing.LicenseCheckerCallback;
import licensing.Policy;
import licensing.ServerManagedPolicy;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.help.HtmlTutorial;

public class LicensingFragment extends DialogFragment {

    /**
     * Receives the outcome. onSuccess runs before the fragment dismisses itself, and onFail always
     * gets an empty reason. An application error calls neither method.
     */
    public interface OnLicenseChecked {
        public void onSuccess();
        public void onFail(String reason);
    }

    // Google play key
    private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsSJL7GjB1yHULDGfuwBVGbzcbdg9IhkDdOcz6jFHeY6l8bljJ4mGPOAxYnqjgsumuTiKzqJDACmd8GSwkRJEJecqsfKo4NGXUeD05GDP2UKzXOfZVy2wX7wZirPCqdapYAnESQe7q3REPdQiBZdIQq5DoPMoyYpNPJETJskl+MNxUJQublJLm9r5yZKxMOijGFXeXoYrf7z3boGPFFNW//wdToBzZCOq9LTYcNZeZ9Kjpb8lyfwwkK7AKHhl0b6aZaGBXvRa+Fg7sTgl5bFyJ+fOTDr4DwsMY1EVsdKWBY4OwtnY3o0wzNAeTzq/LjDmUadEqELNnmw8m8Bz9efTMQIDAQAB";

    // Placeholder salt, replace with the real 20 bytes
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0 };

    /**
     * Optional; every call site checks it for null, so the check still runs without a listener.
     */
    public OnLicenseChecked mUnlockCallback;

    private TextView mStatusText;

    private Button mCheckLicenseButton;

    private ProgressBar mProgress;

    /**
     * Stays null until getChecker first runs, which is why onDestroy releases it only when set.
     */
    private LicenseChecker mChecker;

    // A handler on the UI thread.
    private Handler mHandler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.licensing, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dial = super.onCreateDialog(savedInstanceState);
        // Touching outside does not close the dialog, so the back key is the way to cancel it, and
        // that ends up in onCancel.
        dial.setTitle(getString(android.support.v7.appcompat.R.string.checking_license));
        dial.setCanceledOnTouchOutside(false);
        return dial;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onViewCreated runs before onStart, so the status text and button used by doCheck already
        // exist here. A check also repeats on return from the help activity opened by showDialog.
        doCheck();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mStatusText = (TextView) view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.license_status);
        mCheckLicenseButton = (Button) view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.check_license_button);
        mProgress = (ProgressBar) view.findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.license_progress);

        mCheckLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCheck();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the license dialog closes the whole host activity, not just the fragment.
        getActivity().finish();
    }

    /**
     * Id 1 builds the retry variant, whose positive button runs doCheck again. Any other id builds
     * the help variant, which logs an analytics event and opens the license help page. The
     * negative button always finishes the activity.
     */
    protected void showDialog(int id) {
        final boolean bRetry = id == 1;
        new AlertDialog.Builder(getActivity())
                .setTitle(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.string.unlicensed_dialog_title)
                .setMessage(bRetry ? com.animationcartoon.drawcartoon.animationmaker.animation3d.R.string.unlicensed_dialog_retry_body : com.animationcartoon.drawcartoon.animationmaker.animation3d.R.string.unlicensed_dialog_body)
                .setPositiveButton(bRetry ? com.animationcartoon.drawcartoon.animationmaker.animation3d.R.string.retry_button : android.support.v7.appcompat.R.string.license_help, new DialogInterface.OnClickListener() {
                    boolean mRetry = bRetry;

                    public void onClick(DialogInterface dialog, int which) {

                        if ( mRetry ) {
                            doCheck();
                        } else {
                            Analytics.event("error", "license", "no_license");
                            // The help page follows the default locale's language, for example
                            // "ru" gives "license_ru" and "de" gives "license_en".
                            String lang = Locale.getDefault().getLanguage().toLowerCase();
                            Intent i = new Intent(getActivity(), HtmlTutorial.class);
                            i.putExtra("tut_extra", "ru".equals(lang) ? "license_ru" : "license_en");
                            LicensingFragment.this.startActivity(i);
                        }
                    }
                })
                .setNegativeButton(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.string.quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                    }
                })
                .create().show();
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow(int policyReason) {
            if (mUnlockCallback != null) {
                mUnlockCallback.onSuccess();
            }
            // Success is reported before dismissing, so the listener runs while the fragment is
            // still attached.
            LicensingFragment.this.dismiss();
        }

        public void dontAllow(int policyReason) {
            displayResult(getString(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.string.dont_allow));
            // Policy.RETRY gives the retry dialog (id 1), and every other deny reason gives the
            // help dialog.
            displayDialog(policyReason == Policy.RETRY);
            if (mUnlockCallback != null) {
                // This runs straight away on the callback's thread, usually before the posted
                // dialog appears.
                mUnlockCallback.onFail("");
            }
        }

        /**
         * Only the status text changes and the button is enabled again. No dialog appears and the
         * listener is not told.
         */
        public void applicationError(int errorCode) {
            String result = String.format(getString(android.support.v7.appcompat.R.string.application_error), errorCode);
            displayResult(result);
        }
    }

    private LicenseCheckerCallback mLicenseCheckerCallback = new MyLicenseCheckerCallback();

    /**
     * The button is disabled to stop overlapping checks. displayResult or displayDialog enable it
     * again, and on allow the fragment is dismissed instead.
     */
    private void doCheck() {
        mCheckLicenseButton.setEnabled(false);
        mStatusText.setText(android.support.v7.appcompat.R.string.checking_license);
        getChecker().checkAccess(mLicenseCheckerCallback);
    }

    /**
     * Uses the same cached checker as doCheck but gets a synchronous answer with no callback.
     */
    public boolean quickCheck() {
        return getChecker().quickCheckAccess();
    }

    public static LicenseChecker createChecker() {
        Context ctx = StickmanApp.sInstance;
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        Policy policy = new ServerManagedPolicy(ctx,
                new AESObfuscator(SALT, ctx.getPackageName(), deviceId));
        return new LicenseChecker(ctx, policy, BASE64_PUBLIC_KEY);
    }

    private LicenseChecker getChecker() {
        if (mChecker == null) {
            mChecker = createChecker();
        }
        return mChecker;
    }

    /**
     * Posting lets the checker's callbacks, which may arrive off the main thread, touch views on
     * the handler's thread.
     */
    private void displayResult(final String result) {
        mHandler.post(new Runnable() {
            public void run() {
                mStatusText.setText(result);
                mProgress.setVisibility(View.INVISIBLE);
                mCheckLicenseButton.setEnabled(true);
            }
        });
    }

    /**
     * The progress bar is hidden before the alert is shown, and the button is enabled so the user
     * can check again.
     */
    private void displayDialog(final boolean showRetry) {
        mHandler.post(new Runnable() {
            public void run() {
                mProgress.setVisibility(View.INVISIBLE);
                showDialog(showRetry ? 1 : 0);
                mCheckLicenseButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChecker != null) {
            mChecker.onDestroy();
        }
    }

}
