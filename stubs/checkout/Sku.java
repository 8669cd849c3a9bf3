// Stand-in for the Checkout library's Sku (the store's billing service can't be had here):
// one product listing of the store.
package checkout;

public final class Sku {

    public final String product;
    public final String id;
    public final String price;

    Sku(String product, String id, String price) {
        this.product = product;
        this.id = id;
        this.price = price;
    }

    @Override
    public String toString() {
        return id + " " + price;
    }
}
