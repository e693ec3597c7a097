/*
 * Holds one BillingClient built with the given listener; product queries and purchase flows pass
 * straight to it, so their results arrive on listeners and not as return values.
 */
package com.wo.voice.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Queries products and starts purchase flows on the billing client. The client reports purchases
 * to the listener given here.
 */
public class BillingManager {

    private static final String TAG = "BillingManager";

    private final BillingClient mBillingClient;

    public BillingManager(PurchasesUpdatedListener listener) {
        // Purchases are reported to this listener, as BillingController's onPurchasesUpdated.
        mBillingClient = new BillingClient(listener);
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList,
            SkuDetailsResponseListener listener) {
        mBillingClient.querySkuDetailsAsync(itemType, skuList, listener);
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        Log.d(TAG, "Purchase flow for " + skuId);
        // Only the sku id is logged; nothing here waits for the flow or checks how it ends.
        mBillingClient.launchBillingFlow(skuId, billingType);
    }
}
