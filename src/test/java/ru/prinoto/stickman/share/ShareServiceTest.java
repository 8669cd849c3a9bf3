/*
 * Tests ShareService sharing a finished video to YouTube and to VK, both at the end of the export
 * chain started from the editor and when a file is handed to it directly. YouTube requests go
 * through the PREF_YT_ROOT_URL preference to an HTTP server on the loopback address. That server
 * is either UploadServer, which stores each upload in mUploads under its video id, or a bare
 * HttpServer that answers with an error. VK state is set up as the files and preferences named by
 * VKSdk, and posted wall entries are read back from WALL_FILE. Helpers from ExportTest wait for
 * service starts and notifications; tearDown stops the server and clears the current scene.
 */
package ru.prinoto.stickman.share;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.social.vk.VKSdk;
import ru.prinoto.stickman.vp.ProcessingControlService;
import youtube.UploadServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * UploadServer stores each uploaded video here, in a file named by its video id.
     */
    private final File mUploads = new File(mApp.getFilesDir(), "yt_uploads");
    private HttpServer mServer;
    /**
     * Bytes of the exported MP4, set by runShare and compared with the uploaded file.
     */
    private byte[] mMp4;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop(0);
        }
        SceneManager.getInstance().setCurrentScene(null);
    }

    /** Starts the YouTube upload stand-in on a free port and points the app at it. */
    private void startUploadServer() throws Exception {
        // Port 0 lets the system choose a free port; that port is read back to build the root URL.
        mServer = UploadServer.start(0, mUploads);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(ShareService.PREF_YT_ROOT_URL,
                "http://127.0.0.1:" + mServer.getAddress().getPort() + "/").commit();
    }

    private void clickEditorMenu(int menuId) {
        // A scene with two key frames at speed 5 is made current before the editor opens, so the
        // menu item exports it.
        SceneManager.getInstance().setCurrentScene(ExportTest.scene(2, 5));
        assertTrue(shadowOf(Robolectric.setupActivity(MainActivity2.class)).clickMenuItem(menuId));
    }

    /** Runs the started export, video and share services; keeps the mp4's bytes in mMp4. */
    private Bundle runShare() throws Exception {
        // The services are run in chain order because each one only queues the start of the next.
        run(FramesGeneratorService.class);
        run(ProcessingControlService.class);
        Intent share = ExportTest.awaitService(ShareService.class);
        // The MP4 is read before ShareService runs, so the upload can be compared byte for byte
        // with what was exported.
        mMp4 = Files.readAllBytes(new File(share.getStringExtra(ShareService.EXTRA_FILE_PATH)).toPath());
        Robolectric.buildService(ShareService.class, share).create().startCommand(0, 1);
        // share_data is the bundle of share settings that the editor puts into the chain.
        return share.getBundleExtra("share_data");
    }

    private void run(Class<? extends Service> cls) throws Exception {
        Robolectric.buildService(cls, ExportTest.awaitService(cls)).create().startCommand(0, 1);
    }

    private File video(String name) throws Exception {
        // Sharing only moves bytes, so a text file at the video path serves as the video.
        File f = new File(StickmanApp.getVideoForName(name));
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write("not really a video");
        w.close();
        return f;
    }

    /** Shares a file to YouTube at the given port; the failure notification opens the kept file. */
    private void assertUploadFails(int port) throws Exception {
        File f = video("yt");
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(ShareService.PREF_YT_ROOT_URL,
                "http://127.0.0.1:" + port + "/").commit();
        Bundle b = new Bundle();
        b.putString(ShareService.SHARE_DESTINATION, "youtube");
        b.putString(ShareService.SHARE_YT_AUTH_TOKEN, "token");
        b.putString(ShareService.SHARE_TITLE, "yt");
        b.putString(ShareService.SHARE_PRIVACY, "private");
        Intent i = new Intent(mApp, ShareService.class).putExtra("share_data", b)
                .putExtra(ShareService.EXTRA_FILE_PATH, f.getAbsolutePath());
        Robolectric.buildService(ShareService.class, i).create().startCommand(0, 1);
        // The expected text is share_failure, a colon and connection_failure; tapping the
        // notification opens the video file that was kept.
        Notification n = ExportTest.awaitNotification(mApp.getString(R.string.share_failure) + ": "
                + mApp.getString(R.string.connection_failure));
        assertTrue("a failed upload keeps the video", f.exists());
        assertEquals(Uri.fromFile(f), shadowOf(n.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void youtubeUploadWithoutServerEndsInFailureNotification() throws Exception {
        startUploadServer();
        // Stopping the server right after it starts leaves a port with nothing listening, so the
        // upload's connection is refused.
        mServer.stop(0);
        assertUploadFails(mServer.getAddress().getPort());
    }

    @Test
    public void youtubeErrorThatIsNotJsonEndsInFailureNotification() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // A 500 reply with the 4-byte body oops is an error that is not JSON, and it must
                // end in the same failure notification.
                ex.sendResponseHeaders(500, 4);
                ex.getResponseBody().write("oops".getBytes());
                ex.close();
            }
        });
        mServer.start();
        assertUploadFails(mServer.getAddress().getPort());
    }

    @Test
    public void vkPostAfterWakeUpSession() throws Exception {
        // The account file and session preferences give a stored VK session for user 7, which the
        // share then wakes up.
        FileWriter w = new FileWriter(new File(mApp.getFilesDir(), VKSdk.ACCOUNT_FILE));
        w.write("{\"id\": 7, \"first_name\": \"Ann\", \"bdate\": \"1.2.1990\"}");
        w.close();
        mApp.getSharedPreferences(VKSdk.SESSION_PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token", "abc").putString("user_id", "7").commit();

        ShareService service = Robolectric.buildService(ShareService.class).create().get();
        Class<?> dataClass = Class.forName(ShareService.class.getName() + "$ShareData");
        // The first declared constructor is used, so the argument order below must match it.
        Constructor<?> ctor = dataClass.getDeclaredConstructors()[0];
        ctor.setAccessible(true);
        // The description "Look!" and the title "My cartoon" are checked below against the post
        // message and the success notification.
        Object data = ctor.newInstance("vkontakte", "My cartoon", "Look!", "public", video("vk"), "t");
        // url is set as if a YouTube upload had already returned it; the VK post attaches it.
        dataClass.getField("url").set(data, "https://www.youtube.com/watch?v=x1");
        Method share = ShareService.class.getDeclaredMethod("socialShareVk", dataClass);
        share.setAccessible(true);
        share.invoke(service, data);
        // Idling runs work posted to the main looper, such as the success notification.
        shadowOf(Looper.getMainLooper()).idle();

        JSONArray wall = new JSONArray(new String(Files.readAllBytes(
                new File(mApp.getFilesDir(), VKSdk.WALL_FILE).toPath()), "UTF-8"));
        assertEquals(1, wall.length());
        JSONObject post = wall.getJSONObject(0);
        // The owner id comes from the session's user id 7.
        assertEquals("7", post.getString("owner_id"));
        assertEquals("Look!", post.getString("message"));
        assertEquals("https://www.youtube.com/watch?v=x1", post.getString("attachments"));
        ExportTest.awaitNotification(mApp.getString(R.string.share_success, "My cartoon"));
    }

    @Test
    public void youtubeShareFromEditorUploadsToStandIn() throws Exception {
        startUploadServer();
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(ShareFragment.PREF_YT_TOKEN, "tk").commit();
        // The token stored under PREF_YT_TOKEN must reach the share bundle; menu item 43 starts
        // this share.
        clickEditorMenu(43);
        Bundle b = runShare();
        assertEquals("tk", b.getString(ShareService.SHARE_YT_AUTH_TOKEN));
        Notification n = ExportTest.awaitNotification(mApp.getString(R.string.share_success,
                b.getString(ShareService.SHARE_TITLE)));
        String url = shadowOf(n.contentIntent).getSavedIntent().getDataString();
        assertTrue(url, url.startsWith("https://www.youtube.com/watch?v="));
        // The watch URL prefix is 32 characters long, so the rest is the video id, which names the
        // uploaded file in mUploads.
        assertArrayEquals(mMp4, Files.readAllBytes(new File(mUploads, url.substring(32)).toPath()));
    }

    @Test
    public void vkShareFromEditorPostsTheUploadedVideo() throws Exception {
        startUploadServer();
        FileWriter w = new FileWriter(new File(mApp.getFilesDir(), VKSdk.ACCOUNT_FILE));
        w.write("{\"id\": 7, \"bdate\": \"1.2.1990\"}");
        w.close();
        // Menu item 42 opens the share dialog; choosing the VK option and then the alert's
        // positive button confirms the share.
        clickEditorMenu(42);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.post_prod_vk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Bundle b = runShare();
        Notification n = ExportTest.awaitNotification(mApp.getString(R.string.share_success,
                b.getString(ShareService.SHARE_TITLE)));
        assertEquals("https://vk.com", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // Only one upload is made, so the single file in mUploads is the video and its name is the
        // id.
        String id = mUploads.list()[0];
        assertArrayEquals(mMp4, Files.readAllBytes(new File(mUploads, id).toPath()));
        JSONObject post = new JSONArray(new String(Files.readAllBytes(
                new File(mApp.getFilesDir(), VKSdk.WALL_FILE).toPath()), "UTF-8")).getJSONObject(0);
        assertEquals(b.getString(ShareService.SHARE_DESCRIPTION), post.getString("message"));
        // The VK post links to the YouTube upload instead of carrying the file.
        assertEquals("https://www.youtube.com/watch?v=" + id, post.getString("attachments"));
    }
}
