// Stand-in for the store's in-app billing service (service that can't be had here): the product list
// with prices and the buyer's owned purchases. Nobody has paid here, so nothing is owned; only a
// test's own call (recordPurchase) makes the store report a purchase.
package checkout;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingService {

    private static final String TAG = "BillingService";

    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    /** Waits for the buyer to pay for one product. */
    public interface PendingPurchase {
        void onPaid(String sku, String token);
    }

    private static final Map<String, String> sPrices = new LinkedHashMap<String, String>();
    private static final Map<String, String> sOwned = new LinkedHashMap<String, String>();
    private static final Map<PendingPurchase, String> sPending = new LinkedHashMap<PendingPurchase, String>();
    private static boolean sConnected;
    private static int sTokens;

    static {
        reset();
    }

    private BillingService() {
    }

    /** Back to the shipped state: service reachable, the product list, nothing owned. */
    public static synchronized void reset() {
        sConnected = true;
        sOwned.clear();
        sPending.clear();
        sPrices.clear();
        sPrices.put("all", "$4.99");
        sPrices.put("all_discounted", "$2.49");
        sPrices.put("editor", "$1.99");
        sPrices.put("combo_rigid", "$2.99");
        sPrices.put("christmas", "$0.99");
        sPrices.put("newstickman", "$0.99");
        sPrices.put("zalivka.pc", "$0.99");
        sPrices.put("jungle", "$0.99");
    }

    /** Test hook: whether the service can be reached at all. */
    public static synchronized void setConnected(boolean connected) {
        sConnected = connected;
    }

    /** Test hook: changes a product's listing; a null price withdraws it. */
    public static synchronized void setPrice(String sku, String price) {
        if (price == null) {
            sPrices.remove(sku);
        } else {
            sPrices.put(sku, price);
        }
    }

    /**
     * Test hook: the buyer pays for sku. Marks it owned and completes every purchase of it that
     * is waiting. Returns the purchase token.
     */
    public static String recordPurchase(String sku) {
        final String token;
        final List<PendingPurchase> waiting = new ArrayList<PendingPurchase>();
        synchronized (BillingService.class) {
            token = "token-" + sku + "-" + (++sTokens);
            sOwned.put(sku, token);
            for (Map.Entry<PendingPurchase, String> e : sPending.entrySet()) {
                if (e.getValue().equals(sku)) {
                    waiting.add(e.getKey());
                }
            }
            sPending.keySet().removeAll(waiting);
        }
        Log.d(TAG, "purchase recorded: " + sku);
        for (final PendingPurchase p : waiting) {
            post(new Runnable() {
                @Override
                public void run() {
                    p.onPaid(sku, token);
                }
            });
        }
        return token;
    }

    public static synchronized boolean isConnected() {
        return sConnected;
    }

    /** The listed price of sku, null if the store does not offer it. */
    public static synchronized String price(String sku) {
        return sPrices.get(sku);
    }

    /** Owned sku -> purchase token. */
    public static synchronized Map<String, String> owned() {
        return new LinkedHashMap<String, String>(sOwned);
    }

    /** Starts a purchase of sku: answers OK (waiting for the buyer) or an error code. */
    public static synchronized int startPurchase(String sku, PendingPurchase pending) {
        if (!sConnected) {
            return BILLING_UNAVAILABLE;
        }
        if (!sPrices.containsKey(sku)) {
            return ITEM_UNAVAILABLE;
        }
        if (sOwned.containsKey(sku)) {
            return ITEM_ALREADY_OWNED;
        }
        sPending.put(pending, sku);
        return OK;
    }

    public static synchronized void cancel(PendingPurchase pending) {
        sPending.remove(pending);
    }

    /** Consumes the purchase with this token (or of this sku when byToken is false). */
    public static synchronized int consume(String key, boolean byToken) {
        if (!sConnected) {
            return BILLING_UNAVAILABLE;
        }
        for (Map.Entry<String, String> e : sOwned.entrySet()) {
            String k = byToken ? e.getValue() : e.getKey();
            if (k.equals(key)) {
                sOwned.remove(e.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
