// Stand-in for the Checkout library's PurchaseFlow (the store's billing service can't be had here):
// waits for the buyer to pay for the product and reports the purchase to its listener.
package checkout;

import javax.annotation.Nonnull;

public final class PurchaseFlow implements BillingService.PendingPurchase {

    private RequestListener<Purchase> mListener;

    PurchaseFlow(RequestListener<Purchase> listener) {
        mListener = listener;
    }

    @Override
    public void onPaid(String sku, String token) {
        if (mListener != null) {
            mListener.onSuccess(new Purchase(sku, token));
        }
    }

    void onError(final int response) {
        BillingService.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(response, new BillingException(response));
                }
            }
        });
    }

    void cancel() {
        BillingService.cancel(this);
        mListener = null;
    }
}
