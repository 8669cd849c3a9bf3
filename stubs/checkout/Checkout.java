// Stand-in for the Checkout library's Checkout (the store's billing service can't be had here):
// the app-wide connection to the store's billing service.
package checkout;

import javax.annotation.Nonnull;

public class Checkout {

    public interface Listener {
        void onReady(@Nonnull BillingRequests requests);
    }

    public static class ListenerAdapter implements Listener {
        @Override
        public void onReady(@Nonnull BillingRequests requests) {
        }
    }

    final Billing mBilling;
    final Products mProducts;
    private final BillingRequests mRequests = new BillingRequests();

    Checkout(Billing billing, Products products) {
        mBilling = billing;
        mProducts = products;
    }

    public static Checkout forApplication(Billing billing, Products products) {
        return new Checkout(billing, products);
    }

    public static ActivityCheckout forActivity(android.app.Activity activity, Checkout parent) {
        return new ActivityCheckout(activity, parent);
    }

    /** Calls the listener on the main thread once the service is bound. */
    public void whenReady(@Nonnull final Listener listener) {
        BillingService.post(new Runnable() {
            @Override
            public void run() {
                listener.onReady(mRequests);
            }
        });
    }
}
