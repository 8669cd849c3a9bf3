/*
 * Covers two small dialogs. The gift-code screen in Settings shows a device id taken from
 * ANDROID_ID, enables OK only while input is present, rejects wrong codes with a toast and copies
 * the id to the clipboard. The app rater appears on the third MainActivity2 launch. Its first
 * answer switches panels, and its second answer starts either a market page or an email chooser.
 */
package ru.prinoto.stickman.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.Settings;
import ru.prinoto.stickman.StickmanApp;

@RunWith(RobolectricTestRunner.class)
public class GiftCodeAndRaterTest {

    @Test
    public void giftCodeFromSettingsRefusesEmptyAndWrongCodes() {
        // A fixed ANDROID_ID makes the id shown on the gift screen predictable.
        Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Secure.ANDROID_ID, "0123456789abcdef");
        Settings a = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentByTag("settings");
        // The click listener is called directly with a null preference, so the listener must not
        // need its argument. It opens the "gift" fragment, which appears after the looper idles.
        f.findPreference("gift_code").getOnPreferenceClickListener().onPreferenceClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        View v = ((GiftCodeFragment) a.getFragmentManager().findFragmentByTag("gift")).getView();

        // The shown id is the first twelve characters of the sixteen-character ANDROID_ID.
        assertEquals("0123456789ab", ((TextView) v.findViewById(R.id.gift_id)).getText().toString());
        Button ok = (Button) v.findViewById(R.id.gift_ok);
        EditText input = (EditText) v.findViewById(R.id.gift_input);
        assertFalse(ok.isEnabled());
        // OK is enabled by any non-empty text, even text that is not a valid code. Validation
        // happens on click.
        input.setText("not-a-code");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertEquals("WRONG CODE", ShadowToast.getTextOfLatestToast());
        input.setText("");
        assertFalse(ok.isEnabled());

        v.findViewById(R.id.gift_copy).performClick();
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0123456789ab", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Launches MainActivity2 and returns the last shown dialog that contains the rater message
     * view, or null if none has one. getShownDialogs keeps every dialog shown during the test, so
     * later calls still see earlier dialogs.
     */
    private static Dialog launchAndGetRater() {
        Robolectric.buildActivity(MainActivity2.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog rater = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            rater = d.findViewById(R.id.apprater_msg) != null ? d : rater;
        }
        return rater;
    }

    @Test
    public void raterShowsOnThirdLaunchOnly() throws Exception {
        // The first-launch marker file is created before the first launch of this test.
        new File(StickmanApp.FIRST_LAUNCH_FILE).createNewFile();
        assertNull(launchAndGetRater());
        assertNull(launchAndGetRater());
        // The first two launches show no rater, and the third shows it.
        Dialog shown = launchAndGetRater();
        assertTrue(shown.isShowing());
        shown.dismiss();
        // The fourth launch shows no new rater. The search finds the same dismissed dialog from
        // the third launch, which is why it is the same object and not showing.
        assertSame(shown, launchAndGetRater());
        assertFalse(shown.isShowing());
    }

    @Test
    public void raterAnswersSwitchPanelsAndSendIntents() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();

        AppRater2.show(a);
        Dialog d = ShadowDialog.getLatestDialog();
        // The first yes hides the main panel and shows the "great" panel with its own message. The
        // dialog stays open for the second answer.
        d.findViewById(R.id.apprater_yes1).performClick();
        assertEquals(View.INVISIBLE, d.findViewById(R.id.apprater_lay_main).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.apprater_lay_great).getVisibility());
        assertEquals(a.getString(R.string.apprater_msg_great),
                ((TextView) d.findViewById(R.id.apprater_msg)).getText().toString());
        d.findViewById(R.id.apprater_yes1_yes2).performClick();
        Intent rate = shadowOf(a).getNextStartedActivity();
        // Saying yes again opens the market page for this package and closes the dialog.
        assertEquals("market://details?id=" + a.getPackageName(), rate.getDataString());
        assertFalse(d.isShowing());

        AppRater2.show(a);
        Dialog d2 = ShadowDialog.getLatestDialog();
        // The first no shows the apprater_lay_fuck panel, and its yes button starts mail feedback.
        d2.findViewById(R.id.apprater_no1).performClick();
        assertEquals(View.VISIBLE, d2.findViewById(R.id.apprater_lay_fuck).getVisibility());
        d2.findViewById(R.id.apprater_no1_yes2).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SENDTO intent whose subject is the app name.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(a.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
