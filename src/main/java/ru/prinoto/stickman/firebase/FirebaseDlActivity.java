/*
 * Shows a dialog that starts FirebaseDlService, displays its progress text, and closes the
 * activity once the expansion (OBB) file is ready. On creation a local broadcast receiver is
 * registered for the service's intent filter; then the activity either toasts and finishes when
 * UnpackService reports the OBB file current (unless SKIP_CHECKS is set) or shows
 * FirebaseDlFragment. The fragment starts the service from its own onCreate. A completion
 * broadcast makes the activity hand the file path to Helpers.onObbFileIsReady, toast and finish,
 * while every other broadcast is forwarded to the fragment. Cancelling or dismissing the dialog
 * also finishes the activity, and onDestroy unregisters the receiver.
 */
package ru.prinoto.stickman.firebase;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.expansion.downloader.Helpers;

import java.util.Locale;

import ru.prinoto.stickman.expansion.ExpansionUtils;
import ru.prinoto.stickman.expansion.UnpackService;

public class FirebaseDlActivity extends FragmentActivity {

    private static final String TAG = "FirebaseDl";

    /**
     * Boolean intent extra key read in onCreate; true forces the download dialog.
     */
    public static final String SKIP_CHECKS = "skip_checks";

    /**
     * Read once when the class is loaded, not on each launch.
     */
    private static final int OBB_VERSION = ExpansionUtils.getVersion();

    private static final String OBB_FNAME = String.format(Locale.getDefault(), "main.%d.com.animationcartoon.drawcartoon.animationmaker.animation3d.obb", OBB_VERSION);

    private FirebaseDlFragment mFirebaseDlFragment;

    /**
     * Broadcasts other than completion are dropped when no fragment is held, as on the path where
     * the file is already current.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (FirebaseDlService.ACTION_COMPLETED.equals(intent.getAction())) {
                final String fullpath = intent.getStringExtra(FirebaseDlService.EXTRA_PATH);
                Helpers.onObbFileIsReady(fullpath);
                Toast.makeText(FirebaseDlActivity.this, R.string.ready, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                if (mFirebaseDlFragment != null) {
                    mFirebaseDlFragment.onBroadcastReceived(intent);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the up-to-date check so that every path, including the early finish,
        // is matched by the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, FirebaseDlService.getIntentFilter());

        // SKIP_CHECKS forces the dialog even when the expansion file is already current; otherwise
        // an up-to-date file shows a toast and closes.
        if (!getIntent().getBooleanExtra(SKIP_CHECKS, false) && UnpackService.isOBBFileUpToDate()) {
            Toast.makeText(FirebaseDlActivity.this, R.string.packs_up_to_date, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mFirebaseDlFragment = new FirebaseDlFragment();
            // The tag check stops a second dialog from being shown after re-creation, when the
            // fragment manager has restored the old one; the restored one then gets the broadcasts.
            if (getSupportFragmentManager().findFragmentByTag("firebase_dl") == null) {
                mFirebaseDlFragment.show(getSupportFragmentManager(), "firebase_dl");
            } else {
                mFirebaseDlFragment = (FirebaseDlFragment) getSupportFragmentManager().findFragmentByTag("firebase_dl");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    public static class FirebaseDlFragment extends DialogFragment {

        private TextView mTitle;

        /**
         * The text view is looked up on every broadcast; broadcasts arriving before the view
         * exists or after it is gone are ignored. An error action shows the download error string,
         * and any other action shows the progress text the service put in EXTRA_PROGRESS.
         */
        void onBroadcastReceived(Intent intent) {
            if (getView() != null) {
                mTitle = (TextView) getView().findViewById(R.id.text);
                if (FirebaseDlService.ACTION_ERROR.equals(intent.getAction())) {
                    mTitle.setText(getString(android.support.v7.appcompat.R.string.download_error));
                } else {
                    mTitle.setText(intent.getStringExtra(FirebaseDlService.EXTRA_PROGRESS));
                }
            }
        }


        /**
         * Closing the dialog in any way also closes the host activity, so no empty activity is
         * left behind.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Taps outside the dialog do not close it; the back key still cancels it, which
            // reaches onCancel.
            dialog.setCanceledOnTouchOutside(false);

            dialog.setTitle(android.support.v7.appcompat.R.string.download_packs);
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        /**
         * Runs on every creation of the fragment, including re-creation after a configuration
         * change, so the service gets a start request each time.
         */
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            startDownload();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(com.inap.animation.a3danimation.R.layout.firebase_dl, null);
        }

        /**
         * Needs the fragment to be attached, which holds during onCreate.
         */
        private void startDownload() {
            getActivity().startService(new Intent(getActivity(), FirebaseDlService.class));
        }


    }

}
