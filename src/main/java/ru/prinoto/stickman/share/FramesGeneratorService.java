/*
 * Renders a saved scene into frames off the main thread and turns them into a video or an animated
 * GIF. onHandleIntent reads the path, name, format and share-data extras, frees the background
 * bitmap cache and branches on the format. The video branch writes numbered JPEG frames into
 * INTERNAL_TEMP_GENERATE, builds a command line with an optional audio input and starts
 * ProcessingControlService, giving it a PendingIntent to ShareService. The GIF branch encodes
 * every second frame in memory, writes the file and posts a notification that opens the player.
 * Both branches keep a foreground notification up while they work and remove it afterwards.
 */
package ru.prinoto.stickman.share;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.appcompat.R;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.DevTools;
import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.share.gif.AnimatedGifEncoder;
import ru.prinoto.stickman.share.gif.GifPlayerActivity2;
import ru.prinoto.stickman.units.BackgroundBitmapsHeap;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.vp.ProcessingControlService;
import ru.prinoto.stickman.vp.ProcessingService;
import ru.prinoto.stickman.vp.ProcessingService1;
import ru.prinoto.stickman.vp.ProcessingService2;
import ru.prinoto.stickman.widgets.StickmanView;

public class FramesGeneratorService extends CustomIntentService {

    /**
     * Values for EXTRA_FORMAT; onHandleIntent compares with equals, so a missing or different
     * format does nothing beyond the cache eviction.
     */
    public static final String FORMAT_VIDEO = "format_video";
    public static final String FORMAT_GIF = "format_gif";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_FORMAT = "format";
    public static final String EXTRA_SHARE_DATA = "share_data";
    public static final String SDCARD = "sdcard";
    public static final String YOUTUBE = "youtube";
    public static final String VKONTAKTE = "vkontakte";
    public static final String FACEBOOK = "facebook";

    public static final int NOTIF_ERROR = 100501;
    /**
     * Used both for this service's foreground notification and as the notif_id extra handed to the
     * processing service.
     */
    public static final int ONGOING_NOTIF_ID = 100500;
    public static final int NOTIF_COMPLETED = 100502;

    public static final String START_ACTION = "ru.prinoto.stickman.vp.START_ACTION";

    public static enum VIDEO_QUALITY {
        HD,
        AVERAGE,
        SHITTY
    }

    private static final String TAG = "FramesGeneratorService";

    private VIDEO_QUALITY mDefaultQuality = VIDEO_QUALITY.AVERAGE;

	public FramesGeneratorService() {
		super("frame_generator");
	}

