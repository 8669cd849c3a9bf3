/*
 * Shows a single-offer screen that sells only the "all" product through a BillingProcessor.
 * onCreate styles the texts, loads a background bitmap on a worker thread, and creates the billing
 * processor. Its onBillingInitialized callback calls populatePrices, which keeps mReadyToPurchase
 * true only if owned purchases load and the "all" listing has details. The buy button checks that
 * flag and otherwise shows a connection error dialog. A successful "all" purchase is stored
 * locally, Manifest.prepareAll runs, and the activity finishes with RESULT_OK.
 */
package ru.prinoto.stickman.billing3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.Fonts;
import com.zalivka.commons.utils.ScrProps;
import com.zalivka.commons.utils.UIUtils;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.bullying.PurchaseDatabase;
import ru.prinoto.stickman.units.BackgroundBitmapsHeap;
import ru.prinoto.stickman.units.Manifest;

public class PurchaseActivity2 extends RoboFragmentActivity {


    private BillingProcessor mBillingProcessor;
    private boolean mReadyToPurchase = false;
    public static final String LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    private static final String TAG = "PurchaseActivity2";
    /**
     * RoboGuice injects this view after setContentView, so it is set by the time onCreate attaches
     * the click listener.
     */
    @InjectView(R.id.purch_buy)
    private Button mBuy;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrProps.initialize(this);
        UIUtils.basicWindowSetup(this);
        setContentView(R.layout.purchase_screen_simple);

        // The bitmap is requested first on a worker thread. It is requested again inside
        // runOnUiThread, since views may only be touched on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BackgroundBitmapsHeap.getInstance().get("%");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView rootBg = (ImageView) findViewById(R.id.purch_bg);
                        rootBg.setImageBitmap(BackgroundBitmapsHeap.getInstance().get("%"));
                        // An alpha of 0.1 keeps the background image faint behind the text.
                        rootBg.setAlpha(.1f);
                    }
                });
            }
        }).start();

        TextView unlockText = (TextView) findViewById(R.id.old_items_unlock);
        // The resource string needs a format specifier for the item count, and the formatted
        // result is then parsed as HTML.
        String html = String.format(getString(R.string.old_purch_text), Manifest.getInstance().getItemsNumber());
        unlockText.setText(Html.fromHtml(html));

        unlockText.setTypeface(Fonts.getTypeface(1));
        unlockText.setTextColor(Color.WHITE);
        ((TextView)findViewById(R.id.do_purchase)).setTypeface(Fonts.getTypeface(2));
        TextView tv = (TextView) findViewById(R.id.caption);
        tv.setTypeface(Fonts.getTypeface(1));

        mBillingProcessor = new BillingProcessor(this, LICENSE_KEY, new BillingProcessor.IBillingHandler() {

            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                PurchaseDatabase pd = new PurchaseDatabase(PurchaseActivity2.this);
                pd.insertPurchase(productId);
                pd.close();
                Manifest.getInstance().prepareAll();

                // Only "all" closes the screen. Any other id is still recorded, but the activity
                // stays open.
                if ("all".equals(productId)) {
                    setResult(RESULT_OK);
                    finish();
                }

                Analytics.event("moni4", productId, details.toString());
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                Analytics.event("moni4", "error", "" + errorCode);
                Log.e(TAG, "billing error " + errorCode);
            }

            @Override
            public void onBillingInitialized() {
                Log.e(TAG, "billing init ");
                // The flag is raised before populatePrices and cleared when it returns false, so a
                // failed load keeps the buy button on the error-dialog path.
                mReadyToPurchase = true;
                boolean priceset = populatePrices();
                if (!priceset) {
                    showErrorAlert();
                    mReadyToPurchase = false;
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
                showToast("onPurchaseHistoryRestored");
                for(String sku : mBillingProcessor.listOwnedProducts())
                    Log.d("!!!", "Owned Managed Product: " + sku);
                for(String sku : mBillingProcessor.listOwnedSubscriptions())
                    Log.d("!!!", "Owned Subscription: " + sku);
            }
        });

        mBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mReadyToPurchase)
                    buy("all");
                else
                    showErrorAlert();
            }
        });


    }


    /**
     * The only caller already checks mReadyToPurchase, so the toast appears only on a direct call
     * made while billing is not ready.
     */
    private void buy(String pid) {
        if (!mReadyToPurchase)
            showToast("Billing not initialized.");
        else
            mBillingProcessor.purchase(pid);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showErrorAlert() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(com.zalivka.newvp.R.string.error);
        b.setMessage(R.string.no_conn_gplay);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        b.create().show();
    }

    @Override
    public void onDestroy() {
        if (mBillingProcessor != null) {
            mBillingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase-flow results go to the billing processor first, and the superclass sees only
        // those it leaves unhandled.
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false if owned purchases fail to load, because result stays false. It also returns
     * false if "all" has no listing details. Otherwise it writes the price onto the buy button and
     * returns true.
     */
    private boolean populatePrices() {
        boolean result = false;
        if (!mBillingProcessor.loadOwnedPurchasesFromGoogle()) {
            Log.e(TAG, "cannot loadOwnedPurchasesFromGoogle");
        } else {
            SkuDetails allSku = mBillingProcessor.getPurchaseListingDetails("all");
            if (allSku != null) {
                mBuy.setText(getString(R.string.price) + ": " + allSku.priceText);
                result = true;
            } else {
                return false;
            }
        }

        return result;
    }
}
