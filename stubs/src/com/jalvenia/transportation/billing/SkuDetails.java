/*
 * Stand-in for the store's in-app billing product details (no store here): made up by the
 * IabHelper stand-in from the SKU name.
 */
package com.jalvenia.transportation.billing;

public class SkuDetails {
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;

	SkuDetails(String title, String description, String price) {
		mTitle = title;
		mDescription = description;
		mPrice = price;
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
