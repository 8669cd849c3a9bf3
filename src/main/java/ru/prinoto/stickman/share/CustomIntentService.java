package ru.prinoto.stickman.share;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * An IntentService of our own: intents are queued on one worker thread and handled one at a
 * time; the service stops itself when the last queued intent is done. Unlike IntentService it
 * tells a running job whether another intent is waiting (hasMessages), so a long job can give
 * way to a newer one.
 */
public abstract class CustomIntentService extends Service {

    private static final int MSG_INTENT = 1;

    private final String mName;
    private volatile Looper mServiceLooper;
    private volatile Handler mServiceHandler;

    public CustomIntentService(String name) {
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("CustomIntentService[" + mName + "]");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new Handler(mServiceLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
                stopSelf(msg.arg1);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage(MSG_INTENT, startId, 0, intent);
        mServiceHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mServiceLooper.quit();
        super.onDestroy();
    }

    /**
     * True when another intent is queued behind the one being handled.
     */
    protected boolean hasMessages() {
        return mServiceHandler.hasMessages(MSG_INTENT);
    }

    /**
     * Called on the worker thread, one intent at a time.
     */
    protected abstract void onHandleIntent(Intent intent);
}
