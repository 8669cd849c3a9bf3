package ru.prinoto.stickman.firebase;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.zalivka.commons.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.expansion.ExpansionUtils;

/**
 * Fetches the pack archive (the main OBB file) into the OBB dir and reports by local broadcasts:
 * ACTION_PROGRESS with EXTRA_PROGRESS text, ACTION_COMPLETED with EXTRA_PATH, or ACTION_ERROR.
 * The download server can't be had here, so the file is copied from a local folder: the
 * default-preferences key PREF_SOURCE_DIR, else the system property PROP_SOURCE_DIR, else
 * APP_DIR/obb.
 */
public class FirebaseDlService extends Service {

    private static final String TAG = "FirebaseDlService";

    public static final String ACTION_PROGRESS = "download_progress";
    public static final String ACTION_COMPLETED = "download_completed";
    public static final String ACTION_ERROR = "download_error";
    public static final String EXTRA_PROGRESS = "firebase.downloading.extra";
    public static final String EXTRA_PATH = "extra_download_path";

    public static final String PREF_SOURCE_DIR = "obb_source_dir";
    public static final String PROP_SOURCE_DIR = "stickman.obb.dir";

    private static final int BUFFER = 64 * 1024;

    private Thread mWorker;

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(ACTION_PROGRESS);
        filter.addAction(ACTION_COMPLETED);
        filter.addAction(ACTION_ERROR);
        return filter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a copy runs joins that copy.
        if (mWorker == null) {
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    download();
                    stopSelf();
                }
            }, TAG);
            mWorker.start();
        }
        return START_NOT_STICKY;
    }

    String getSourceDir() {
        String dir = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_SOURCE_DIR, null);
        if (dir == null) {
            dir = System.getProperty(PROP_SOURCE_DIR, StickmanApp.APP_DIR + "/obb");
        }
        return dir;
    }

    void download() {
        String name = ExpansionUtils.getObbFileName(this);
        File src = new File(getSourceDir(), name);
        File obbDir = getObbDir();
        File dest = new File(obbDir, name);
        File part = new File(obbDir, name + ".part");
        try {
            if (obbDir == null) {
                throw new IOException("No shared storage for the OBB dir");
            }
            copy(src, part);
            if (!part.renameTo(dest)) {
                throw new IOException("Cannot move " + part + " to " + dest);
            }
            send(new Intent(ACTION_COMPLETED).putExtra(EXTRA_PATH, dest.getAbsolutePath()));
        } catch (IOException e) {
            Log.e(TAG, "Download failed", e);
            part.delete();
            send(new Intent(ACTION_ERROR));
        }
    }

    private void copy(File src, File dest) throws IOException {
        long total = src.length();
        dest.getParentFile().mkdirs();
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buf = new byte[BUFFER];
            long done = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                int percent = total > 0 ? (int) (done * 100 / total) : 100;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    send(new Intent(ACTION_PROGRESS).putExtra(EXTRA_PROGRESS,
                            getString(R.string.download_progress, percent)));
                }
            }
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
