/*
 * Checks the licence dialog flow under Robolectric, where the licence check comes back refused.
 * check shows LicensingFragment in a host activity and returns the alert it raises. With a network
 * present the alert reports the denial: its positive button opens the licence tutorial page, and
 * its negative button finishes the host. With no active network it shows a retry message instead,
 * and retrying asks again.
 */
package ru.prinoto.stickman.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.prinoto.stickman.help.HtmlTutorial;

@RunWith(RobolectricTestRunner.class)
public class LicensingFragmentTest {

    private static AlertDialog check(Activity host) {
        new LicensingFragment().show(host.getFragmentManager(), "licence");
        // The fragment's check and its alert run on the main looper, so the looper is idled before
        // the alert is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void deniedLicenceShowsTheHelpDialogAndQuits() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog d = check(host);
        // The fragment's own view shows the refusal status, separate from the alert.
        TextView status = (TextView) host.getFragmentManager().findFragmentByTag("licence")
                .getView().findViewById(R.id.license_status);
        assertEquals(host.getString(R.string.dont_allow), status.getText().toString());
        assertEquals(host.getString(R.string.unlicensed_dialog_body), shadowOf(d).getMessage().toString());

        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent help = shadowOf(host).getNextStartedActivity();
        assertEquals(HtmlTutorial.class.getName(), help.getComponent().getClassName());
        // The help screen is HtmlTutorial opened on the "license_en" page through the tut_extra
        // key.
        assertEquals("license_en", help.getStringExtra("tut_extra"));

        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void unreachableServerOffersARetry() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the failure is reported as unreachable, which gives the retry
        // message.
        shadowOf(cm).setActiveNetworkInfo(null);
        AlertDialog d = check(host);
        assertEquals(host.getString(R.string.unlicensed_dialog_retry_body), shadowOf(d).getMessage().toString());

        // Retrying asks the server again and is refused again.
        ShadowAlertDialog.reset();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
