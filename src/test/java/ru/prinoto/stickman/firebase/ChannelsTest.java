/*
 * Loads the promo channel list through ChannelAdapter into a RecyclerView, both on its own and
 * inside ChannelsFragment, and checks rows, flags, banners and taps. Database answers are
 * delivered on the main looper, so each test calls answer to move the looper's clock forward
 * before counting rows. Before the first answer the list holds one progress row. The second test
 * points FirebaseDatabase.PREF_DB_FILE at a JSON file it writes itself, or at one that does not
 * exist, to check how bad entries and a failed load are shown.
 */
package ru.prinoto.stickman.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    private FragmentActivity host() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private RecyclerView load(FragmentActivity a) {
        RecyclerView list = new RecyclerView(a);
        // The adapter is given the list itself, so that list's children are what the tests count.
        list.setAdapter(new ChannelAdapter(a, list));
        return list;
    }

    /** The database answers as a server does, some time after the screen is laid out. */
    private static void answer() {
        // Idling for one second of looper time lets delayed posts run too, not only those already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int count(RecyclerView list, Class<?> type) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            n += type.isInstance(list.getChildAt(i)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void channelsLoadWithBannerAndFlagAndOpenOnTap() throws Exception {
        FragmentActivity a = host();
        RecyclerView list = load(a);
        // progress row until the database answers on the main looper
        assertEquals(1, list.getChildCount());
        assertTrue(list.getChildAt(0) instanceof ProgressBar);

        answer();
        // After the answer the progress row is gone and three channel rows are shown.
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(0);
        ImageView flag = (ImageView) row.findViewById(R.id.channels_flag);
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertNotNull(flag.getDrawable());
        row.findViewById(R.id.channels_banner).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // A banner tap opens a YouTube channel address built from the channel's id, in a VIEW
        // intent.
        assertTrue(open.getData().toString().startsWith("https://www.youtube.com/channel/UC"));

        // the editor's list dialog hosts the same adapter
        new ChannelsFragment().show(a.getSupportFragmentManager(), ChannelsFragment.TAG);
        answer();
        ChannelsFragment shown = (ChannelsFragment) a.getSupportFragmentManager().findFragmentByTag(ChannelsFragment.TAG);
        // the support library wraps the fragment's own view; the laid-out list sizes the banners
        RecyclerView shownList = (RecyclerView) ((ViewGroup) shown.getView()).getChildAt(0);
        assertEquals(3, shownList.getChildCount());
        ImageView banner = (ImageView) shownList.getChildAt(0).findViewById(R.id.channels_banner);
        // Inside the dialog the list is laid out, so the banner gets a width greater than 0 before
        // its image is set.
        assertTrue(banner.getLayoutParams().width > 0);
        // Waits up to 50 rounds of 100 ms for the banner image, idling the looper each round so
        // the image can be set.
        for (int i = 0; i < 50 && banner.getDrawable() == null; i++) {
            Thread.sleep(100);
            answer();
        }
        assertNotNull(banner.getDrawable());
    }

    @Test
    public void emptyNameIsProgressRowUnknownFlagHiddenBadFileClearsProgress() throws Exception {
        FragmentActivity a = host();
        File db = new File(a.getCacheDir(), "db.json");
        FileWriter w = new FileWriter(db);
        // The first entry has an empty name and the second has a country code with no flag, so
        // each case shows up in one row.
        w.write("{\"promo_channels\": [{\"name\": \"\"}, {\"name\": \"X\", \"country\": \"zz\", \"yt\": \"UC1\"}]}");
        w.close();
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putString(FirebaseDatabase.PREF_DB_FILE, db.getPath()).commit();
        RecyclerView list = load(a);
        answer();
        assertEquals(2, list.getChildCount());
        // An entry with an empty name is shown as a progress row, not as a channel.
        assertEquals(1, count(list, ProgressBar.class));
        // The channel row is whichever of the two children is not the progress row.
        View row = list.getChildAt(list.getChildAt(0) instanceof ProgressBar ? 1 : 0);
        assertEquals(View.GONE, row.findViewById(R.id.channels_flag).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putString(FirebaseDatabase.PREF_DB_FILE, new File(a.getCacheDir(), "none.json").getPath()).commit();
        RecyclerView failed = load(a);
        answer();
        // A database file that does not exist leaves the list with no rows, so the progress row is
        // removed too.
        assertEquals(0, failed.getChildCount());
    }
}
