package ru.prinoto.stickman;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, as a user or another app would: Robolectric creates StickmanApp from the
 * manifest, then the launcher activity found through MAIN/LAUNCHER (or EntryActivity with a VIEW intent
 * on the file named by -Dhost.file), runs the services it starts, and saves a PNG of the screen.
 * Run: mvn test -Dtest=HostRun [-Dhost.file=/path/to/scene.ats]
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void start() throws Exception {
        // Registers an external storage directory for the run.
        ShadowEnvironment.addExternalDir("sdcard");
        String file = System.getProperty("host.file");
        Intent intent;
        // An empty property counts as unset and falls back to the launcher.
        if (file != null && file.length() > 0) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file)));
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        // The first match is taken; with no match, get(0) throws.
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // Runs services started from the application's own start-up before any activity is built.
        runStartedServices();
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Follows at most five hops of started activities, running the services and posted work of
        // each before the next hop.
        for (int i = 0; i < 5; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // the screen that the app opened next is the one the user sees
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, next).setup().get();
            }
        }
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero size, which an unmeasured window would give.
        Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        root.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View w = d.getWindow().getDecorView();
            // Only dialogs still showing and created from the last activity are drawn, each
            // centred over its screen.
            if (d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == activity) {
                canvas.save();
                canvas.translate((bm.getWidth() - w.getWidth()) / 2f, (bm.getHeight() - w.getHeight()) / 2f);
                w.draw(canvas);
                canvas.restore();
            }
        }
        // A relative default resolves against the working directory.
        File out = new File(System.getProperty("host.out", "target/screen.png")).getAbsoluteFile();
        FileOutputStream fos = new FileOutputStream(out);
        bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
        System.out.println("Screen of " + cls.getName() + " saved to " + out);
    }

    /** Runs each service that the app started, as the system would. */
    static void runStartedServices() throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            // Flags 0 and start id 1, as for a single first start.
            Robolectric.buildService(cls, next).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
