/*
 * Sells one unlock-everything in-app product and unlocks content once it is bought. onCreate sets
 * up the views, starts an inventory load and creates the purchase flow through checkout_2.
 * InventoryLoadedListener then picks the discounted or the regular SKU depending on the discount
 * extra, shows its price and remembers any purchase token. Buy starts a purchase with whichever
 * SKU was found, and PurchaseListener reports revenue, unlocks content and closes the screen. A
 * separate path asks another app, through IAPUtils and a reply broadcast, for earlier purchases;
 * any non-empty reply recreates the activity in discount mode.
 */
package checkout.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import checkout.BillingRequests;
import checkout.Checkout;
import checkout.Inventory;
import checkout.Purchase;
import checkout.RequestListener;
import checkout.Sku;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Revenue;
import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.Fonts;
import com.zalivka.commons.utils.Hacks;
import com.zalivka.commons.utils.ScrProps;
import com.zalivka.commons.utils.UIUtils;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.utils.IAPUtils;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;

public class PurchaseActivity3 extends BaseCheckoutActivity {

    private static final String TAG = "PurchaseActivity3";

    /**
     * Intent flag that makes the consume button visible and wires its click handler.
     */
    public static final String EXTRA_CONSUME_BTN = "extra_consume";
    /**
     * Intent flag that selects the discounted SKU; restartWithDiscount sets it on the current
     * intent before recreating.
     */
    private static final String EXTRA_DISCOUNT = "discount";
    /**
     * Filled by InventoryLoadedListener; a single load sets only the SKU that matches mDiscount.
     */
    private Sku mMainSku, mDiscountSku;
    private Inventory inventory;
    private Button mDebugConsume;
    private TextView mAlreadyBought;
    private Button mBuy;
    /**
     * Tokens of existing purchases kept for consuming; the consume button uses only mAllSkuToken.
     */
    private String mDiscountSkuToken;
    private String mAllSkuToken;

    private boolean mShowConsume;
    /**
     * Registered in checkPurchasesAsync to receive the reply broadcast.
     */
    private IAPReceiver mIAPReceiver = new IAPReceiver();
    private boolean mDiscount = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrProps.initialize(this);
        UIUtils.basicWindowSetup(this);
        // Read before the inventory loads, because InventoryLoadedListener branches on it.
        mDiscount = getIntent().getBooleanExtra(EXTRA_DISCOUNT, false);

        setContentView(R.layout.purchase_screen_simple);
        TextView unlockText = (TextView)findViewById(R.id.old_items_unlock);
        // The item count from Manifest fills the format string, and the result is parsed as HTML
        // so markup in the resource is rendered.
        String endString = String.format(getString(R.string.old_purch_text), Manifest.getInstance().getItemsNumber());
        unlockText.setText(Html.fromHtml(endString));
            unlockText.setTypeface(Fonts.getTypeface(1));
        unlockText.setTextColor(Color.WHITE);

        TextView doPurchase = (TextView)findViewById(R.id.do_purchase);
            doPurchase.setTypeface(Fonts.getTypeface(2));

        TextView caption = (TextView)findViewById(R.id.caption);
            caption.setTypeface(Fonts.getTypeface(1));

