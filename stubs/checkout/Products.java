// Stand-in for the Checkout library's Products (the store's billing service can't be had here):
// the product ids the app asks the store about, by product type ("inapp").
package checkout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Products {

    private final Map<String, List<String>> mSkus = new LinkedHashMap<String, List<String>>();

    private Products() {
    }

    public static Products create() {
        return new Products();
    }

    public Products add(String productType, List<String> skus) {
        mSkus.put(productType, new ArrayList<String>(skus));
        return this;
    }

    List<String> getTypes() {
        return new ArrayList<String>(mSkus.keySet());
    }

    List<String> getSkuIds(String productType) {
        List<String> ids = mSkus.get(productType);
        return ids == null ? new ArrayList<String>() : ids;
    }
}
