/*
 * Shows the available font names as a vertical list in a dialog and reports the tapped one through
 * a local broadcast before closing. The RecyclerView is built in onCreateView and only gets its
 * layout manager and adapter in onViewCreated, which runs after it. Listeners registered in the
 * same process for ACTION_FONT_SELECTED read the name from the EXTRA_FONT extra. Tablets get a
 * titled dialog, other devices an untitled one.
 */
package ru.prinoto.stickman.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.Fonts;

import java.util.LinkedList;
import java.util.List;

public class FontFragment extends DialogFragment {

    private RecyclerView mList;
    private LinearLayoutManager mLM;

    /**
     * Built together with the fragment, so the font list is copied once from Fonts and later
     * changes to that list are not shown.
     */
    private final FontsAdapter mAdapter = new FontsAdapter();

    public static final String ACTION_FONT_SELECTED = "action_font_selected";
    public static final String EXTRA_FONT = "font";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new RecyclerView(getActivity());
        return mList;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mLM = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(mLM);
        mList.setAdapter(mAdapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (EnvUtils.isTablet()){
            dialog.setTitle(getString(R.string.fonts));
        } else {
            // Window features must be requested before the dialog's content is set, so this is
            // done right after the dialog is created.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    private class FontsAdapter extends RecyclerView.Adapter<FontsAdapter.ViewHolder> {

        private List<String> mFonts = new LinkedList<>();

        private FontsAdapter(){
            mFonts.addAll(Fonts.getAvailableFonts());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflating with no parent drops the row's XML layout params, so full width and
            // wrapped height are set by hand; the row's root must be a TextView for this cast to
            // hold.
            TextView tw = (TextView) LayoutInflater.
                    from(getActivity()).inflate(com.inap.animation.a3danimation.R.layout.font_row, null);
            tw.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            ViewHolder vh = new ViewHolder(tw);
            vh.mLabel = tw;
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            final String font = mFonts.get(position);
            viewHolder.mLabel.setText(font);
            // The listener is replaced on every bind and captures this position's name, so a
            // recycled row sends the font it currently shows.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ACTION_FONT_SELECTED);
                    intent.putExtra(EXTRA_FONT, font);
                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(intent);
                    dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mFonts.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView mLabel;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
