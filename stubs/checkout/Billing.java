// Stand-in for the Checkout library's Billing (the store's billing service can't be had here):
// holds the app's configuration; the service itself is checkout.BillingService.
package checkout;

import android.content.Context;

public class Billing {

    public interface Configuration {
        String getPublicKey();
    }

    public abstract static class DefaultConfiguration implements Configuration {
    }

    private final Context mContext;
    private final Configuration mConfiguration;

    public Billing(Context context, Configuration configuration) {
        // The application may not be attached yet (built in its constructor): keep it as it is.
        mContext = context;
        mConfiguration = configuration;
    }
}
