// Stand-in for the in-app billing library's BillingProcessor (the store's billing service can't be
// had here): talks to checkout.BillingService, which lists prices and owns nothing unless a test
// records a purchase. Answers come on the main thread, as from the bound service.
package ru.prinoto.stickman.billing3;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import checkout.BillingService;

public class BillingProcessor implements BillingService.PendingPurchase {

    private static final String TAG = "BillingProcessor";

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private IBillingHandler mHandler;
    private boolean mInitialized;
    private final List<String> mOwned = new ArrayList<String>();

    /**
     * licenseKey is ignored, so no purchase signature is ever checked. The library's
     * BillingProcessor verifies each purchase's signature against this key.
     */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        mHandler = handler;
        BillingService.post(new Runnable() {
            @Override
            public void run() {
                bind();
            }
        });
    }

    private void bind() {
        if (mHandler == null) {
            return;
        }
        if (BillingService.isConnected()) {
            mInitialized = true;
            mHandler.onBillingInitialized();
        } else {
            Log.w(TAG, "billing service unavailable");
            mHandler.onBillingError(BillingService.BILLING_UNAVAILABLE, null);
        }
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        if (!mInitialized || !BillingService.isConnected()) {
            return false;
        }
        mOwned.clear();
        mOwned.addAll(BillingService.owned().keySet());
        return true;
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<String>(mOwned);
    }

    /**
     * This stub always returns an empty list; the library's BillingProcessor returns the
     * subscriptions it has cached as owned.
     */
    public List<String> listOwnedSubscriptions() {
        return new ArrayList<String>();
    }

    public SkuDetails getPurchaseListingDetails(String productId) {
        if (!mInitialized || !BillingService.isConnected()) {
            return null;
        }
        String price = BillingService.price(productId);
        return price == null ? null : new SkuDetails(productId, price);
    }

    /** Opens the purchase; onProductPurchased comes once the buyer has paid. */
    public boolean purchase(final String productId) {
        if (!mInitialized) {
            return false;
        }
        final int response = BillingService.startPurchase(productId, this);
        if (response == BillingService.ITEM_ALREADY_OWNED) {
            onPaid(productId, BillingService.owned().get(productId));
        } else if (response != BillingService.OK) {
            BillingService.post(new Runnable() {
                @Override
                public void run() {
                    if (mHandler != null) {
                        mHandler.onBillingError(response, null);
                    }
                }
            });
            return false;
        }
        return true;
    }

    @Override
    public void onPaid(final String productId, final String token) {
        BillingService.post(new Runnable() {
            @Override
            public void run() {
                if (mHandler != null) {
                    if (!mOwned.contains(productId)) {
                        mOwned.add(productId);
                    }
                    mHandler.onProductPurchased(productId, new TransactionDetails(productId, token));
                }
            }
        });
    }

    public boolean consumePurchase(String productId) {
        boolean consumed = mInitialized && BillingService.consume(productId, false) == BillingService.OK;
        if (consumed) {
            mOwned.remove(productId);
        }
        return consumed;
    }

    /** No purchase screen of the store is ever started here, so no result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        BillingService.cancel(this);
        mHandler = null;
        mInitialized = false;
    }
}