    /**
     * Work arrives only through started intents, so binding is refused by returning null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String path = intent.getStringExtra(EXTRA_PATH);
        String name = intent.getStringExtra(EXTRA_NAME);
        String format = intent.getStringExtra(EXTRA_FORMAT);
        Bundle shareData = intent.getBundleExtra(EXTRA_SHARE_DATA);


        // Drops cached background bitmaps before any frame bitmaps are created, for either format.
        BackgroundBitmapsHeap.getInstance().evictAll();

        if (FORMAT_VIDEO.equals(format)) {
            launchVideoConverting(new String[] {path}, name, shareData);
        } else if (FORMAT_GIF.equals(format)) {

            int after_text_id = R.string.gif_ready;

            Scene s;

            // A scene that fails to load ends the job before startForeground, so no notification
            // appears at all.
            try {
                s =  SceneManager.getInstance().getSceneFromPath(path);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // show ongoing notif
            startForeground();

            // The 5 is a time limit in seconds, turned into a frame count inside
            // launchGifConverting.
            String path_result = launchGifConverting(s, name, 5);

            // Removes the ongoing notification whether the GIF succeeded or not.
            stopForeground(true);

            // An empty or null path means failure or interruption, and then no completion
            // notification is posted.
            if (!TextUtils.isEmpty(path_result)) {
                File result = new File(path_result);
                showLocalFileNotification(getString(after_text_id), result);
            }

        }

    }

    /**
     * Uses the application instance as context, so it does not depend on this service. A random
     * request code keeps each PendingIntent separate with its own file path, and a random
     * notification id means a new notification does not replace an earlier one.
     */
    private static void showLocalFileNotification(String textAfter, File file) {

        Context ctx = StickmanApp.sInstance;

        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(ctx, GifPlayerActivity2.class);
        intent.putExtra(GifPlayerActivity2.EXTRA_PATH, file.getAbsolutePath());
        // The player gets a share-only flag taken from the build type.
        intent.putExtra(GifPlayerActivity2.EXTRA_SHARE_ONLY, BuildType.isKDDI());

        PendingIntent pending = PendingIntent.getActivity(ctx,
                new Random().nextInt(), intent, 0);

        notificationManager.notify(
                new Random().nextInt(),
                new NotificationCompat.Builder(ctx)
                        .setSmallIcon(com.inap.animation.a3danimation.R.drawable.notif_icon)
                        .setContentTitle(ctx.getString(R.string.app_name))
                        .setContentText(textAfter)
                        .setContentIntent(pending)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.sound_loaded))
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),
                                com.inap.animation.a3danimation.R.drawable.notif_large))
                        .build());
    }

    private void launchVideoConverting(String[] paths, String name, Bundle shareData) {

        // Stops any running remote processing process before new frames overwrite the temp
        // directory.
        killActiveProcesses();

        // show ongoing notif
        startForeground();

        try {
            int frameRate = StickmanApp.getSettings().FPS;

            // Must run before frames are written, or leftover files with higher numbers from an
            // earlier, longer run would match the frame%03d input pattern. It also deletes the
            // .nomedia file, which is why that file is created again right after.
            cleanTempImages();

            File nomediaToHideGeneratedImages = new File(StickmanApp.INTERNAL_TEMP_GENERATE, ".nomedia");
            //noinspection ResultOfMethodCallIgnored
            nomediaToHideGeneratedImages.createNewFile();

            Scene s = null;
            float playtimein_milis = 0f;
            int counter = 0;
            // counter carries on across paths, so frames from several scenes form one unbroken
            // sequence. onHandleIntent always passes a single path.
            for (String path : paths) {
                s = SceneManager.getInstance().getSceneFromPath(path);

                // Early returns still pass through the finally block, so the foreground
                // notification is removed and no processing is started.
                if (s == null) {
                    return;
                }

                Scene movie = generateFrames(s, counter);

                if (movie == null) {
                    return;
                }

                counter += movie.getFramesNumber();
                playtimein_milis += Scene.playtimeInMs(movie);

                Log.d(TAG, String.format(Locale.getDefault(), "Generated %d (%d ms)", movie.getFramesNumber(), Scene.playtimeInMs(movie)));
            }

            // When hasMessages() reports more queued work, the frames just rendered are dropped
            // and no conversion is started.
            if (hasMessages()) {
                Log.d(TAG, "Another job has been posted, abandoning this one");
                return;
            }

            // Audio is taken from s, which at this point is the last scene loaded. A voice track
            // is saved into the temp directory and music is copied there as temp_music. If the
            // copy throws, the error is swallowed and the video is made without audio.
            String voiceParam = "";
            if (s.mAudioData.mMode != AudioManager.MODE.NO && s.mAudioData.isValid()) {
                if (s.mAudioData.mMode == AudioManager.MODE.VOICE) {
                    String tmpVoice = AudioManager.getInstance().saveVoice(s.mAudioData,
                            new File(StickmanApp.INTERNAL_TEMP_GENERATE));
                    if (!TextUtils.isEmpty(tmpVoice)) {
                        voiceParam = "-i " + tmpVoice + " ";
                    }
                } else if (s.mAudioData.mMode == AudioManager.MODE.MUSIC) {
                    File toFile = new File(StickmanApp.INTERNAL_TEMP_GENERATE, "temp_music");
                    File fromFile = new File(AudioManager.getMusicFullPath(s.mAudioData));
                    try {
                        FileUtils.copyFile(fromFile, toFile, true);
                        voiceParam = "-i " + toFile.getAbsolutePath() + " ";
                    } catch (Exception e) {
                    }
                }
            }

            // Adds one second to the total play time, and Locale.US keeps a dot as the decimal
            // mark. Example: 4200 ms gives 4.2 + 1 = "5.20".
            String secondsParam = String.format(Locale.US, "%.2f",
                    (playtimein_milis / 1000) + 1f);

            Log.e(TAG, "voiceParam: " + voiceParam);

            // Example at 24 FPS with no audio: "-f image2 -r 24 -i <temp>/frame%03d.jpeg -y ",
            // followed by "-qscale 1 -t 5.20 <video path>".
            String cmd = voiceParam + "-f image2 -r " + frameRate + " -i "
                    + StickmanApp.INTERNAL_TEMP_GENERATE + "/frame%03d.jpeg -y ";

            String videoF = StickmanApp.getVideoForName(name);
            String src =  "-qscale 1 -t " + secondsParam + " " + videoF;

            // The whole command line travels as a single array element.
            String args[] = {cmd + src};

            launchConvertingIntent(name, args, shareData);

        } catch (Exception e) {
            e.printStackTrace();
            DevTools.sendStacktrace(this, e);
        } finally {
            stopForeground(true);
        }
    }

    /**
     * Shows the "generating movie" notification under ONGOING_NOTIF_ID and puts the service in the
     * foreground.
     */
    private void startForeground() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(com.inap.animation.a3danimation.R.drawable.notif_icon)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.generating_movie))
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                com.inap.animation.a3danimation.R.drawable.notif_large));

        Notification ongoingForegroundNotif = builder.build();
        startForeground(ONGOING_NOTIF_ID, ongoingForegroundNotif);
    }

    /**
     * Bundles everything the processing service needs: the command, the output path, the texts for
     * its progress and finish messages, and a PendingIntent that starts ShareService with the same
     * share data and file path. The random request code stops this PendingIntent from collapsing
     * into an earlier one whose extras differ.
     */
    private void launchConvertingIntent(String name, String[] args, Bundle shareData) {

        String fullpath = StickmanApp.getVideoForName(name);

        Intent shareIntent = new Intent(this, ShareService.class);
        shareIntent.putExtra(EXTRA_SHARE_DATA, shareData);
        shareIntent.putExtra(ShareService.EXTRA_FILE_PATH, fullpath);
        PendingIntent pending = PendingIntent.getService(this,
                new Random().nextInt(), shareIntent, 0);


        Intent i = new Intent(this, ProcessingControlService.class);

        i.setAction(START_ACTION);
        i.putExtra("version", 2);
        i.putExtra("name", name);
        i.putExtra("num", 0);
        i.putExtra("commands", args);
        i.putExtra("package", getPackageName());
        i.putExtra("pending", pending);
        i.putExtra("fullpath", fullpath);
        i.putExtra("appname", getString(R.string.app_name));
        i.putExtra("progress_message", getString(R.string.generating_movie));
        i.putExtra("finish_message", getString(R.string.movie_ready));
        i.putExtra("notif_id", ONGOING_NOTIF_ID);

        i.putExtra("no_queue", true);

        Log.d(TAG, "Calling for the processing service...");
        startService(i);
    }

    /**
     * Deletes only the top-level entries of the temp directory. listFiles returns null when the
     * directory is missing, and then nothing happens.
     */
    public static void cleanTempImages() {
        // clean temp directory first
        File[] tempFiles = new File(StickmanApp.INTERNAL_TEMP_GENERATE).listFiles();
        if (tempFiles != null) {
            for (File f : tempFiles) {
                f.delete();
            }
        }
    }

    /**
     * counter is the number given to this scene's first frame. Returns the generated movie, so the
     * caller can add its frame count and play time, or null when no movie could be made or the
     * thread was interrupted.
     */
    private Scene generateFrames(Scene s, int counter) throws IOException {

        StickmanView sview = new StickmanView(this, true);
        sview.mDrawBound = false;
        sview.mDefaultMultiplier = 1f;


        Scene movie = s.generateMovie(null);
        if (movie != null) {
            sview.setScene(movie);
        } else {
            return null;
        }

        // showNext advances the movie and returns false after the last frame. An interrupt stops
        // the loop and leaves the frames already written, which the next cleanTempImages removes.
        while (movie.showNext()) {
            if (Thread.interrupted()) {
                return null;
            }

            movie.currentFrame().updateBoundingBoxes();
            Bitmap bm = sview.makeBitmapFromCurrentFrame(1f);
            String sc;
            // Pads to at least three digits to match the frame%03d input pattern: 7 becomes "007",
            // 42 becomes "042" and 123 stays "123".
            if (counter < 10) {
                sc = "00" + counter;
            } else if ( counter < 100) {
                sc = "0" + counter;
            } else { // right, right... now the name will be "100" for example
                sc = "" + counter;
            }
            File f = new File(StickmanApp.INTERNAL_TEMP_GENERATE, "frame" + sc + ".jpeg");
            Log.d(TAG, f.getName());
            f.createNewFile();
            FileOutputStream out = new FileOutputStream(f);
            // Each frame is saved as a JPEG at quality 90, and its bitmap is recycled right after.
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            bm.recycle();
            counter++;
        }

        Log.d(TAG, counter + " - frames");

        return movie;
    }

    /**
     * Returns the written GIF path, or null when the movie is missing, the thread is interrupted
     * or writing fails.
     */
    private String launchGifConverting(Scene s, String name, int seconds_lim) {
        StickmanView sview = new StickmanView(this, true);
        sview.mDrawBound = false;
        sview.mDefaultMultiplier = 1f;


        Scene movie = s.generateMovie(null);
        if (movie != null) {
            sview.setScene(movie);
        } else {
            return null;
        }

        int framerate = StickmanApp.getSettings().FPS;

        // only every second frame goes into the gif
        int step = 2;

        // The whole GIF is built in memory and written to disk only after encoder.finish().
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setQuality(80);

        int gif_fps = 30;
        encoder.setFrameRate(gif_fps);
        // The size comes from the source scene s, not from the generated movie.
        encoder.setSize(s.mSize.w, s.mSize.h);
        encoder.start(bos);

        float multiplier = 1f;

        // Example: at 24 FPS with a 5 s limit this gives min(120, frames). With step 2 the frames
        // used are 0, 2, ..., 118, so 60 frames that play in 2 s at the encoder's 30 fps.
        int framesLimit = Math.min(framerate * seconds_lim, movie.getFramesNumber());

        Log.d("Gif", "limit: " + framesLimit + ", fr: " + framerate);

        int counter = 0;
        while (counter < framesLimit) {
            movie.setFrame(counter);
            if (Thread.interrupted()) {
                return null;
            }
            movie.currentFrame().updateBoundingBoxes();
            encoder.addFrame(sview.makeBitmapFromCurrentFrame(multiplier));
            counter += step;
        }

        encoder.finish();


        // On a write failure the stream is closed quietly and null is returned, so the caller
        // shows no notification.
        FileOutputStream out = null;
        String path = StickmanApp.getGifForName(name);
        try {
            out = new FileOutputStream(path);
            byte[] b = bos.toByteArray();
            out.write(b);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            DevTools.sendStacktrace(this, e);
            IOUtils.closeQuietly(out);
            return null;
        }

        return path;
    }

    /**
     * Looks for processes whose names start with the package name plus ":remote" and sends each
     * one STOP_ACTION. The target class depends on the last character: '1' selects
     * ProcessingService, '2' ProcessingService1 and '3' ProcessingService2. For any other
     * character the intent keeps only its action.
     */
    private void killActiveProcesses() {
        String pref = getPackageName() + ":remote";

        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo rapi : am.getRunningAppProcesses())
        {
            if (rapi.processName.startsWith(pref)) {
                Intent killer = new Intent(ProcessingService.STOP_ACTION);
                char last = rapi.processName.charAt(rapi.processName.length() - 1);
                switch (last) {
                    case '1':
                        killer.setClass(this, ProcessingService.class);
                        break;
                    case '2':
                        killer.setClass(this, ProcessingService1.class);
                        break;
                    case '3':
                        killer.setClass(this, ProcessingService2.class);
                        break;
                }

                startService(killer);
                Log.d(TAG, "killing " + rapi.processName);
            }
        }
    }

    /**
     * Retrieves an 'explicit' intent from another 'implicit' intent.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve the package manager, then ask for all services
        // that can handle the passed in implicit intent.
        PackageManager pm = context.getPackageManager();
        // Asks the package manager for every service that can handle the implicit intent, with no
        // extra flags.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        // Now retrieve the package name and the service name for the first successfully resolved
        // service.
        if(resolveInfo == null || resolveInfo.isEmpty()) {
            // A null result means no service matched, so callers must check it before using the
            // intent.
            return null;
        } else {
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String serviceName = serviceInfo.serviceInfo.name;

            // Construct a component name object
            ComponentName component = new ComponentName(packageName, serviceName);

            // Construct the actual explicit intent.
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);

            return explicitIntent;
        }

    }
}
