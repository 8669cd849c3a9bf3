// Stand-in for the Checkout library's Purchase (the store's billing service can't be had here):
// a purchase the store reports as owned.
package checkout;

public final class Purchase {

    public enum State {
        PURCHASED, CANCELLED, REFUNDED
    }

    public final String sku;
    public final String token;
    public final State state;
    public final String data;
    public final String signature;

    Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
        this.state = State.PURCHASED;
        this.data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
        // The stand-in store signs nothing.
        this.signature = "";
    }
}
