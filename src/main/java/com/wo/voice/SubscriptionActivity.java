/*
 * Shows the subscription screen. If the billing controller reports an active subscription, it
 * shows the subscribed view. Otherwise it shows a wait view while subscription product details are
 * fetched asynchronously, and then either a list of products with buy buttons or an error view.
 * Each call to setScreen leaves one of four views visible and hides the rest. onResume redraws
 * only when the subscription state differs from the one last shown.
 */
package com.wo.voice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.wo.lib.BaseActivity;
import com.wo.voice.billing.BillingConstants;
import com.wo.voice.billing.BillingManager;

import java.util.Arrays;
import java.util.List;

public class SubscriptionActivity extends BaseActivity {

    // Intent extra fields
    public static final String EXTRA_PURCHASE_IMMEDIATELY = "extraPurchaseImmediately";

    private static final String TAG = "SubscriptionActivity";

    /**
     * setScreen compares against these IDs, so each call shows one view and hides the other three.
     */
    private static final int SCREEN_ID_SUBSCRIBED = 1;
    private static final int SCREEN_ID_WAIT = 2;
    private static final int SCREEN_ID_SKU_LIST = 3;
    private static final int SCREEN_ID_ERROR = 4;

    // UI objects
    private View mSubscribedScreen;
    private ListView mListView;
    private View mWaitScreen;
    private View mErrorScreen;

    /**
     * Filled by the billing callback before the list adapter is created; the adapter reads it for
     * its count and for every row.
     */
    private List<SkuDetails> mSkuDetailsList;
    private BillingController mBillingController;
    private BillingManager mBillingManager;
    /**
     * The subscription state last shown; onResume compares against it to skip a redraw and a new
     * product query when nothing changed.
     */
    private boolean mHasSubscribed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.activity_subscription_name);
        setContentView(R.layout.activity_subscription);

        // Load UI objects
        mSubscribedScreen = findViewById(R.id.screen_subscribed);
        mListView = (ListView) findViewById(R.id.listView);
        mWaitScreen = findViewById(R.id.screen_wait);
        mErrorScreen = findViewById(R.id.screen_error);

        mBillingController = BillingController.getInstance(this);
        mBillingManager = mBillingController.getBillingManager();
        mHasSubscribed = mBillingController.isSubscriptionActive();

        updateUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mHasSubscribed != mBillingController.isSubscriptionActive()) {
            mHasSubscribed = mBillingController.isSubscriptionActive();
            updateUi();
        }
    }

    private void setScreen(int screenId) {
        mSubscribedScreen.setVisibility(screenId == SCREEN_ID_SUBSCRIBED ? View.VISIBLE : View.GONE);
        mListView.setVisibility(screenId == SCREEN_ID_SKU_LIST ? View.VISIBLE : View.GONE);
        mWaitScreen.setVisibility(screenId == SCREEN_ID_WAIT ? View.VISIBLE : View.GONE);
        mErrorScreen.setVisibility(screenId == SCREEN_ID_ERROR ? View.VISIBLE : View.GONE);
    }

    private void updateUi() {
        if (mHasSubscribed) {
            setScreen(SCREEN_ID_SUBSCRIBED);
        } else {
            setScreen(SCREEN_ID_WAIT);

            // Only subscription products are queried here; the fixed test IDs in getSkuList are
            // returned only for the in-app type.
            String skuType = "subs";

            mBillingManager.querySkuDetailsAsync(skuType, getSkuList(skuType),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                            // The callback only stores the list; handleSkuDetailsResponse moves
                            // every view change onto the UI thread with runOnUiThread.
                            mSkuDetailsList = skuDetailsList;
                            handleSkuDetailsResponse(responseCode);
                        }
                    });
        }
    }


    private void handleSkuDetailsResponse(final int responseCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any code other than OK shows the error screen. The list is still stored in that
                // case, but no adapter is set.
                if (responseCode == BillingResponse.OK) {
                    chooseSku();
                } else {
                    setScreen(SCREEN_ID_ERROR);
                }
            }
        });
    }

    private void chooseSku() {
        setScreen(SCREEN_ID_SKU_LIST);
        // A new adapter is created on each call, so the rows reflect the latest mSkuDetailsList.
        mListView.setAdapter(new SkuListAdapter(this));
    }

    private List<String> getSkuList(String type) {
        String[] mSkuList = new String[]{
                "android.test.purchased",
                "android.test.canceled",
                "android.test.item_unavailable",
        };

        // When type is the INAPP constant, the three fixed IDs are returned; any other type gets
        // the subscription IDs from BillingConstants.
        return type == BillingClient.SkuType.INAPP
                ? Arrays.asList(mSkuList)
                : BillingConstants.getSkuList(BillingClient.SkuType.SUBS);
    }

    class SkuListAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public SkuListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mSkuDetailsList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; rows read their data directly from mSkuDetailsList
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so each row is
            // built from scratch.
            View row = mInflater.inflate(R.layout.layout_list_item_sku, parent, false);

            TextView titleText = (TextView) row.findViewById(R.id.text_sku_title);
            TextView descText = (TextView) row.findViewById(R.id.text_sku_description);
            TextView price = (TextView) row.findViewById(R.id.text_sku_price);

            SkuDetails details = mSkuDetailsList.get(position);
            titleText.setText(details.getTitle());
            descText.setText(details.getDescription());
            price.setText(details.getPrice());

            Button button = (Button) row.findViewById(R.id.btn_buy);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is looked up at click time from the button's parent view rather
                    // than captured, so it matches the row's place in the list when clicked.
                    int position = mListView.getPositionForView((View) view.getParent());
                    SkuDetails details = mSkuDetailsList.get(position);
                    String skuId = details.getSku();
                    String skuType = details.getType();

                    // Nothing here waits for the purchase result; onResume re-reads
                    // isSubscriptionActive when the activity comes back to the foreground.
                    mBillingManager.initiatePurchaseFlow(skuId, skuType);
                }
            });

            return row;
        }
    }
}
