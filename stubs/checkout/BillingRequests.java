// Stand-in for the Checkout library's BillingRequests (the store's billing service can't be had
// here): purchase and consume requests, answered on the main thread.
package checkout;

import javax.annotation.Nonnull;

public final class BillingRequests {

    private static int sRequestId;

    BillingRequests() {
    }

    /** Starts the purchase; the flow hears of it once the buyer has paid, or of the error. */
    public int purchase(@Nonnull Sku sku, String payload, @Nonnull PurchaseFlow flow) {
        int response = BillingService.startPurchase(sku.id, flow);
        if (response != BillingService.OK) {
            flow.onError(response);
        }
        return ++sRequestId;
    }

    public int consume(final String token, @Nonnull final RequestListener<Object> listener) {
        final int response = token == null ? BillingService.ITEM_NOT_OWNED
                : BillingService.consume(token, true);
        BillingService.post(new Runnable() {
            @Override
            public void run() {
                if (response == BillingService.OK) {
                    listener.onSuccess(new Object());
                } else {
                    listener.onError(response, new BillingException(response));
                }
            }
        });
        return ++sRequestId;
    }
}
