/*
 * Stand-in for the store's in-app billing purchase record (no store here): made by the
 * IabHelper stand-in only when a test has told it to accept purchases.
 */
package com.jalvenia.transportation.billing;

public class Purchase {
	private final String mOrderId;
	private final String mSku;
	private final String mDeveloperPayload;

	Purchase(String orderId, String sku, String developerPayload) {
		mOrderId = orderId;
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
