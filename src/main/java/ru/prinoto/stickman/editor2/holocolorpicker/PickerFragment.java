/*
 * Colour picker dialog. showPicker stores the action, the start colour and the alpha flag in the
 * arguments. onCreateDialog builds a preview strip and 0–255 seek bars seeded from the start
 * colour, and any bar change recolours the preview. OK packs the bars back into one ARGB int and
 * sends it by LocalBroadcastManager under the given action, so only receivers in this process
 * registered for that action get it; Cancel sends nothing.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

/**
 * Colour picker dialog: one bar per channel (alpha only when asked for) and a preview; OK sends
 * the colour as a local broadcast with the given action and the int extra "color_created".
 */
public class PickerFragment extends DialogFragment {

    public static final String EXTRA_COLOR = "color_created";
    private static final String ARG_ACTION = "action";
    private static final String ARG_COLOR = "color";
    private static final String ARG_ALPHA = "alpha";
    private static final String TAG = "PickerFragment";

    /** Channel bars in the order alpha, red, green, blue; alpha is null when not shown. */
    SeekBar[] mBars = new SeekBar[4];
    /**
     * Strip above the bars showing the current colour, as tall as picker_preview_height.
     */
    View mPreview;

    /**
     * The arguments hold everything the dialog needs, so the fragment can rebuild itself from
     * them.
     */
    public static void showPicker(FragmentManager fm, String action, int color, boolean withAlpha) {
        PickerFragment f = new PickerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACTION, action);
        args.putInt(ARG_COLOR, color);
        args.putBoolean(ARG_ALPHA, withAlpha);
        f.setArguments(args);
        f.show(fm, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int color = getArguments().getInt(ARG_COLOR);
        boolean withAlpha = getArguments().getBoolean(ARG_ALPHA);

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        mPreview = new View(getActivity());
        root.addView(mPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.picker_preview_height)));
        // Split in the same order as mBars: 0x80FF0000 gives 128, 255, 0, 0.
        int[] values = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
        // Without alpha the loop starts at 1, so mBars[0] stays null, which getColor reads as
        // opaque.
        for (int i = withAlpha ? 0 : 1; i < mBars.length; i++) {
            mBars[i] = new SeekBar(getActivity());
            mBars[i].setMax(255);
            // setMax comes first; the SeekBar default maximum is 100, which would clip larger
            // values.
            mBars[i].setProgress(values[i]);
            // The listener is attached after setProgress, because a callback during this loop
            // would call getColor while later bars are still null.
            mBars[i].setOnSeekBarChangeListener(mBarListener);
            root.addView(mBars[i]);
        }
        // The first preview is drawn once all bars exist.
        mPreview.setBackgroundColor(getColor());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pick_color)
                .setView(root)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendColor();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * fromUser is ignored: any progress change, from touch or code, recolours the preview.
     */
    private final SeekBar.OnSeekBarChangeListener mBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mPreview.setBackgroundColor(getColor());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /** The colour the bars show; without the alpha bar it is opaque. */
    int getColor() {
        // With no alpha bar the alpha is 255.
        int a = mBars[0] == null ? 255 : mBars[0].getProgress();
        // For example bars of 255, 0 and 0 with no alpha bar give 0xFFFF0000.
        return Color.argb(a, mBars[1].getProgress(), mBars[2].getProgress(), mBars[3].getProgress());
    }

    void sendColor() {
        // The action comes from the arguments set in showPicker.
        Intent i = new Intent(getArguments().getString(ARG_ACTION));
        i.putExtra(EXTRA_COLOR, getColor());
        Log.d(TAG, "colour " + Integer.toHexString(getColor()));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }
}
