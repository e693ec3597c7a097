/*
 * Stand-in for the billing service (its client library): one product's details as a SKU query
 * returns them.
 */
package com.android.billingclient.api;

public class SkuDetails {
	private final String mSku;
	private final String mType;
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;

	SkuDetails(String sku, String type, String title, String description, String price) {
		mSku = sku;
		mType = type;
		mTitle = title;
		mDescription = description;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}
}
