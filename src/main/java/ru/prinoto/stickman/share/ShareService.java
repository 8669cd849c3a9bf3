/*
 * Runs video shares on a background HandlerThread: each start command is queued as a Message,
 * handled in arrival order, and followed by stopSelf with its start id. A job reads a file path
 * and a share bundle from the intent, media-scans the existing file, and for the local destination
 * only posts a notification about it. Other destinations upload the file to YouTube under a
 * foreground notification. The outcome goes back to the main thread as a success notification, a
 * VK wall post with the video link, or a failure notification pointing at the local file.
 * ShareData carries one job's fields and receives the video URL once the upload succeeds.
 */
package ru.prinoto.stickman.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.appcompat.R;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.zalivka.commons.utils.EnvUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.prinoto.stickman.social.vk.VKAccessToken;
import ru.prinoto.stickman.social.vk.VKSdk;
import ru.prinoto.stickman.social.vk.VKSdkListener;
import ru.prinoto.stickman.social.vk.api.VKApi;
import ru.prinoto.stickman.social.vk.api.VKError;
import ru.prinoto.stickman.social.vk.api.VKParameters;
import ru.prinoto.stickman.social.vk.api.VKRequest;
import ru.prinoto.stickman.social.vk.api.VKResponse;
import ru.prinoto.stickman.social.vk.api.model.VKApiLink;
import ru.prinoto.stickman.social.vk.api.model.VKAttachments;
import ru.prinoto.stickman.social.vk.api.model.VKWallPostResult;

public class ShareService extends Service {

    /**
     * Joined with the video id returned by the insert call to form the watch URL stored in
     * ShareData.url.
     */
    private static final String PREFIX = "https://www.youtube.com/watch?v=";
    /**
     * Opened from the notification posted when the API error reports the reason
     * youtubeSignupRequired.
     */
    public static final Uri CREATE_CHANNEL_URI = Uri.parse("https://accounts.google.com/" +
            "Logout?continue=https%3A%2F%2Faccounts.google.com" +
            "%2FServiceLoginAuth%3Fcontinue%3Dhttp%253A%252F%252F" +
            "m.youtube.com%252Fcreate_channel");
    /**
     * Multiplier of MediaHttpUploader.MINIMUM_CHUNK_SIZE, so a value of 4 sends the upload in
     * chunks four times the library minimum.
     */
    public static final int CHUNK_SIZE = 4;
    public static final String EXTRA_FILE_PATH = "com.zalivka.rigid.share.yt.filepath";

    public static final String SHARE_DESCRIPTION = "com.zalivka.rigid.share.yt.description";
    public static final String SHARE_TITLE = "com.zalivka.rigid.share.yt.title";
    public static final String SHARE_PRIVACY = "com.zalivka.rigid.share.yt.privacy";
    public static final String EXTRA_DESTINATION = "com.zalivka.rigid.share.yt.destination";
    /**
     * Same string as EXTRA_DESTINATION, so both constants name one bundle entry.
     */
    public static final String SHARE_DESTINATION = "com.zalivka.rigid.share.yt.destination";

    /**
     * Read from the share bundle, not from the intent extras, and set as the access token of the
     * GoogleCredential.
     */
    public static final String SHARE_YT_AUTH_TOKEN = "com.zalivka.rigid.share.yt.token";
    /**
     * Intent extra; only the value "gif" adds the early file-existence check.
     */
    public static final String EXTRA_FILE_FORMAT = "file_format";
    /** Default-preferences key, else system property, of the API root URL; unset: the real service. */
    public static final String PREF_YT_ROOT_URL = "yt_root_url";
    public static final String PROP_YT_ROOT_URL = "stickman.yt.root";

