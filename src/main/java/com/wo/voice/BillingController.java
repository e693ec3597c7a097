package com.wo.voice;

import android.content.Context;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.wo.voice.billing.BillingConstants;
import com.wo.voice.billing.BillingManager;

import java.util.List;

/**
 * The process's one billing manager. Settings' subscription flag follows the purchases that the
 * billing client reports.
 */
public class BillingController implements PurchasesUpdatedListener {

    private static BillingController instance;

    private final Settings mSettings;
    private final BillingManager mBillingManager;

    private BillingController(Context context) {
        mSettings = Settings.getInstance(context);
        mBillingManager = new BillingManager(this);
    }

    public static BillingController getInstance(Context context) {
        if (instance == null) {
            instance = new BillingController(context);
        }
        return instance;
    }

    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    public boolean isSubscriptionActive() {
        return mSettings.isSubscriptionValid();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<String> purchasedSkus) {
        // Only a successful report lists the purchases; any other code leaves the flag as it is.
        if (responseCode == BillingResponse.OK) {
            boolean valid = false;
            for (String sku : purchasedSkus) {
                valid |= BillingConstants.getSkuList(SkuType.SUBS).contains(sku);
            }
            mSettings.setSubscriptionValid(valid);
        }
    }
}
