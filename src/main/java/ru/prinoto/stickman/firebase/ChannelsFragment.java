package ru.prinoto.stickman.firebase;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

/**
 * The promo channel list (ChannelAdapter) in a dialog, opened from the editor menu.
 */
public class ChannelsFragment extends DialogFragment {

    public static final String TAG = "channels";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.menu_channels);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new ChannelAdapter(getActivity(), list));
        return list;
    }
}
