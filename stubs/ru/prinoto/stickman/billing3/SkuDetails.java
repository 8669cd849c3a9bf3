// Stand-in for the in-app billing library's SkuDetails (the store's billing service can't be had
// here): one product listing.
package ru.prinoto.stickman.billing3;

public class SkuDetails {

    public final String productId;
    public final String priceText;

    SkuDetails(String productId, String priceText) {
        this.productId = productId;
        this.priceText = priceText;
    }
}
