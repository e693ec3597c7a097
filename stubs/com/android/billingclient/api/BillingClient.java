/*
 * Stand-in for the billing service (its client library): the calls BillingManager makes. It
 * answers a SKU query from a product table of its own (a SKU it does not sell makes the query
 * fail), answers every purchase flow unpaid, and holds a purchase only when a test adds one with
 * addPurchase. Like the store, it reports purchases to the listener of every client.
 */
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	public static final class BillingResponse {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_UNAVAILABLE = 4;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	// SKU, type, title, description, price
	private static final String[][] PRODUCTS = {
		{"premium_monthly", SkuType.SUBS, "Premium, monthly", "All features, billed each month", "$1.99"},
		{"premium_yearly", SkuType.SUBS, "Premium, yearly", "All features, billed each year", "$14.99"},
	};

	private static final List<BillingClient> sClients = new ArrayList<>();
	private static final List<String> sPurchases = new ArrayList<>();

	private final PurchasesUpdatedListener mListener;

	public BillingClient(PurchasesUpdatedListener listener) {
		mListener = listener;
		sClients.add(this);
	}

	/** Answers later on the main thread, as the service answers over its connection. */
	public void querySkuDetailsAsync(String type, List<String> skus, final SkuDetailsResponseListener listener) {
		final List<SkuDetails> details = new ArrayList<>();
		for (String sku : skus) {
			for (String[] p : PRODUCTS) {
				if (p[0].equals(sku) && p[1].equals(type)) {
					details.add(new SkuDetails(p[0], p[1], p[2], p[3], p[4]));
				}
			}
		}
		final boolean found = details.size() == skus.size();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSkuDetailsResponse(found ? BillingResponse.OK : BillingResponse.ITEM_UNAVAILABLE,
						found ? details : null);
			}
		});
	}

	/** No one pays: the flow ends unpaid and nothing is bought. */
	public void launchBillingFlow(String sku, String type) {
		mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
	}

	/** For tests only: a purchase of the SKU completes, and every client hears of all purchases. */
	public static void addPurchase(String sku) {
		sPurchases.add(sku);
		for (BillingClient client : sClients) {
			client.mListener.onPurchasesUpdated(BillingResponse.OK, new ArrayList<>(sPurchases));
		}
	}
}
