/*
 * Builds a full-screen purchase screen with three bundle buttons and a grid of four scene items,
 * each of which buys a product through a BillingProcessor. The mReadyToPurchase flag gates every
 * purchase: onBillingInitialized sets it, and it stays true only if populatePrices loads the owned
 * products and listing details for every product. Otherwise the buttons show a connection error
 * dialog. Owned product ids are kept in mOwned, which the header buttons and the grid adapter both
 * read so they can show "purchased" instead of a price. Buying "all" closes the screen with
 * RESULT_OK, while any other purchase keeps it open and refreshes the display.
 */
package ru.prinoto.stickman.billing3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;
import com.zalivka.commons.utils.Analytics;
import com.zalivka.commons.utils.EnvUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import roboguice.activity.RoboFragmentActivity;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.bullying.PurchaseDatabase;
import ru.prinoto.stickman.units.Manifest;

public class GridPurchaseActivity extends RoboFragmentActivity {

    private BillingProcessor mBillingProcessor;
    public static final String EXTRA_ITEM = "extra_item";
    /**
     * Becomes true only inside onBillingInitialized and is cleared again there when prices fail to
     * load. Every purchase button reads it before calling buy.
     */
    private boolean mReadyToPurchase = false;
    public static final String LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    private static final String TAG = "GridPurchaseActivity";

    private Button mBuyAll, mBuyEd, mBuyRigid, mRestore, mMore;
    private TextView mTextAll, mTextEd, mTextRigid;
    /**
     * Gray background applied to the editor button and to grid price labels once their product is
     * owned.
     */
    private int mInactiveColor = Color.parseColor("#aaaaaa");
    private GridView mGrid;
    private PurchasesAdapter mAdapter;

    private SceneManager mSceneManager = SceneManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(com.inap.animation.a3danimation.R.layout.purchase_grid);

        mBuyAll = (Button) findViewById(R.id.purch_all);
        mBuyEd = (Button) findViewById(R.id.purch_editor);
        mBuyRigid = (Button) findViewById(R.id.purch_rigid);
        mRestore = (Button) findViewById(R.id.restore);
        mMore = (Button) findViewById(R.id.purch_more);

        mGrid = (GridView) findViewById(R.id.grid_purch);
        mAdapter = new PurchasesAdapter();
        mGrid.setAdapter(mAdapter);

        mTextEd = (TextView) findViewById(R.id.ad_editor_text);
        mTextEd.setText(Html.fromHtml(getString(R.string.ad_editor_text)));

        mTextAll = (TextView) findViewById(R.id.ad_all_what);
        mTextAll.setText(Html.fromHtml(getString(R.string.ad_all_what)));

