package ru.prinoto.stickman.audio;

import android.util.Log;

import com.zalivka.commons.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.prinoto.stickman.StickmanApp;

/**
 * The sound track of a scene: a recorded voice file (INTERNAL_AUDIO_DIR) or a music file (MUSIC).
 */
public class AudioManager {
    private static final String TAG = "AudioManager";
    private static AudioManager sInstance;

    public enum MODE {
        NO,
        VOICE,
        MUSIC
    }

    /**
     * The audio settings kept in a scene.
     */
    public static class AudioData {
        public MODE mMode = MODE.NO;
        /** File name of the voice record (in INTERNAL_AUDIO_DIR) or of the music (in MUSIC). */
        public String mFile = "";

        public File getFile() {
            // Every mode but VOICE, NO included, resolves into the music directory.
            if (mMode == MODE.VOICE) {
                return new File(StickmanApp.INTERNAL_AUDIO_DIR, mFile);
            }
            return new File(getMusicFullPath(this));
        }

        public boolean isValid() {
            // The cheap checks short-circuit, so getFile() is reached only with a non-null,
            // non-empty name.
            return mMode != MODE.NO && mFile != null && mFile.length() > 0 && getFile().isFile();
        }
    }

    public static synchronized AudioManager getInstance() {
        if (sInstance == null) {
            sInstance = new AudioManager();
        }
        return sInstance;
    }

    /**
     * Copies the voice record into dir and returns the copy's path, or "" when there is none.
     */
    public String saveVoice(AudioData data, File dir) {
        // Only a voice record whose file exists is copied. Music and missing files give "".
        if (data.mMode != MODE.VOICE || !data.isValid()) {
            return "";
        }
        File from = data.getFile();
        // The copy is named "temp_voice_" plus the source name, and an earlier copy of that name
        // is overwritten.
        File to = new File(dir, "temp_voice_" + from.getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            IOUtils.copyLarge(in, out);
            return to.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "saveVoice", e);
            return "";
        } finally {
            // Both streams are closed even when opening the output fails. Close errors are logged,
            // not thrown.
            close(in);
            close(out);
        }
    }

    public static String getMusicFullPath(AudioData data) {
        return StickmanApp.MUSIC + "/" + data.mFile;
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close", e);
        }
    }
}
