/*
 * Drives the two purchase screens against the BillingService in the checkout package, whose state
 * the tests set up through reset, setPrice, setConnected and recordPurchase. A tap on a buy button
 * does not unlock anything by itself; an unlock happens only after recordPurchase reports the
 * purchase and the main looper is idled. Results are checked through DbUtils.isUnlocked, the
 * finishing state of the activity and the locked items left in the manifest packs.
 */
package ru.prinoto.stickman.billing3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import checkout.BillingService;
import ru.prinoto.stickman.expansion.UnpackService;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {

    /**
     * Running reset both before and after each test keeps prices, the connection flag and recorded
     * purchases from leaking into another test.
     */
    @Before
    @After
    public void resetStore() {
        BillingService.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    /**
     * Adds up the locked items of every pack in the manifest, so it is 0 only when every item is
     * unlocked.
     */
    private static int lockedItems() {
        int n = 0;
        for (String pack : Manifest.getInstance().getPacksNames()) {
            n += Manifest.getInstance().getPack(pack).getLockedItems().size();
        }
        return n;
    }

    private static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        // The dialog has to be showing at that moment, not just have been created at some point.
        assertTrue(d.isShowing());
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void gridShowsPricesAndReportedPurchaseUnlocksAll() {
        // The unpack work runs synchronously here and the manifest is reloaded, so there are packs
        // whose locked items can be counted.
        Robolectric.buildIntentService(UnpackService.class,
                new Intent(RuntimeEnvironment.getApplication(), UnpackService.class)).create().handleIntent();
        Manifest.getInstance().reload();
        GridPurchaseActivity a = Robolectric.buildActivity(GridPurchaseActivity.class).setup().get();
        idle();
        String price = a.getString(R.string.price) + ": ";
        assertEquals(price + "$4.99", text(a, R.id.purch_all));
        assertEquals(price + "$1.99", text(a, R.id.purch_editor));
        // the offer's markup is shown styled, never as raw tags
        for (int id : new int[] {R.id.ad_all_text, R.id.ad_all_what}) {
            assertFalse(((TextView) a.findViewById(id)).getText().toString().contains("<b>"));
        }
        assertFalse(DbUtils.isUnlocked(a, "all"));
        int locked = lockedItems();

        // Nothing is reported until the buyer (the test) pays.
        a.findViewById(R.id.purch_all).performClick();
        idle();
        // The screen stays open after the tap because nothing has been paid for yet.
        assertFalse(a.isFinishing());
        BillingService.recordPurchase("all");
        idle();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(DbUtils.isUnlocked(a, "anything"));
        // Checking that items were locked before makes the final count of 0 show a real unlock.
        assertTrue(locked > 0);
        assertEquals(0, lockedItems());
    }

    @Test
    public void gridWithAMissingListingShowsTheErrorAndDoesNotBuy() {
        // With one listing priced null the grid shows the connection alert as soon as it opens.
        BillingService.setPrice("combo_rigid", null);
        GridPurchaseActivity a = Robolectric.buildActivity(GridPurchaseActivity.class).setup().get();
        idle();
        assertEquals(a.getString(R.string.no_conn_gplay), alertMessage());
        // The dialog record is cleared so that the next check sees only the alert the tap brings
        // up.
        ShadowAlertDialog.reset();

        a.findViewById(R.id.purch_editor).performClick();
        idle();
        assertEquals(a.getString(R.string.no_conn_gplay), alertMessage());
        BillingService.recordPurchase("editor");
        idle();
        // A purchase reported while the listing is missing does not unlock the editor.
        assertFalse(DbUtils.isUnlocked(a, "editor"));
    }

    @Test
    public void simpleScreenShowsPriceAndUnlocksOnReportedPurchase() {
        PurchaseActivity2 a = Robolectric.buildActivity(PurchaseActivity2.class).setup().get();
        idle();
        assertEquals(a.getString(R.string.price) + ": $4.99", text(a, R.id.purch_buy));
        a.findViewById(R.id.purch_buy).performClick();
        BillingService.recordPurchase("all");
        idle();
        assertTrue(a.isFinishing());
        assertTrue(DbUtils.isUnlocked(a, "all"));
    }

    @Test
    public void billingNotReadyShowsTheAlert() {
        BillingService.setConnected(false);
        PurchaseActivity2 a = Robolectric.buildActivity(PurchaseActivity2.class).setup().get();
        idle();
        // Dialogs from setup are cleared, so the alert checked below is the one the tap raised.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.purch_buy).performClick();
        assertEquals(a.getString(R.string.no_conn_gplay), alertMessage());
        assertFalse(DbUtils.isUnlocked(RuntimeEnvironment.getApplication(), "all"));
    }
}