        mTextRigid = (TextView) findViewById(R.id.ad_rigid_what);
        mTextRigid.setText(Html.fromHtml(getString(R.string.ad_rigid_text)));
        mTextRigid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // consumes every owned purchase
        mRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mOwned is empty until billing initializes and populatePrices fills it, so a tap
                // before then consumes nothing.
                for (String sku : mOwned) {
                    mBillingProcessor.consumePurchase(sku);
                }
            }
        });

        mMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap advances the switcher to its next child view.
                ViewSwitcher sw = (ViewSwitcher) findViewById(R.id.purch_switch);
                sw.showNext();
            }
        });

        // The three bundle buttons share one pattern: buy a fixed product id when billing is
        // ready, else show the error dialog rather than starting a purchase.
        mBuyAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mReadyToPurchase)
                    buy("all");
                else
                    showErrorAlert();
            }
        });
        mBuyEd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mReadyToPurchase)
                    buy("editor");
                else
                    showErrorAlert();
            }
        });
        mBuyRigid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mReadyToPurchase)
                    buy("combo_rigid");
                else
                    showErrorAlert();
            }
        });

        mBillingProcessor = new BillingProcessor(this, LICENSE_KEY, new BillingProcessor.IBillingHandler() {

            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // The purchase is stored locally, the database is closed right after the single
                // insert, and Manifest.prepareAll runs before the UI reacts.
                PurchaseDatabase pd = new PurchaseDatabase(GridPurchaseActivity.this);
                pd.insertPurchase(productId);
                pd.close();
                Manifest.getInstance().prepareAll();

                // For "all" the launching activity receives RESULT_OK. Any other id is appended to
                // mOwned, and displayState redraws the grid and the editor button.
                if ("all".equals(productId)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    mOwned.add(productId);
                    displayState();
                }

                // Still runs after finish(), because finish only schedules the activity to close.
                Analytics.event("moni4", productId, details.toString());
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                Analytics.event("moni4", "error", "" + errorCode);
                Log.e(TAG, "billing error " + errorCode);
            }

            @Override
            public void onBillingInitialized() {
                Log.e(TAG, "billing init ");
                // The flag is raised before populatePrices and dropped if that returns false, so a
                // failed price load leaves every button on the error-dialog path.
                mReadyToPurchase = true;
                boolean priceset = populatePrices();
                if (!priceset) {
                    showErrorAlert();
                    mReadyToPurchase = false;
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
                showToast("onPurchaseHistoryRestored");
                for(String sku : mBillingProcessor.listOwnedProducts())
                    Log.d("!!!", "Owned Managed Product: " + sku);
                for(String sku : mBillingProcessor.listOwnedSubscriptions())
                    Log.d("!!!", "Owned Subscription: " + sku);
            }
        });

        // On phones the rigid combo block is hidden. The compound drawables of the editor and
        // all-bundle texts are cleared, because passing four nulls removes them.
        if (!EnvUtils.isTablet()) {
            findViewById(R.id.pur_rigid_lay).setVisibility(View.GONE);
            mTextEd.setCompoundDrawables(null, null, null, null);
            TextView all = (TextView) findViewById(R.id.ad_all_text);
            all.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Of the header buttons only the editor one is changed here. Grid rows pick up mOwned again
     * when notifyDataSetChanged makes getView rebind them.
     */
    private void displayState() {
        mAdapter.update();

        if (mOwned.contains("editor")) {
            mBuyEd.setText(R.string.purchased);
            mBuyEd.setBackgroundColor(mInactiveColor);
        }
    }

    /**
     * Filled by populatePrices and onProductPurchased, and read by displayState, the restore
     * button and the adapter's getView.
     */
    private List<String> mOwned = new LinkedList<String>();

    /**
     * The OK button has an empty handler, and the dialog still dismisses on tap as AlertDialog
     * buttons do by default.
     */
    private void showErrorAlert() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(com.zalivka.newvp.R.string.error);
        b.setMessage(R.string.no_conn_gplay);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        b.create().show();
    }

    /**
     * Every caller in this class already checks mReadyToPurchase, so the toast branch is reached
     * only by a direct call made while billing is not ready.
     */
    private void buy(String pid) {
        if (!mReadyToPurchase)
            showToast("Billing not initialized.");
        else
            mBillingProcessor.purchase(pid);
    }

    /**
     * Returns true only when owned purchases load and listing details exist for the four grid ids,
     * for "editor" (skipped if owned), for "all" and for "combo_rigid". Any missing detail returns
     * false at once and leaves texts already set in place. For example, with the grid and "editor"
     * loaded but "combo_rigid" missing, the editor and all buttons show prices yet the result is
     * false.
     */
    private boolean populatePrices() {
        boolean result = false;
        // показать уже купленное
        if (!mBillingProcessor.loadOwnedPurchasesFromGoogle()) {
            Log.e(TAG, "cannot loadOwnedPurchasesFromGoogle");
        } else {
            // Clearing first keeps repeated calls from duplicating ids in mOwned.
            mOwned.clear();
            mOwned.addAll(mBillingProcessor.listOwnedProducts());

            for (String o : mOwned) {
                Log.e("!!!", "got " + o);
            }

            // The grid prices are loaded first. If any is missing, the header buttons are left
            // untouched and result stays false.
            boolean sceneprice = mAdapter.populatePrices();
            if (sceneprice) {
                if (mOwned.contains("editor")) {
                    mBuyEd.setText(R.string.purchased);
                    mBuyEd.setBackgroundColor(mInactiveColor);
                } else {
                    SkuDetails edSku = mBillingProcessor.getPurchaseListingDetails("editor");
                    if (edSku != null) {
                        mBuyEd.setText(getString(R.string.price) + ": " + edSku.priceText);
                    } else {
                        return false;
                    }
                }


                SkuDetails allSku = mBillingProcessor.getPurchaseListingDetails("all");
                if (allSku != null) {
                    mBuyAll.setText(getString(R.string.price) + ": " + allSku.priceText);
                } else {
                    return false;
                }

                SkuDetails skuRigid = mBillingProcessor.getPurchaseListingDetails("combo_rigid");
                if (skuRigid != null) {
                    mBuyRigid.setText(getString(R.string.price) + ": " + skuRigid.priceText);
                    result = true;
                } else {
                    return false;
                }
            }

        }

        return result;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        if (mBillingProcessor != null) {
            mBillingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the purchase-flow result first, and only results it reports
        // as unhandled reach the superclass.
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adapts the four fixed scene ids to grid cells. Each id is both the SceneManager thumbnail
     * key and the product id bought on tap.
     */
    public class PurchasesAdapter extends BaseAdapter {




        private String[] mPurchaseNames = new String[] { "christmas", "newstickman", "zalivka.pc", "jungle" };
        /**
         * Maps each scene id to its listing details. A value stays null until populatePrices
         * stores one.
         */
        private Map<String, SkuDetails> mPurchases = new HashMap<>();
        /**
         * Every id is preloaded with null so the map always has all four keys, and getView treats
         * null as "no price yet".
         */
        public PurchasesAdapter() {
            for (String pur : mPurchaseNames) {
                mPurchases.put(pur, null);
            }
        }

        /**
         * Stops at the first id without details and returns false without notifying the grid. Ids
         * before it keep their stored details, so if "zalivka.pc" fails, "christmas" and
         * "newstickman" are already in the map.
         */
        private boolean populatePrices() {

            for (String pid : mPurchaseNames) {
                SkuDetails sku = mBillingProcessor.getPurchaseListingDetails(pid);
                if (sku != null) {
                    mPurchases.put(pid, sku);
                } else {
                    return false;
                }
            }

            notifyDataSetChanged();
            return true;
        }

        public void update() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mPurchaseNames.length;
        }

        @Override
        public Object getItem(int i) {
            return mPurchaseNames[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled cell views are reused, and a new one is inflated only when none is passed
            // in.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(GridPurchaseActivity.this);
                view = inflater.inflate(R.layout.purchase_scene_chooser, null);
            }

            final String item = getItem(i).toString();
            ImageButton tButton = (ImageButton) view.findViewById(R.id.scene_icon);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = EnvUtils.isTablet() ? 1 : 2;

            tButton.setImageBitmap(mSceneManager.getSceneThumb(item, true));

            // The listener is replaced on every bind because cells are recycled. Each one captures
            // the id of its current position.
            tButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mReadyToPurchase)
                        buy(item);
                    else
                        showErrorAlert();
                }
            });

            TextView price = (TextView) view.findViewById(R.id.purch_price);
            // While details are null the label keeps its layout text. Owned items show "purchased"
            // on gray, and the rest show the store price text.
            if (mPurchases.get(item) != null) {
                if (mOwned.contains(item)) {
                    price.setText(R.string.purchased);
                    price.setBackgroundColor(mInactiveColor);
                } else {
                    price.setText(mPurchases.get(item).priceText);
                }
            }

            return view;
        }
    }

}
