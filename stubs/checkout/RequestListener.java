// Stand-in for the Checkout library's RequestListener (the store's billing service can't be had here).
package checkout;

import javax.annotation.Nonnull;

public interface RequestListener<R> {

    void onSuccess(@Nonnull R result);

    void onError(int response, @Nonnull Exception e);
}
