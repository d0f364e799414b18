/*
 * Stand-in for the store's in-app billing helper: there is no store and no payment here.
 * Setup succeeds; an inventory query lists each asked SKU with a title, a description and a
 * price made up from the SKU name; a purchase flow answers with a failed result (unpaid)
 * unless a test has called setAcceptPurchases(true). All answers come on the main thread.
 */
package com.jalvenia.transportation.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class IabHelper {
	private static final String TAG = "IabHelper";
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final String PRICE = "$0.99";

	private static volatile boolean sAcceptPurchases;
	private static int sOrderCount;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mPurchaseInProgress;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** The key would check the store's signatures; with no store there is nothing to check. */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: makes every later purchase flow succeed (true) or fail unpaid (false). */
	public static void setAcceptPurchases(boolean accept) {
		sAcceptPurchases = accept;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The inventory never holds purchases here; the real helper also lists the SKUs already
		// owned.
		final Inventory inventory = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				String title = titleOf(sku);
				inventory.addSkuDetails(sku, new SkuDetails(title, title + " (" + sku + ")", PRICE));
			}
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/**
	 * Answers the listener on the main thread.
	 *
	 * @throws IllegalStateException if a purchase flow is still waiting for its answer
	 */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) {
		// Unlike the real helper, this does not check that startSetup has finished; the real
		// helper throws IllegalStateException then.
		if (mPurchaseInProgress) {
			throw new IllegalStateException("Can't start launchPurchaseFlow: a purchase flow is already in progress.");
		}
		mPurchaseInProgress = true;
		final boolean accept = sAcceptPurchases;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPurchaseInProgress = false;
				if (accept) {
					Purchase purchase = new Purchase(newOrderId(), sku, extraData);
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				} else {
					Log.d(TAG, "no store here: " + sku + " is not paid for");
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
							"User canceled: no payment is taken here"), null);
				}
			}
		});
	}

	/** The helper never starts the store's activity, so no activity result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Drops the answers not yet delivered. */
	public void dispose() {
		mHandler.removeCallbacksAndMessages(null);
		mPurchaseInProgress = false;
	}

	/** "remove.ads" gives "Remove Ads". */
	private static String titleOf(String sku) {
		StringBuilder title = new StringBuilder();
		for (String word : sku.split("[^A-Za-z0-9]+")) {
			if (word.length() == 0) {
				continue;
			}
			if (title.length() > 0) {
				title.append(' ');
			}
			title.append(word.substring(0, 1).toUpperCase(Locale.US)).append(word.substring(1));
		}
		return title.toString();
	}

	private static synchronized String newOrderId() {
		sOrderCount++;
		return String.format(Locale.US, "STANDIN.%d.%d", System.currentTimeMillis(), sOrderCount);
	}
}
