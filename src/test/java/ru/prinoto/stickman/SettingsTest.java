/*
 * Drives the Settings preference screen and the About and TestActivity screens under Robolectric
 * and checks what a user's clicks leave behind. Each test first calls open, which builds the
 * activity, idles the main looper and hands back the preference fragment found by its tag; click
 * then imitates a tap on one row. Results are read from two places at once: the shared AppSettings
 * object from StickmanApp.getSettings and the default SharedPreferences, so a test catches a
 * preference that is stored but not applied, or applied but not stored. open also replaces
 * mActivity, which later steps use to find started intents and dialogs.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.share.ShareFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Activity built by the most recent open call; each open overwrites it.
     */
    private Settings mActivity;

    private PreferenceFragment open(Intent intent) {
        mActivity = Robolectric.buildActivity(Settings.class, intent).setup().get();
        // Work posted during setup, such as a fragment transaction, runs only when the main looper
        // is idled, so the lookup below would otherwise find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) mActivity.getFragmentManager().findFragmentByTag(Settings.TAG_SETTINGS);
    }

    /** The click a user makes on a preference row. */
    private static void click(Preference p) {
        // Preference.onClick is protected, so a checkbox is toggled through reflection; this goes
        // through the same toggle and persist path as a real tap.
        if (p instanceof CheckBoxPreference) {
            ReflectionHelpers.callInstanceMethod(p, "onClick");
        } else {
            // Any other row must have a click listener set, or this line throws a
            // NullPointerException.
            p.getOnPreferenceClickListener().onPreferenceClick(p);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyPreferenceReachesAppSettingsAtOnce() {
        PreferenceFragment f = open(new Intent());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        StickmanApp.AppSettings s = StickmanApp.getSettings();

        click(f.findPreference("showGridPref"));
        assertTrue(s.mShowGrid);
        assertTrue(prefs.getBoolean("showGridPref", false));
        click(f.findPreference("unlimitedFramesPref"));
        assertEquals(Integer.MAX_VALUE, s.mMaxFrames);

        ListPreference onion = (ListPreference) f.findPreference("onion");
        String mode = StickmanApp.AppSettings.ONION_MODES[2];
        // The change listener is called by hand and must accept the value by returning true;
        // setValue then writes it, because calling the listener alone stores nothing.
        assertTrue(onion.getOnPreferenceChangeListener().onPreferenceChange(onion, mode));
        onion.setValue(mode);
        assertEquals(mode, s.mOnion);
        assertEquals(mode, prefs.getString("onion", null));

        assertNull(f.findPreference("kddi")); // not a KDDI build
        click(f.findPreference("settings_items"));
        // The started intent is opened with the same Settings class, and that intent alone decides
        // that the item settings fragment is shown instead of the main one.
        PreferenceFragment items = open(shadowOf(mActivity).getNextStartedActivity());
        assertTrue(items instanceof Settings.ItemSettingsFragment);
        click(items.findPreference("bbPref"));
        assertTrue(s.mBb);
    }

    @Test
    public void skeletonColourFromPickerIsStoredAndApplied() {
        PreferenceFragment f = open(new Intent());
        click(f.findPreference("skeletonPref"));
        PickerFragment picker = (PickerFragment) mActivity.getFragmentManager().findFragmentByTag("PickerFragment");
        SeekBar[] bars = ReflectionHelpers.getField(picker, "mBars");
        // Bars 1 to 3 get 0x12, 0x34 and 0x56 and bar 0 is left untouched, yet the colour checked
        // below is 0xff123456, with 0xff in its top byte.
        bars[1].setProgress(0x12);
        bars[2].setProgress(0x34);
        bars[3].setProgress(0x56);
        ((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff123456, StickmanApp.getSettings().mSkeletonColor);
        // The colour is kept as the decimal text of the signed int, so it is compared through
        // string concatenation and not as a hex string.
        assertEquals("" + 0xff123456, PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("skeletonPref", null));
    }

    @Test
    public void revokeTokenMenuForgetsYouTubeToken() {
        PreferenceFragment f = open(new Intent());
        // A token and an account are stored first so the test can prove that choosing the menu
        // entry removes both keys.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putString(ShareFragment.PREF_YT_TOKEN, "tok").putString(ShareFragment.PREF_YT_ACCOUNT, "me").commit();
        click(f.findPreference("revoke_token"));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The YouTube revoke entry has to be the first row, since the click below picks row 0.
        assertEquals(mActivity.getString(R.string.revoke_youtube), list.getAdapter().getItem(0).toString());
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        assertFalse(prefs.contains(ShareFragment.PREF_YT_TOKEN));
        assertFalse(prefs.contains(ShareFragment.PREF_YT_ACCOUNT));
    }

    @Test
    public void aboutShowsVersionTermsAndCopiesDeviceId() throws Exception {
        PreferenceFragment f = open(new Intent());
        click(f.findPreference("about"));
        // About is built from the intent Settings started, so the test also checks that the about
        // row starts that activity.
        About about = Robolectric.buildActivity(About.class, shadowOf(mActivity).getNextStartedActivity()).setup().get();
        String descr = ((TextView) about.findViewById(R.id.about_descr)).getText().toString();
        assertTrue(descr, descr.contains("Version 4.8 (build 48)"));

        about.findViewById(R.id.about_terms).performClick();
        String msg = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(msg, msg.startsWith("By using this application"));
        // A fixed id is set before the click so the clipboard text can be compared exactly.
        StickmanApp.sAndroidId = "0123456789abcdef";
        about.findViewById(R.id.device_id).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cb = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0123456789abcdef", cb.getPrimaryClip().getItemAt(0).getText().toString());

        about.findViewById(R.id.video_thumb).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
    }

    @Test
    public void testActivityShowsWhatsNew() {
        TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
        TextView text = (TextView) a.findViewById(R.id.whats_new_text);
        assertTrue(text.getText().toString().startsWith("What's new"));
    }
}
