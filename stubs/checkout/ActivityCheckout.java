// Stand-in for the Checkout library's ActivityCheckout (the store's billing service can't be had
// here): the connection of one activity, with its inventory and purchase flow.
package checkout;

import android.app.Activity;

public class ActivityCheckout extends Checkout {

    private final Activity mActivity;
    private PurchaseFlow mPurchaseFlow;

    ActivityCheckout(Activity activity, Checkout parent) {
        super(parent.mBilling, parent.mProducts);
        mActivity = activity;
    }

    public Inventory loadInventory() {
        return new Inventory(mProducts).load();
    }

    public void createPurchaseFlow(RequestListener<Purchase> listener) {
        destroyPurchaseFlow();
        mPurchaseFlow = new PurchaseFlow(listener);
    }

    public PurchaseFlow getPurchaseFlow() {
        if (mPurchaseFlow == null) {
            throw new IllegalStateException("Purchase flow was not created for " + mActivity);
        }
        return mPurchaseFlow;
    }

    public void destroyPurchaseFlow() {
        if (mPurchaseFlow != null) {
            mPurchaseFlow.cancel();
            mPurchaseFlow = null;
        }
    }
}
