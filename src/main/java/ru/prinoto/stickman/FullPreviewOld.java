package ru.prinoto.stickman;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.StickmanView;

/**
 * Plays the current scene's movie once, frame by frame, then closes (after the credits, if
 * asked). Extra "full_path" loads that scene file first; "no_ads" keeps the ad strip away.
 */
public class FullPreviewOld extends FragmentActivity {

    private static final String TAG = "FullPreviewOld";
    private static final long CREDITS_MS = 2000;
    private static final int AD_CONTAINER_ID = 0x0ad0;

    private final Handler mHandler = new Handler();
    private Scene mMovie;
    private StickmanView mView;
    private TextView mCredits;
    private long mFrameDelay;
    private boolean mEnded;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mMovie.showNext()) {
                mView.invalidate();
                mHandler.postDelayed(this, mFrameDelay);
            } else {
                onMovieEnd();
            }
        }
    };

    private final Runnable mClose = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMovie = makeMovie(getIntent().getStringExtra("full_path"));
        if (mMovie == null) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mFrameDelay = Math.max(1, Scene.playtimeInMs(mMovie) / Math.max(1, mMovie.getFramesNumber()));

        FrameLayout root = new FrameLayout(this);
        mView = new StickmanView(this, true);
        mView.setScene(mMovie);
        root.addView(mView);
        if (getIntent().getBooleanExtra("credits", false)) {
            mCredits = new TextView(this);
            mCredits.setText(R.string.the_end);
            mCredits.setTextSize(40);
            mCredits.setGravity(Gravity.CENTER);
            mCredits.setVisibility(View.GONE);
            root.addView(mCredits, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (!getIntent().getBooleanExtra("no_ads", false) && AdmobFragment.ON) {
            FrameLayout ad = new FrameLayout(this);
            ad.setId(AD_CONTAINER_ID);
            root.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        setContentView(root);
        if (findViewById(AD_CONTAINER_ID) != null && savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(AD_CONTAINER_ID, new AdmobFragment()).commit();
        }
    }

    private Scene makeMovie(String path) {
        try {
            if (path != null) {
                SceneManager.getInstance().loadFromPath(path);
            }
            Scene scene = SceneManager.getInstance().getCurrentScene();
            return scene == null ? null : scene.generateMovie(null);
        } catch (Exception e) {
            Log.e(TAG, "Cannot load " + path, e);
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMovie != null && !mEnded) {
            mHandler.post(mTick);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mTick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mClose);
    }

    private void onMovieEnd() {
        mEnded = true;
        Log.d(TAG, "Movie ended");
        if (mCredits != null) {
            mCredits.setVisibility(View.VISIBLE);
            mHandler.postDelayed(mClose, CREDITS_MS);
        } else {
            finish();
        }
    }
}
