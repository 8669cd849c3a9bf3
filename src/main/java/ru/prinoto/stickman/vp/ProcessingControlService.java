package ru.prinoto.stickman.vp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The video encoder front. START_ACTION runs the `ffmpeg` program with the "commands" (each
 * element an ffmpeg argument line) on a worker thread, one job after another; when the file at
 * "fullpath" has been written it fires the "pending" intent. With "no_queue" a running job is
 * stopped first. ProcessingService* stop a running job with STOP_ACTION.
 */
public class ProcessingControlService extends Service {

    public static final String START_ACTION = "ru.prinoto.stickman.vp.START_ACTION";
    public static final String FFMPEG = "ffmpeg";

    private static final String TAG = "ProcessingControl";
    /**
     * A single static thread runs jobs one at a time in arrival order, independently of any one
     * service instance.
     */
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();
    /**
     * Guarded by the class lock and non-null only while an ffmpeg process runs.
     */
    private static Process sRunning;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !START_ACTION.equals(intent.getAction())) {
            // START_NOT_STICKY: a killed service is not restarted with a null intent.
            return START_NOT_STICKY;
        }
        final String[] commands = intent.getStringArrayExtra("commands");
        final String fullpath = intent.getStringExtra("fullpath");
        final PendingIntent pending = intent.getParcelableExtra("pending");
        // pending may be null; the job still runs, but nobody is notified.
        if (commands == null || TextUtils.isEmpty(fullpath)) {
            Log.e(TAG, "Nothing to do: no commands or fullpath");
            return START_NOT_STICKY;
        }
        if (intent.getBooleanExtra("no_queue", false)) {
            // Only the process already running is killed, before this job is queued. Jobs already
            // waiting still run.
            stopRunning();
        }
        final String finish = intent.getStringExtra("finish_message");
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                // The intent fires only when every command exited 0 and the output file is
                // non-empty.
                if (runJob(commands, fullpath) && pending != null) {
                    Log.d(TAG, finish + ": " + fullpath);
                    try {
                        pending.send();
                    } catch (PendingIntent.CanceledException e) {
                        Log.e(TAG, "Result receiver gone", e);
                    }
                }
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Runs each command line through ffmpeg; true when all exited 0 and the output exists.
     */
    static boolean runJob(String[] commands, String fullpath) {
        File out = new File(fullpath);
        for (String command : commands) {
            List<String> args = toArgs(command, fullpath);
            Log.d(TAG, "Running " + args);
            try {
                ProcessBuilder pb = new ProcessBuilder(args);
                pb.redirectErrorStream(true);
                // stdout and stderr go to "<output>.log" beside the output. Each command rewrites
                // it, so after a multi-command job only the last command's log remains.
                pb.redirectOutput(new File(out.getParentFile(), out.getName() + ".log"));
                Process p;
                // Start and publish happen under the lock that stopRunning takes, so a stop cannot
                // miss a process that has just started.
                synchronized (ProcessingControlService.class) {
                    p = pb.start();
                    sRunning = p;
                }
                // The wait happens outside the lock, so stopRunning can kill the process
                // meanwhile; a killed process exits non-zero.
                int code = p.waitFor();
                synchronized (ProcessingControlService.class) {
                    sRunning = null;
                }
                if (code != 0) {
                    Log.e(TAG, "ffmpeg exited with " + code);
                    return false;
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot run " + FFMPEG, e);
                return false;
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the worker thread.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return out.isFile() && out.length() > 0;
    }

    /**
     * Splits a command line at spaces; the output path (which may hold spaces) stays one argument.
     */
    static List<String> toArgs(String command, String fullpath) {
        List<String> args = new ArrayList<String>();
        args.add(FFMPEG);
        // -nostdin stops ffmpeg from reading standard input.
        args.add("-nostdin");
        String line = command.trim();
        // For "-i a.png -r 25 /sd/my clip.mp4" with fullpath "/sd/my clip.mp4", the result is
        // [ffmpeg, -nostdin, -i, a.png, -r, 25, /sd/my clip.mp4]. Only a trailing fullpath is kept
        // whole.
        boolean endsWithOutput = line.endsWith(fullpath);
        if (endsWithOutput) {
            line = line.substring(0, line.length() - fullpath.length()).trim();
        }
        if (line.length() > 0) {
            // The line is split on whitespace runs; trimming prevents an empty first token.
            args.addAll(Arrays.asList(line.split("\\s+")));
        }
        if (endsWithOutput) {
            args.add(fullpath);
        }
        return args;
    }

    /**
     * Kills the ffmpeg run in progress, if any; its job then ends without firing its intent.
     */
    static synchronized boolean stopRunning() {
        if (sRunning == null) {
            return false;
        }
        Log.d(TAG, "Stopping the running job");
        sRunning.destroy();
        // Clearing the field makes a second call return false.
        sRunning = null;
        return true;
    }
}
