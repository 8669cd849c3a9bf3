/*
 * Builds its view in code: a ScrollView around one padded TextView that shows the whats_new
 * string, with its HTML tags turned into styled text by Html.fromHtml().
 */
package ru.prinoto.stickman.widgets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

/**
 * Tells what is new in this version (string whats_new, simple html).
 */
public class WhatsNewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        TextView text = new TextView(getActivity());
        // The fixed id lets other code, tests included, find this text view through
        // R.id.whats_new_text.
        text.setId(R.id.whats_new_text);
        int pad = getResources().getDimensionPixelSize(R.dimen.settings_padding);
        text.setPadding(pad, pad, pad, pad);
        text.setText(Html.fromHtml(getString(R.string.whats_new)));
        scroll.addView(text);
        return scroll;
    }
}
