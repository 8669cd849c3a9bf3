package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zalivka.commons.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.units.BackgroundBitmapsHeap;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;

/**
 * The editor's "background" entry, without a view: crops the scene's own background (or, for a
 * custom or no background, a gallery picture) with BgCropActivity2 at the scene size, stores the
 * result as a custom background zip (bg.jpg) and sets it on the scene.
 */
public class BgCropFragment extends Fragment {

    private static final String TAG = "BgCropFragment";
    private static final int REQ_PICK = 1;
    private static final int REQ_CROP = 2;

    public static void start(FragmentActivity host) {
        host.getSupportFragmentManager().beginTransaction().add(new BgCropFragment(), TAG).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Scene scene = SceneManager.getInstance().getCurrentScene();
        String bg = scene.mBackground;
        if (bg == null || bg.length() == 0 || bg.startsWith(BackgroundData.CUSTOM + ":")) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(pick, REQ_PICK);
        } else {
            // BgCropActivity2 reads a pack's background "<pack>.<bg>" as "pack:<pack>.<bg>".
            startActivityForResult(cropIntent(scene).putExtra(BgCropActivity2.EXTRA_EMBEDDED,
                    bg.contains(":") ? bg : "pack:" + bg), REQ_CROP);
        }
    }

    private Intent cropIntent(Scene scene) {
        return new Intent(getActivity(), BgCropActivity2.class)
                .putExtra("w", scene.mSize.w).putExtra("h", scene.mSize.h);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Scene scene = SceneManager.getInstance().getCurrentScene();
        if (requestCode == REQ_PICK && resultCode == Activity.RESULT_OK && data != null && scene != null) {
            Intent crop = cropIntent(scene).putExtra(BgCropActivity2.EXTRA_EXTERNAL, true);
            crop.setData(data.getData());
            startActivityForResult(crop, REQ_CROP);
            return;
        }
        if (requestCode == REQ_CROP && resultCode == Activity.RESULT_OK && data != null && scene != null) {
            try {
                scene.mBackground = BackgroundData.CUSTOM + ":" + storeCustom(data.getStringExtra("bm"));
                BackgroundBitmapsHeap.getInstance().evictAll();
                if (getActivity() instanceof MainActivity2) {
                    ((MainActivity2) getActivity()).mStickmanView.invalidate();
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot store the background", e);
            }
        }
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Zips the jpg as bg.jpg into CUSTOM_BG_DIR/<name>.zip and returns the name.
     */
    static String storeCustom(String jpgPath) throws IOException {
        String name = "crop_" + System.currentTimeMillis();
        File zip = new File(BackgroundData.pathToCustomZip(name));
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        InputStream in = null;
        try {
            in = new FileInputStream(jpgPath);
            out.putNextEntry(new ZipEntry("bg.jpg"));
            IOUtils.copyLarge(in, out);
            out.closeEntry();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        return name;
    }
}
