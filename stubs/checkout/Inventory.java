// Stand-in for the Checkout library's Inventory (the store's billing service can't be had here):
// loads the listed products and owned purchases of each product type from the store.
package checkout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public final class Inventory {

    public interface Listener {
        void onLoaded(@Nonnull Products products);
    }

    public static final class Product {
        public final String id;
        public final boolean supported;
        private final List<Sku> mSkus = new ArrayList<Sku>();
        private final List<Purchase> mPurchases = new ArrayList<Purchase>();

        Product(String id, boolean supported) {
            this.id = id;
            this.supported = supported;
        }

        public List<Sku> getSkus() {
            return new ArrayList<Sku>(mSkus);
        }

        public Purchase getPurchaseInState(Sku sku, Purchase.State state) {
            for (Purchase p : mPurchases) {
                if (p.sku.equals(sku.id) && p.state == state) {
                    return p;
                }
            }
            return null;
        }
    }

    public static final class Products {
        private final Map<String, Product> mProducts = new LinkedHashMap<String, Product>();

        public Product get(String productType) {
            Product p = mProducts.get(productType);
            return p == null ? new Product(productType, false) : p;
        }
    }

    private final checkout.Products mRequested;
    private final List<Listener> mListeners = new ArrayList<Listener>();
    private Products mLoaded;
    private int mLoading;

    Inventory(checkout.Products requested) {
        mRequested = requested;
    }

    public Inventory load() {
        mLoading++;
        BillingService.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = query();
                mLoading--;
                if (mLoading == 0) {
                    List<Listener> listeners = new ArrayList<Listener>(mListeners);
                    mListeners.clear();
                    for (Listener l : listeners) {
                        l.onLoaded(mLoaded);
                    }
                }
            }
        });
        return this;
    }

    public Inventory whenLoaded(@Nonnull Listener listener) {
        if (mLoading == 0 && mLoaded != null) {
            listener.onLoaded(mLoaded);
        } else {
            mListeners.add(listener);
        }
        return this;
    }

    private Products query() {
        Products result = new Products();
        boolean supported = BillingService.isConnected();
        Map<String, String> owned = BillingService.owned();
        for (String type : mRequested.getTypes()) {
            Product product = new Product(type, supported);
            if (supported) {
                for (String id : mRequested.getSkuIds(type)) {
                    String price = BillingService.price(id);
                    if (price != null) {
                        product.mSkus.add(new Sku(type, id, price));
                    }
                    if (owned.containsKey(id)) {
                        product.mPurchases.add(new Purchase(id, owned.get(id)));
                    }
                }
            }
            result.mProducts.put(type, product);
        }
        return result;
    }
}