    public static final String TAG = "ShareService";
    /**
     * Bound to the worker thread's looper; onCreate must run before onStartCommand can use it.
     */
    private Handler mHandler;
    private Looper mLooper;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single worker thread handles jobs one after another, so two uploads never run at the
        // same time.
        HandlerThread thread = new HandlerThread("YtShareService");
        thread.start();
        // Created on the thread running onCreate, the main thread, so runnables posted by doUpload
        // show notifications and start VK requests there rather than on the worker.
        final Handler mainHandler = new Handler();
        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj, mainHandler);
                // stopSelf with this start id stops the service only if no newer start arrived, so
                // jobs still queued keep it alive.
                stopSelf(msg.arg1);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread and only enqueues; the intent itself is handled later by the
        // worker.
        Message msg = mHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mHandler.sendMessage(msg);
        // If the process is killed, the system does not recreate the service for these jobs, so
        // onHandleIntent does not receive a null intent from a restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops messages still queued, so pending jobs are discarded rather
        // than run.
        mLooper.quit();
    }

    /**
     * Runs on the worker thread. Returns without any notification when the file is missing;
     * otherwise it either announces the local file or uploads it.
     */
    private void onHandleIntent(final Intent intent, final Handler mainHandler) {
        final String filepath = intent.getStringExtra(EXTRA_FILE_PATH);
        // For gif output the file is checked before the share bundle is read; other formats reach
        // the same check further down.
        if ("gif".equals(intent.getStringExtra(EXTRA_FILE_FORMAT))) {
            File f = new File(filepath);
            if (!f.exists()) {
                return;
            }
        }

        Bundle b = intent.getBundleExtra(FramesGeneratorService.EXTRA_SHARE_DATA);
        String destination = b.getString(EXTRA_DESTINATION);
        // An absent or empty destination falls back to SDCARD, which means no upload, only the
        // local-file notification.
        if (TextUtils.isEmpty(destination)) {
            destination = FramesGeneratorService.SDCARD;
        }

        Log.d(TAG, "Sharing file " + filepath);
        try {
            File f = new File(filepath);
            if (!f.exists()) {
                return;
            } else {
                // Temp images are cleaned and the file is media-scanned for every existing file,
                // before the destination decides whether an upload happens.
                FramesGeneratorService.cleanTempImages();
                EnvUtils.mediascan(f.getAbsolutePath());
                if (FramesGeneratorService.SDCARD.equals(destination)) {
                    showLocalFileNotification(getString(R.string.local_file), f);
                    return;
                }
            }

            Notification n = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(getString(R.string.sharing_android))
                .setContentText(getString(R.string.you_will_be_notified))
                    .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notif_large))
                .build();
            // Holds the service in the foreground during the upload.
            startForeground(FramesGeneratorService.ONGOING_NOTIF_ID, n);

            // These values go into ShareData unchanged, null included, and are later set on the
            // video snippet, status and credential.
            String token = b.getString(SHARE_YT_AUTH_TOKEN);
            String title = b.getString(SHARE_TITLE);
            String descr = b.getString(SHARE_DESCRIPTION);
            String privacy = b.getString(SHARE_PRIVACY);

            final ShareData data = new ShareData(destination, title, descr, privacy, f, token);

            doUpload(mainHandler, data);

            // Runs once doUpload returns; doUpload does not rethrow the IOExceptions it catches, and
            // only an uploaded file (data.url set) is deleted, so a failed one stays on local storage.
            if (data.url != null) {
                f.delete();
            }
        } finally {
            // Runs on every exit, including the early returns before startForeground, and removes
            // the ongoing notification.
            stopForeground(true);
        }
    }

    /**
     * Builds a YouTube client, inserts the video with a resumable upload, and blocks the worker
     * thread until execute returns. Each outcome is reported by a runnable posted to mainHandler.
     * Caught exceptions are not rethrown, and data.url is set only after execute succeeds.
     */
    private void doUpload(final Handler mainHandler, final ShareData data) {

        Log.d(TAG, "Uploading " + data.src.getAbsolutePath());
        try {
            YouTube.Builder builder = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(),
                    new GoogleCredential().setAccessToken(data.ytToken)).setApplicationName(getPackageName());
            // The preference wins when present; otherwise the system property is the default. A
            // null or empty result keeps the library's own root URL.
            String root = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(PREF_YT_ROOT_URL, System.getProperty(PROP_YT_ROOT_URL));
            if (!TextUtils.isEmpty(root)) {
                builder.setRootUrl(root);
            }
            YouTube youtube = builder.build();

            Video video = new Video();

            VideoStatus status = new VideoStatus();
            status.setPrivacyStatus(data.privacy);
            Log.d(TAG, "privacy: " + data.privacy);
            video.setStatus(status);

            VideoSnippet snippet = new VideoSnippet();
            snippet.setTitle(data.title);
            snippet.setDescription(data.description);

            video.setSnippet(snippet);
            InputStreamContent mediaContent = new InputStreamContent("video/*", new FileInputStream(data.src));

            // The part list names the resource parts the API returns in the inserted Video.
            YouTube.Videos.Insert videoInsert = youtube.videos().insert("snippet,statistics,status", video, mediaContent);

            MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
            // Turning direct upload off selects the resumable protocol, which sends the stream in
            // chunks of the size set below.
            uploader.setDirectUploadEnabled(false);
            uploader.setDisableGZipContent(true);
            uploader.setChunkSize(CHUNK_SIZE * MediaHttpUploader.MINIMUM_CHUNK_SIZE);
            // The listener only logs each upload state change; it drives no progress UI.
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                public void progressChanged(MediaHttpUploader mediaHttpUploader) throws IOException {
                    Log.d(TAG, "State="+String.valueOf(mediaHttpUploader.getUploadState()));
                }
            });

            // Call the API and upload the video.
            Log.d(TAG, "Inserting video...");
            Video res = videoInsert.execute();
            Log.d(TAG, "Upload finished, video id " + res.getId());

            // For a returned id abc, the URL is PREFIX followed by abc; onHandleIntent deletes the
            // file only when this is non-null.
            data.url = PREFIX + res.getId();
            // The destination picks the follow-up on the main thread; a destination matching none
            // of the three constants gets no notification.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (FramesGeneratorService.YOUTUBE.equals(data.destination)) {
                        showSuccessNotification(FramesGeneratorService.YOUTUBE, data.title, data.url);
                    } else if (FramesGeneratorService.VKONTAKTE.equals(data.destination)) {
                        socialShareVk(data);
                    } else if (FramesGeneratorService.FACEBOOK.equals(data.destination)) {
                        socialShareFb(data);
                    }
                }
            });
        } catch (GooglePlayServicesAvailabilityIOException e) {
            Log.e(TAG, "Error sharing video", e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showErrorNotification(getString(R.string.gms_unavailable), data);
                }
            });
        } catch (UserRecoverableAuthIOException e) {
            Log.e(TAG, "Error sharing video", e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showErrorNotification(getString(R.string.yt_auth_error), data);
                }
            });
        } catch (GoogleJsonResponseException e) {
            // fail stays true unless an error reason is youtubeSignupRequired; that case gets the
            // channel-creation notification instead of a failure one. Each matching entry posts
            // its own notification.
            boolean fail = true;
            // An error body that is not JSON has no details.
            for (GoogleJsonError.ErrorInfo ei : e.getDetails() == null
                    ? new ArrayList<GoogleJsonError.ErrorInfo>() : e.getDetails().getErrors()) {
                if ("youtubeSignupRequired".equals(ei.getReason())) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showYtSignupNotification();
                    }});
                    fail = false;
                }
            }

            if (fail) {
                // An HTTP 401 response passes the token used for this upload to clearToken before
                // the failure notification.
                if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
                   clearToken(data.ytToken);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorNotification(getString(R.string.connection_failure), data);
                    }
                });
                Log.e(TAG, "Error sharing video", e);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error sharing video", e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showErrorNotification(getString(R.string.connection_failure), data);
                }
            });
        }
    }

    /**
     * Posts a tappable notification that opens CREATE_CHANNEL_URI so the user can create a YouTube
     * channel.
     */
    private void showYtSignupNotification() {
        final Intent intent = new Intent(Intent.ACTION_VIEW, CREATE_CHANNEL_URI);
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // With flags 0, a random request code keeps this PendingIntent distinct from those of
        // earlier notifications.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(), intent, 0);
        // A random id of its own, so stopForeground(true) on the upload's ongoing one leaves it.
        nm.notify(new Random().nextInt(), new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(getString(R.string.sharing_android))
                .setContentText(getString(R.string.no_channel))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_loaded))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notif_large))
                .build());
    }

    /**
     * Prefixes the share_failure text, for example an error X becomes that text followed by ": X".
     * The notification then points at the local file.
     */
    private void showErrorNotification(String error, ShareData data) {
        String errorMsg = getString(R.string.share_failure);
        errorMsg += ": " + error;
        showLocalFileNotification(errorMsg, data.src);
    }

    /**
     * The notification opens link on tap. Concatenating with "" means a null title is shown as the
     * text null.
     */
    private void showSuccessNotification(String dest, String title, String link) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        final PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(), intent, 0);
        nm.notify(new Random().nextInt(), new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(getString(R.string.sharing_android))
                .setContentText(getString(R.string.share_success, "" + title))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_loaded))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notif_large))
                .build());
    }

    /**
     * Shows a notification that opens f as an mp4 through an ACTION_VIEW intent on its file URI.
     */
    private void showLocalFileNotification(String title, File f) {
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // setDataAndType replaces the data URI with the same file URI and adds the video/mp4 type
        // used for resolving a player.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
        intent.setDataAndType(Uri.fromFile(f), "video/mp4");

        PackageManager packageManager = getPackageManager();
        // Only a null result takes the toast branch; an empty list still posts the notification.
        List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
        if (null == list) {
            Toast.makeText(this, "No video player", Toast.LENGTH_SHORT).show();
        } else {
            // Random request code and notification id keep each local-file notification separate
            // from the others.
            final PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(), intent, 0);
            nm.notify(new Random().nextInt(), new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notif_icon)
                    .setContentTitle(getString(R.string.sharing_android))
                    .setContentText(title)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_loaded))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notif_large))
                    .build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound; it works only through start commands.
        return null;
    }

    /**
     * Initializes the VK SDK with a listener whose callbacks do nothing, then tries to restore a
     * saved session. Runs on the main thread via the runnable posted from doUpload.
     */
    private void socialShareVk(final ShareData data) {
        VKSdk.initialize(new VKSdkListener() {
            @Override
            public void onCaptchaError(VKError captchaError) {

            }

            @Override
            public void onTokenExpired(VKAccessToken expiredToken) {

            }

            @Override
            public void onAccessDenied(VKError authorizationError) {

            }

            @Override
            public void onReceiveNewToken(VKAccessToken newToken) {
            }

            @Override
            public void onAcceptUserToken(VKAccessToken token) {
            }

            @Override
            public void onRenewAccessToken(VKAccessToken token) {

            }
        }, VKSdk.ID);

        // True means a stored session was restored, so VKSdk.getAccessToken is available to
        // doPostVk.
        if (VKSdk.wakeUpSession()) {
            Log.d(TAG, "got vk token");
            doPostVk(data);
        } else {
            showErrorNotification("VK authorization problem", data);
        }
    }

    /**
     * Posts data.description to the user's own wall with a link attachment to data.url. The owner_id is
     * the user id taken from the current token.
     */
    private void doPostVk(final ShareData data) {
        VKApiLink link = new VKApiLink();
        link.title = data.title;
        link.url = data.url;
        VKAttachments va = new VKAttachments();
        va.add(link);

        // A userId that is not a decimal number makes parseLong throw NumberFormatException.
        Long uid = Long.parseLong(VKSdk.getAccessToken().userId);

        // owner_id equal to the user's own id targets the user's wall; the message is the
        // description and the attachment is the video link.
        VKRequest post = VKApi.wall().post(VKParameters.from("owner_id", uid, "message", data.description, "attachments", va));
        com.zalivka.commons.utils.Analytics.event("share3", "shared_vk", "trying..");
        post.setModelClass(VKWallPostResult.class);
        // The listener's callbacks post the success or failure notification and record the outcome
        // as an analytics event.
        post.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // The success notification opens the VK home page, not the wall post itself.
                showSuccessNotification(FramesGeneratorService.VKONTAKTE, data.title, "https://vk.com");
                com.zalivka.commons.utils.Analytics.event("share3", "shared_vk", "success");
                Log.e(TAG, "SUCCESS VK");
            }
            @Override
            public void onError(VKError error) {
                showErrorNotification("Cannot connect to VK", data);
                com.zalivka.commons.utils.Analytics.event("share3", "shared_vk", "fail");
                Log.e(TAG, "FAIL VK");
            }
        });
    }

    private void clearToken(String ytToken) {
    }

    /**
     * Holds one job's fields and is shared by the worker thread and the runnables posted to the
     * main thread. All fields except url are final.
     */
    private static class ShareData {
        public final String destination;
        public final String title;
        public final String description;
        public final String privacy;
        public final File src;
        public final String ytToken;

        /**
         * Null until doUpload gets a video id; it is written on the worker thread before the
         * success runnable is posted.
         */
        public String url;

        private ShareData(String destination, String title, String description, String privacy, File src, String ytToken) {
            this.destination = destination;
            this.title = title;
            this.description = description;
            this.privacy = privacy;
            this.src = src;
            this.ytToken = ytToken;
        }
    }

    private void socialShareFb(ShareData data) {

    }
}
