// Stand-in for the in-app billing library's TransactionDetails (the store's billing service can't
// be had here): the store's record of one purchase.
package ru.prinoto.stickman.billing3;

public class TransactionDetails {

    public final String productId;
    public final String purchaseToken;

    TransactionDetails(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public String toString() {
        return productId + ": " + purchaseToken;
    }
}
