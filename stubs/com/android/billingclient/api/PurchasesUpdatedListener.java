/*
 * Stand-in for the billing service (its client library): hears the SKUs of all purchases when they
 * change or when a purchase flow ends.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(int responseCode, List<String> purchasedSkus);
}
