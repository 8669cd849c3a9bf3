/*
 * Checks the age gate that runs after a social sign-in. Each test writes an account file,
 * optionally with a birth date, and shows AgeAskingDialog in a fresh activity. It clicks the
 * sign-in view and reads the alert that appears. The alert's message, what the callback receives
 * and AgeAskingDialog.ageIsAccepted() must agree: clear adults pass, a child just short of
 * fourteen is refused, and an unknown date needs a ticked confirmation box.
 */
package ru.prinoto.stickman.social;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileWriter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.prinoto.stickman.social.vk.VKSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgeAskingDialogTest {

    /**
     * The Robolectric application, used for its files directory and for resolving string ids in
     * assertMessage.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Collects every Callback.onResult value in order. Each test reads index 0, and the
     * missing-date test also relies on the list staying empty while the dialog refuses to close.
     */
    private final List<Boolean> mResults = new ArrayList<Boolean>();

    /** Signs in an account with the bdate (none when null); returns the result dialog. */
    private AlertDialog ask(String bdate) throws Exception {
        // The account is written straight to VKSdk.ACCOUNT_FILE before the dialog exists, so the
        // sign-in reads this JSON rather than a network answer.
        FileWriter w = new FileWriter(new File(mApp.getFilesDir(), VKSdk.ACCOUNT_FILE));
        // With bdate null the "bdate" key is left out entirely, which is the missing-birth-date
        // case, not an empty string.
        w.write("{\"id\": 5" + (bdate == null ? "" : ", \"bdate\": \"" + bdate + "\"") + "}");
        w.close();
        FragmentActivity a = Robolectric.setupActivity(FragmentActivity.class);
        new AgeAskingDialog(new AgeAskingDialog.Callback() {
            @Override
            public void onResult(boolean ok) {
                mResults.add(ok);
            }
        }, null).show(a.getSupportFragmentManager(), "age");
        // The dialog is shown through the fragment manager, which is asynchronous, so the main
        // looper is idled before looking for it.
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking post_prod_vk in the shown dialog starts the sign-in and age check. The second
        // idle lets the resulting alert be posted before getLatestAlertDialog reads it.
        ShadowDialog.getLatestDialog().findViewById(R.id.post_prod_vk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns today's date moved back by years and then by days, in day.month.year form. A
     * negative days moves forward: yearsAgo(14, -3) is three days after the date fourteen years
     * ago, so that person turns fourteen in three days and is still thirteen.
     */
    private static String yearsAgo(int years, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.DAY_OF_YEAR, -days);
        // d.M.yyyy prints day and month without leading zeros and a four-digit year, so the date
        // string matches this form.
        return new SimpleDateFormat("d.M.yyyy").format(c.getTime());
    }

    /**
     * Compares the alert's whole message text with the string resource, so a change to the
     * resource text still passes.
     */
    private void assertMessage(AlertDialog d, int res) {
        assertEquals(mApp.getString(res), shadowOf(d).getMessage().toString());
    }

    /**
     * Presses OK and idles so the click handlers and any dismissal have run before the caller
     * asserts.
     */
    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twentyYearsOldIsAcceptedAndSaved() throws Exception {
        // Twenty years and twenty days ago gives an age well past any birthday edge. Acceptance is
        // already stored before OK is pressed.
        AlertDialog d = ask(yearsAgo(20, 20));
        assertMessage(d, R.string.age_ok);
        assertTrue(AgeAskingDialog.ageIsAccepted());
        ok(d);
        assertEquals(true, mResults.get(0));
    }

    @Test
    public void thirteenYearsOldDaysBeforeTheFourteenthBirthdayIsRefused() throws Exception {
        // Refused even though the date is within days of the fourteenth birthday, so the check
        // counts whole years and does not round up.
        AlertDialog d = ask(yearsAgo(14, -3));
        assertMessage(d, R.string.age_too_young);
        ok(d);
        assertEquals(false, mResults.get(0));
        // A refusal leaves nothing accepted, checked after the callback so no later step can set
        // it.
        assertFalse(AgeAskingDialog.ageIsAccepted());
    }

    @Test
    public void missingBirthDateAsksForConfirmation() throws Exception {
        // No bdate key, so the alert asks the user to confirm their age instead of deciding.
        AlertDialog d = ask(null);
        assertMessage(d, R.string.age_unknown);
        ok(d);
        // OK without the box ticked: the dialog stays, nothing accepted
        assertTrue(d.isShowing());
        assertTrue(mResults.isEmpty());
        assertFalse(AgeAskingDialog.ageIsAccepted());
        // The alert's custom view is the confirmation CheckBox itself, so the cast is direct with
        // no lookup by id.
        CheckBox box = (CheckBox) shadowOf(d).getView();
        box.setChecked(true);
        ok(d);
        assertFalse(d.isShowing());
        assertEquals(true, mResults.get(0));
        assertTrue(AgeAskingDialog.ageIsAccepted());
    }
}
