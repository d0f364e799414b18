/*
 * Stand-in for the store's in-app billing inventory (no store here): the product details
 * the IabHelper stand-in answers a query with.
 */
package com.jalvenia.transportation.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	/** The details of the SKU, or null if the query did not ask for it. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	void addSkuDetails(String sku, SkuDetails details) {
		mSkuMap.put(sku, details);
	}
}
