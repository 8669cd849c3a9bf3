/*
 * Robolectric tests of the purchase screen against the BillingService test double: the shown
 * price, a purchase, the discount variant, an already-owned product, consuming, billing not being
 * supported, and the check for a purchase made in an older app. Each step that starts billing work
 * is followed by idle(), so posted callbacks have run before the assertions.
 */
package checkout.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import checkout.BillingService;
import ru.prinoto.stickman.editor2.utils.IAPUtils;
import ru.prinoto.stickman.utils.DbUtils;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivity3Test {

    /**
     * The same method runs both before and after each test, so owned products and connection state
     * never carry over between tests.
     */
    @Before
    @After
    public void resetStore() {
        BillingService.reset();
    }

    private static PurchaseActivity3 start(String extra) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity3.class);
        if (extra != null) {
            i.putExtra(extra, true);
        }
        // setup() drives the activity through create, start and resume; idle() then lets its
        // asynchronous billing work finish before the test reads the screen.
        PurchaseActivity3 a = Robolectric.buildActivity(PurchaseActivity3.class, i).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String buyText(PurchaseActivity3 a) {
        return ((Button) a.findViewById(R.id.purch_buy)).getText().toString();
    }

    @Test
    public void showsPriceAndAReportedPurchaseUnlocksAll() {
        PurchaseActivity3 a = start(null);
        assertEquals("$4.99", buyText(a));
        a.findViewById(R.id.purch_buy).performClick();
        idle();
        // A click alone neither finishes the screen nor unlocks anything; the purchase completes
        // only when the service reports it.
        assertFalse(a.isFinishing());
        assertFalse(DbUtils.isUnlocked(a, "all"));

        // recordPurchase() plays the store's report of a finished purchase, after which the screen
        // unlocks "all" and finishes.
        BillingService.recordPurchase("all");
        idle();
        assertTrue(a.isFinishing());
        assertTrue(DbUtils.isUnlocked(a, "all"));
    }

    @Test
    public void discountedPurchaseIsStoredAsAll() {
        // The "discount" extra shows the $2.49 price, and a purchase reported as "all_discounted"
        // must still unlock "all".
        PurchaseActivity3 a = start("discount");
        assertEquals("$2.49", buyText(a));
        a.findViewById(R.id.purch_buy).performClick();
        idle();
        BillingService.recordPurchase("all_discounted");
        idle();
        assertTrue(DbUtils.isUnlocked(a, "all"));
    }

    @Test
    public void alreadyOwnedUnlocksAndConsumeTakesItBack() {
        BillingService.recordPurchase("all");
        PurchaseActivity3 a = start(PurchaseActivity3.EXTRA_CONSUME_BTN);
        a.findViewById(R.id.purch_buy).performClick();
        idle();
        // Response 7: the owned product is unlocked without a new purchase.
        assertEquals(a.getString(R.string.purchased), ShadowToast.getTextOfLatestToast());
        assertTrue(DbUtils.isUnlocked(a, "all"));
        // Unlike a fresh purchase, unlocking an owned product leaves the screen open.
        assertFalse(a.isFinishing());

        a.findViewById(R.id.purch_consume).performClick();
        idle();
        assertEquals("Consumed!", ShadowToast.getTextOfLatestToast());
        // After consuming, the test double owns nothing.
        assertTrue(BillingService.owned().isEmpty());
    }

    @Test
    public void consumeOfANotOwnedProductCountsAsConsumed() {
        PurchaseActivity3 a = start(PurchaseActivity3.EXTRA_CONSUME_BTN);
        // The toast is reset so that no toast shown while starting can satisfy the assertion
        // below.
        ShadowToast.reset();
        // Response 8 (not owned) is taken as done.
        a.findViewById(R.id.purch_consume).performClick();
        idle();
        assertEquals("Consumed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unsupportedBillingShowsTheAlertAndCloses() {
        // The connection is cut before start, so the screen shows the not-supported alert, and its
        // positive button closes the screen.
        BillingService.setConnected(false);
        PurchaseActivity3 a = start(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.billing_not_supported), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void alreadyBoughtChecksTheOlderApp() {
        PurchaseActivity3 a = start(null);
        a.findViewById(R.id.already_bought_app).performClick();
        // With no older app installed, the button only shows this toast.
        assertEquals("no stickman", ShadowToast.getTextOfLatestToast());

        PackageInfo free = new PackageInfo();
        free.packageName = IAPUtils.FREE_PACKAGE;
        // The older app is installed at exactly the minimum version, which is enough for the
        // screen to send the request broadcast.
        free.versionCode = IAPUtils.MIN_FREE_VERSION;
        shadowOf(a.getPackageManager()).installPackage(free);
        a.findViewById(R.id.already_bought_app).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(IAPUtils.ACTION_IAP_REQUEST, sent.getAction());

        // The older app answers with no purchases.
        a.sendBroadcast(new Intent("ru.prinoto.stickman.iap.answer").putExtra("iaps", new String[0]));
        idle();
        assertEquals(a.getString(R.string.no_purchases_found), ShadowToast.getTextOfLatestToast());
    }
}
