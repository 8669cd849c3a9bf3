// Stand-in for the Checkout library's sample base activity (the store's billing service can't be
// had here): gives each activity its ActivityCheckout made from the application's Checkout.
package checkout.app;

import android.app.Activity;
import android.os.Bundle;

import checkout.ActivityCheckout;
import checkout.Checkout;
import ru.prinoto.stickman.StickmanApp;

public class BaseCheckoutActivity extends Activity {

    protected ActivityCheckout checkout_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkout_2 = Checkout.forActivity(this, ((StickmanApp) getApplication()).checkout_2);
    }
}
