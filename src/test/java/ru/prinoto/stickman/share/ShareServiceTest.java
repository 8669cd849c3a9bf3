package ru.prinoto.stickman.share;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.social.vk.VKSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private File video(String name) throws Exception {
        File f = new File(StickmanApp.getVideoForName(name));
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write("not really a video");
        w.close();
        return f;
    }

    @Test
    public void youtubeUploadWithoutServerEndsInFailureNotification() throws Exception {
        File f = video("yt");
        Bundle b = new Bundle();
        b.putString(ShareService.SHARE_DESTINATION, "youtube");
        b.putString(ShareService.SHARE_YT_AUTH_TOKEN, "token");
        b.putString(ShareService.SHARE_TITLE, "yt");
        b.putString(ShareService.SHARE_PRIVACY, "private");
        Intent i = new Intent(mApp, ShareService.class).putExtra("share_data", b)
                .putExtra(ShareService.EXTRA_FILE_PATH, f.getAbsolutePath());
        Robolectric.buildService(ShareService.class, i).create().startCommand(0, 1);
        ExportTest.awaitNotification(mApp.getString(R.string.share_failure) + ": "
                + mApp.getString(R.string.connection_failure));
        // the upload is over either way, and the file is deleted as written
        assertFalse(f.exists());
    }

    @Test
    public void vkPostAfterWakeUpSession() throws Exception {
        FileWriter w = new FileWriter(new File(mApp.getFilesDir(), VKSdk.ACCOUNT_FILE));
        w.write("{\"id\": 7, \"first_name\": \"Ann\", \"bdate\": \"1.2.1990\"}");
        w.close();
        mApp.getSharedPreferences(VKSdk.SESSION_PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token", "abc").putString("user_id", "7").commit();

        ShareService service = Robolectric.buildService(ShareService.class).create().get();
        Class<?> dataClass = Class.forName(ShareService.class.getName() + "$ShareData");
        Constructor<?> ctor = dataClass.getDeclaredConstructors()[0];
        ctor.setAccessible(true);
        Object data = ctor.newInstance("vkontakte", "My cartoon", "Look!", "public", video("vk"), "t");
        dataClass.getField("url").set(data, "https://www.youtube.com/watch?v=x1");
        Method share = ShareService.class.getDeclaredMethod("socialShareVk", dataClass);
        share.setAccessible(true);
        share.invoke(service, data);
        shadowOf(Looper.getMainLooper()).idle();

        JSONArray wall = new JSONArray(new String(Files.readAllBytes(
                new File(mApp.getFilesDir(), VKSdk.WALL_FILE).toPath()), "UTF-8"));
        assertEquals(1, wall.length());
        JSONObject post = wall.getJSONObject(0);
        assertEquals("7", post.getString("owner_id"));
        assertEquals("Look!", post.getString("message"));
        assertEquals("https://www.youtube.com/watch?v=x1", post.getString("attachments"));
        ExportTest.awaitNotification(mApp.getString(R.string.share_success, "My cartoon"));
    }
}