        mDebugConsume = (Button)findViewById(R.id.purch_consume);
        // The consume button is wired only when the intent asks for it; otherwise it keeps its
        // layout visibility.
        if (getIntent().getBooleanExtra(EXTRA_CONSUME_BTN, false)) {
            mDebugConsume.setVisibility(View.VISIBLE);
            mDebugConsume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the token that InventoryLoadedListener recorded for the regular SKU.
                    consume(mAllSkuToken, new ConsumeListener());
                }
            });
        }

        mBuy = (Button)findViewById(R.id.purch_buy);
        View.OnClickListener buyBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.event("moni5", "buy_clicked", "all");

                // If either Hacks check returns true, only an error dialog is shown and no
                // purchase starts.
                boolean hacked = Hacks.checkFreedom() || Hacks.checkLP();
                if (hacked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity3.this);
                    builder.setMessage("Error 127: hacked");
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

                } else {
                    // The discounted SKU wins when set. If the inventory has not loaded or lacked
                    // the expected id, both fields are null and an error toast appears instead.
                    if (mDiscountSku != null) {
                        purchase(mDiscountSku);
                    } else if (mMainSku != null) {
                        purchase(mMainSku);
                    } else {
                        Toast.makeText(PurchaseActivity3.this, com.zalivka.newvp.R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        mBuy.setOnClickListener(buyBtnListener);
        // The caption acts as a second buy button, sharing the same listener.
        caption.setOnClickListener(buyBtnListener);

        mAlreadyBought = (TextView)findViewById(R.id.already_bought_app);
        mAlreadyBought.setText(Html.fromHtml(getString(android.support.v7.appcompat.R.string.already_bought_text)));
        mAlreadyBought.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPurchasesAsync();
            }
        });


        // loadInventory starts an asynchronous load, and whenLoaded calls back once the products
        // are available.
        inventory = checkout_2.loadInventory();
        inventory.whenLoaded(new InventoryLoadedListener());

        // The flow must exist before purchase passes checkout_2.getPurchaseFlow() to the request;
        // onDestroy tears it down.
        checkout_2.createPurchaseFlow(new PurchaseListener());
    }

    private class InventoryLoadedListener implements Inventory.Listener {

        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            // Looks up the in-app product type; if billing is not supported for it, an error
            // dialog closes the activity.
            final Inventory.Product product = products.get("inapp");
            if (product.supported) {
                if (mDiscount) {
                    for (final Sku sku : product.getSkus()) {
                        // Only an SKU with exactly this id is taken, and the button shows its
                        // price string.
                        if ("all_discounted".equals(sku.id)) {
                            mDiscountSku = sku;
                            mBuy.setText(sku.price + "");

                            // A token is recorded only if the SKU is already in the purchased
                            // state.
                            final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                            if (purchase != null) {
                                mDiscountSkuToken = purchase.token;
                            }
                        }
                    }
                } else {
                    for (final Sku sku : product.getSkus()) {
                        if ("all".equals(sku.id)) {
                            mMainSku = sku;
                            mBuy.setText(sku.price + "");

                            final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                            if (purchase != null) {
                                mAllSkuToken = purchase.token;
                            }
                        }
                    }
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity3.this);
                builder.setTitle(com.zalivka.newvp.R.string.error);
                builder.setMessage(android.support.v7.appcompat.R.string.billing_not_supported);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PurchaseActivity3.this.finish();
                    }
                });
                final Dialog dialog = builder.create();
                // Finishing on dismiss also covers closing the dialog without pressing OK, such as
                // with the back key.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PurchaseActivity3.this.finish();
                    }
                });

                dialog.show();

            }
        }
    }

    private void showUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.purchases_upgrade, null);
        Button check = (Button)layout.findViewById(R.id.purchases_upgrade_check);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPurchasesAsync();
            }
        });
        builder.setView(layout);
        final Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Releases the purchase flow created in onCreate before the activity goes away.
        checkout_2.destroyPurchaseFlow();
        super.onDestroy();
    }

    /**
     * Consumes an in-app purchase once billing is ready.
     */
    private void consume(@Nonnull final String token, @Nonnull final RequestListener<Object> onConsumed) {
        // Waits until billing is ready before sending the request, so calling consume early is
        // allowed.
        checkout_2.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public void onReady(@Nonnull BillingRequests requests) {
                requests.consume(token, onConsumed);
            }
        });
    }



    private class PurchaseListener extends BaseRequestListener<Purchase> {
        @Override
        public void onSuccess(@Nonnull Purchase result) {
            // Runs in this order: log the event, report revenue, reload the inventory and show a
            // toast, unlock the bought SKU locally, then close the screen.
            Analytics.event("moni5", "success", result.sku);
            reportPurchase(result);

            onPurchased();

            doUnlock(result.sku);
            finish();
        }

        private void onPurchased() {
            // Reloads so the button and tokens reflect the new purchase state.
            inventory.load().whenLoaded(new InventoryLoadedListener());

            final CharSequence purchased = getText(R.string.purchased);
            Toast.makeText(PurchaseActivity3.this, purchased, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            Analytics.event("moni5", "error", response+"");
            // An already owned item counts as bought: it unlocks the regular set without reporting
            // revenue or closing the screen.
            if (response == 7) { // item already owned
                onPurchased();
                doUnlock("all");
            } else {
                super.onError(response, e);
            }
        }
    }

    private class ConsumeListener extends BaseRequestListener<Object> {
        @Override
        public void onSuccess(@Nonnull Object result) {
            onConsumed();
        }

        private void onConsumed() {
            inventory.load().whenLoaded(new InventoryLoadedListener());
            Toast.makeText(PurchaseActivity3.this, "Consumed!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            // Consuming an item that is not owned ends the same way as a success and refreshes the
            // inventory.
            if (response == 8) { // item not owned
                onConsumed();
            } else {
                super.onError(response, e);
            }
        }
    }

    /**
     * Errors are ignored by default; subclasses override onError for the codes they handle and
     * pass the rest here.
     */
    private abstract class BaseRequestListener<R> implements RequestListener<R> {
        @Override
        public void onError(int response, @Nonnull Exception e) {
        }
    }

    private class IAPReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "purchases from Stickman: " + intent.hasExtra("iaps"));
            // A missing extra and an empty array both count as no purchases; any non-empty array
            // counts as a purchase, whatever it contains.
            if (intent.hasExtra("iaps")) {
                String[] arr = intent.getStringArrayExtra("iaps");
                if (arr.length == 0) {
                    onNoPurchases();
                } else {
                    onPurchaseReceived(arr);
                }
            } else {
                onNoPurchases();
            }
        }
    }

    private void checkPurchasesAsync() {
        // The receiver is registered before any request goes out, so the reply broadcast is not
        // missed.
        registerReceiver(mIAPReceiver, new IntentFilter("ru.prinoto.stickman.iap.answer"));
        final IAPUtils.STICKMAN_STATE state = IAPUtils.isStickmanInstalled();
        // FREE sends a migration request that is answered by broadcast; PAID migrates directly and
        // then restarts in discount mode; the other two states only show a toast.
        switch (state) {
            case FREE:
                IAPUtils.sendMigrateIAPRequest();
                break;
            case PAID:
                IAPUtils.migrateFromPaid(new Runnable() {
                    @Override
                    public void run() {
                        restartWithDiscount();
                    }
                });
                break;
            case TOO_OLD:
                Toast.makeText(PurchaseActivity3.this, "too old!", Toast.LENGTH_SHORT).show();
                break;
            case NONE:
                Toast.makeText(PurchaseActivity3.this, "no stickman", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void restartWithDiscount() {
        // Changes the current intent so the recreated activity reads the discount flag in onCreate
        // and offers the discounted SKU.
        getIntent().putExtra(EXTRA_DISCOUNT, true);
        PurchaseActivity3.this.recreate();
    }

    private void onNoPurchases() {
        Toast.makeText(this, R.string.no_purchases_found, Toast.LENGTH_SHORT).show();
    }

    private void onPurchaseReceived(String[] sKeys) {
        if (sKeys == null || sKeys.length == 0) {
            onNoPurchases();
        }
        restartWithDiscount();
    }

    private void doUnlock(String sku) {
        // The discounted purchase unlocks the same content as the regular one, so its id is stored
        // as all before Manifest.prepareAll runs.
        DbUtils.unlock(this, "all_discounted".equals(sku) ? "all" : sku);
        Manifest.getInstance().prepareAll();
    }

    private void reportPurchase(Purchase purchase) {
        // Revenue is always logged under product all with quantity 1 and price 1, whichever SKU
        // was bought; the receipt carries the purchase data and signature.
        final Revenue revenue = new Revenue().setProductId("all").setQuantity(1);
        revenue.setPrice(1);
        revenue.setReceipt(purchase.data, purchase.signature);
        Amplitude.getInstance().logRevenueV2(revenue);

        Amplitude.getInstance().logEvent("purchase_log_attepmpt_1");
    }

    private void purchase(@Nonnull final Sku sku) {
        checkout_2.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public void onReady(@Nonnull BillingRequests requests) {
                Analytics.event("moni5", "buy", "clicked");
                // Results arrive at the PurchaseListener registered with the flow in onCreate.
                requests.purchase(sku, null, checkout_2.getPurchaseFlow());
            }
        });
    }
}
