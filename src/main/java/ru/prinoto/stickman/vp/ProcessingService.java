package ru.prinoto.stickman.vp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * A processing slot (process ":remote1"; ProcessingService1 and 2 are the other slots).
 * STOP_ACTION stops the encoding job that is running.
 */
public class ProcessingService extends Service {

    public static final String STOP_ACTION = "ru.prinoto.stickman.vp.STOP_ACTION";

    private static final String TAG = "ProcessingService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only STOP_ACTION does anything. Any other action, or a null intent, only ends this start
        // request.
        if (intent != null && STOP_ACTION.equals(intent.getAction())) {
            boolean stopped = ProcessingControlService.stopRunning();
            Log.d(TAG, getClass().getSimpleName() + " stop: " + stopped);
        }
        // This start is ended in every case. Passing startId means a newer start request still
        // keeps the service running.
        stopSelf(startId);
        // START_NOT_STICKY: if the process is killed, the service is not recreated to stop a job
        // that no longer exists.
        return START_NOT_STICKY;
    }
}
