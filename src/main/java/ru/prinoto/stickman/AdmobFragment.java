/*
 * Fragment that only inflates the ad layout, with refresh as an empty implementation of the
 * ad-fragment interface; this class never reads its static load time, refresh period or ON flag.
 */
package ru.prinoto.stickman;

import ads.AdFragmentInterface;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.R;

public class AdmobFragment extends Fragment implements AdFragmentInterface {

    public static long mLastLoaded = 0;

    public static final int REFRESH_PERIOD = 60;

    public final static boolean ON = true;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.admob_fragment, null);
    }

    @Override
    public void refresh() {
    }

}
