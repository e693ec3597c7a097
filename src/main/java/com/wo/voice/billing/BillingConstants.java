/*
 * Holds premium subscription product IDs and returns the list for a billing type.
 */
package com.wo.voice.billing;

import java.util.Arrays;
import java.util.List;

public final class BillingConstants {
    // SKUs for the premium subscriptions
    public static final String SKU_PREMIUM_MONTHLY = "premium_monthly";
    public static final String SKU_PREMIUM_YEARLY = "premium_yearly";

    private static final String[] IN_APP_SKUS = {};

    private static final String[] SUBSCRIPTIONS_SKUS = {SKU_PREMIUM_YEARLY, SKU_PREMIUM_MONTHLY};

    private BillingConstants() {
    }

    /**
     * Only "inapp" selects the in-app list, which is empty; null or any other type yields both
     * subscription SKUs, yearly first, in a fixed-size list.
     */
    public static final List<String> getSkuList(final String billingType) {
        return "inapp".equals(billingType) ? Arrays.asList(IN_APP_SKUS)
                : Arrays.asList(SUBSCRIPTIONS_SKUS);
    }
}
