// Stand-in for the Checkout library's BillingException (the store's billing service can't be had
// here): an error response code of the store.
package checkout;

public final class BillingException extends Exception {

    BillingException(int response) {
        super("billing response " + response);
    }
}
