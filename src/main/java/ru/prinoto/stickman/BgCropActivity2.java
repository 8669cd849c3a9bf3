/*
 * Lets the user fit a background image to a scene of a given width and height, and returns the
 * cropped result as a JPEG file. onCreate reads the target size from the "w" and "h" extras. It
 * then loads a bitmap into mBm from an embedded SVG, a PNG inside an external pack archive, an
 * embedded PNG, or a gallery URI, and gives it to the cropper widget with that crop size. The
 * apply button writes the crop to a file and returns its path as the "bm" result extra. mBm
 * belongs to this activity and is recycled in onDestroy.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.inject.internal.util.$Preconditions;
import com.inap.animation.a3danimation.R;
import com.zalivka.commons.utils.BitmapUtils;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.SVGUtils;
import com.zalivka.commons.utils.UIUtils;
import com.zalivka.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import roboguice.activity.RoboActivity;

import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.widgets.AbstractCropper;
import ru.prinoto.stickman.widgets.BgCropper2;

public class BgCropActivity2 extends RoboActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Uri for external gallery
     */
    public static final String EXTRA_EXTERNAL = "ext";

    /**
     * Path for embedded common backgrounds
     */
    public static final String EXTRA_EMBEDDED = "embedded";

    public static final String EXTRA_SVG = "svg";

    public static final String XPAD = "xpad";

    public static final String YPAD = "ypad";

    public static final String LENGTH = "length";

    private BgCropper2 mCropper;

    private ImageButton mApply;

    private ImageButton mBack;

    /**
     * Maps to the cropper's scale through scale = (progress + 10) / 50. It is hidden in onCreate,
     * so it changes only when the cropper reports a new scale.
     */
    private SeekBar mScale;

    private Bitmap mBm;

    /**
     * Target scene size from the extras; fromAlbums reads these, so they must be set before it
     * runs.
     */
    private int mWidth;
    private int mHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.basicWindowSetup(this);
        setContentView(R.layout.bg_cropper);

        mCropper = (BgCropper2) findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.bg_cropper_widget);
        mApply = (ImageButton) findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.bg_apply);
        mBack = (ImageButton) findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.bg_cancel);
        mScale = (SeekBar) findViewById(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.bg_scale);

        mCropper.setBackgroundColor(Color.WHITE);

        mApply.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mScale.setOnSeekBarChangeListener(this);

        mBack.setVisibility(View.GONE);
        mScale.setVisibility(View.GONE);

        Bundle xtrs = getIntent().getExtras();
        int width = xtrs.getInt("w");
        int height = xtrs.getInt("h");

        mWidth = width;
        mHeight = height;

        if (xtrs.containsKey(EXTRA_EMBEDDED)) {
            String bg = xtrs.getString(EXTRA_EMBEDDED);
            // Embedded IDs must contain a colon. ":name" means a common background stored as SVG.
            // An ID without a leading colon that contains a dot names an external pack archive.
            // Any other "scene:name" is an embedded PNG under that scene.
            $Preconditions.checkState(bg.contains(":"));
            if (bg.startsWith(":")) {
                bg = bg.split(":")[1];
                String path = BackgroundData.makePathToOwn("common", bg) + "/bg.svg";
                // The SVG is rasterized directly at the target size, so no scaling step follows.
                mBm = getEmbeddedSvgBg(path, width, height);
            } else {
                if (bg.contains(".")) {
                    String path = BackgroundData.pathToExternalPackZip(bg);
                    // The PNG loaders store their result in mBm themselves and leave it null on
                    // any failure, and the null check below then finishes the activity.
                    getExternalPngBg(path, width, height);
                } else {
                    String sceneName = bg.split(":")[0];
                    bg = bg.split(":")[1];
                    String path = BackgroundData.makePathToOwn(sceneName, bg) + "/bg.png";
                    getEmbeddedPngBg(path, width, height);
                }
            }
            if (mBm != null) {
                mCropper.setImageBitmap(mBm);
                mCropper.setCropSize(width, height);
            } else {
                // Without a bitmap there is nothing to crop, so the activity closes without
                // setting a result.
                finish();
                return;
            }
        } else if (xtrs.containsKey(EXTRA_EXTERNAL)) {
            Uri ext = getIntent().getData();
            fromAlbums(ext);
            if (mBm != null) {
                mCropper.setImageBitmap(mBm);
                mCropper.setCropSize(width, height);
            } else {
                finish();
                return;
            }
        }

        mCropper.setOnTransformListener(new AbstractCropper.OnTransformListener() {
            @Override
            public void onScale(float newScale) {
               // Inverse of the seek bar mapping: a scale of 1.0 gives progress 40. Because
               // setProgress from code reports fromUser as false, onProgressChanged does not feed
               // this value back into the cropper.
               mScale.setProgress((int)(50 * newScale - 10));
            }
            @Override
            public void onRotate(float newRotate) {
            }
        });
    }

    /**
     * Loads bg.png from the pack archive and enlarges it when it is smaller than the target in
     * either direction. ratio is the larger of the width and height ratios, and 10% is added as a
     * margin. For a 400x300 image and an 800x480 target, ratio is max(2.0, 1.6) = 2.0, the factor
     * is 2.2, and the result is 880x660. Factors of 1.05 or less keep the bitmap as loaded; the
     * source is recycled only when a scaled copy replaces it.
     */
    private void getExternalPngBg(String path, int width, int height) {
        try {
            Bitmap fbt = ZipUtils.getBitmap(path, "bg.png");
            float scaleFactor = 1.0f;
            float ratio = Math.max(width / (float) fbt.getWidth(), height / (float) fbt.getHeight());
            if (ratio > 1.0f) {
                scaleFactor = ratio * 1.1f;
            }
            if (scaleFactor > 1.05f) {
                mBm = Bitmap.createScaledBitmap(fbt, (int)(fbt.getWidth() * scaleFactor), (int)(fbt.getHeight() * scaleFactor), true);
                fbt.recycle();
            } else { // no need to scale
                mBm = fbt;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same sizing rules as getExternalPngBg, but the PNG is decoded from the app's assets.
     */
    private void getEmbeddedPngBg(String path, int width, int height) {
        try {
            InputStream is = getAssets().open(path);
            Bitmap fbt = BitmapFactory.decodeStream(is);
            is.close();
            float scaleFactor = 1.0f;
            float ratio = Math.max(width / (float) fbt.getWidth(), height / (float) fbt.getHeight());
            if (ratio > 1.0f) {
                scaleFactor = ratio * 1.1f;
            }
            if (scaleFactor > 1.05f) {
                mBm = Bitmap.createScaledBitmap(fbt, (int)(fbt.getWidth() * scaleFactor), (int)(fbt.getHeight() * scaleFactor), true);
                fbt.recycle();
            } else { // no need to scale
                mBm = fbt;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when rasterizing fails, and onCreate treats that as having no image.
     */
    private Bitmap getEmbeddedSvgBg(String assetPath, int sceneWidth, int sceneHeight) {
        Bitmap bitmap = null;
        try {
            bitmap = SVGUtils.rasterSVG(sceneWidth, sceneHeight, assetPath, Color.BLACK, 1.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void fromAlbums(Uri extUri) {
        // Decodes the gallery image sized against mWidth and mHeight; a null result makes onCreate
        // finish.
        mBm = BitmapUtils.getSafeOptimizedBitmap(this, extUri, mWidth, mHeight, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.bg_apply) {

            // The cropper produces the final bitmap, which is written as a quality-100 JPEG to a
            // fixed file in the internal utility directory, so each apply overwrites the previous
            // output.
            Bitmap fbm = mCropper.crop();

            Intent i = new Intent();

            File f = new File(StickmanApp.INTERNAL_UTIL, "~bg.jpg");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                fbm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
                // On a write failure the caller gets RESULT_CANCELED and no path.
                setResult(RESULT_CANCELED);
                finish();
                Toast.makeText(this, "Error 42 - cannot make a background", Toast.LENGTH_SHORT).show();
                return;
            } finally {
                IOUtils.closeQuietly(fos);
            }

            // The caller receives the file path under the "bm" extra, not the bitmap itself.
            i.putExtra("bm", f.getAbsolutePath());

            setResult(RESULT_OK, i);
            finish();
        } else if (v.getId() == com.animationcartoon.drawcartoon.animationmaker.animation3d.R.id.bg_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Progress 40 gives scale 1.0 and progress 0 gives 0.2; only changes made by the user
            // are applied.
            float val = (progress + 10) / 50.0f;
            mCropper.scale(val);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    
    @Override
    protected void onDestroy() {
        // Recycled before super.onDestroy; the cropper displays this same bitmap, so it must not
        // be drawn after this point.
        if (mBm != null) {
            mBm.recycle();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
}
