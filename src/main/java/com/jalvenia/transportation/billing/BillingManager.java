/*
 * Static helpers around the in-app billing service, each calling it with API version 3, the
 * "inapp" type and this application's package name. They query product details, list owned items
 * and launch a purchase flow. getInappProduct builds on getSkuDetails and turns the returned JSON
 * rows into IAPProduct objects. Ownership of the ad-removal item is read from private shared
 * preferences. A public key is assembled from string resources plus a segment chosen by package
 * name.
 */
package com.jalvenia.transportation.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.jalvenia.transportation.BusScheduleApplication;
import com.jalvenia.transportation.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {
	public static final String TAG = "BillingManager";
	public static final String TEST_PURCHASE_PRODUCT = "android.test.purchased";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	/**
	 * Fields mirror the keys of a purchase record as plain strings; no code in this class fills
	 * them.
	 */
	public static class PurchasedItem {
		public String packageName;
		public String productId;
		public String orderId;
		public String purchaseToken;
		public String purchaseState;
		public String purchaseTime;
		public String developerPayload;
	}

	public static class IAPProduct {
		public String productId;
		public String type;
		public String price;
		public String title;
		public String description;

		public IAPProduct(String productId, String type, String price,
				String title, String description) {
			this.productId = productId;
			this.type = type;
			this.price = price;
			this.title = title;
			this.description = description;
		}

		/**
		 * The only product id that getInappProduct asks the service about.
		 */
		public static final String AD_REMOVAL_PRODUCT_ID = "remove.ads";
	}

	/**
	 * The service expects the ids under "ITEM_ID_LIST"; the returned bundle carries RESPONSE_CODE
	 * and, on success, DETAILS_LIST.
	 */
	public static Bundle getSkuDetails(IInAppBillingService mService,
			ArrayList<String> skuList) throws RemoteException {
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = mService.getSkuDetails(3, BusScheduleApplication
				.getInstance().getPackageName(), "inapp", querySkus);
		return skuDetails;
	}

	/**
	 * Returns null when the response code is not 0, so callers must tell that failure apart from
	 * an empty list. Any JSON row missing one of the five keys makes getString throw
	 * JSONException, and the whole call then fails rather than skipping that row.
	 */
	public static List<IAPProduct> getInappProduct(IInAppBillingService mService)
			throws JSONException, RemoteException {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(IAPProduct.AD_REMOVAL_PRODUCT_ID);
		Bundle skuDetails = getSkuDetails(mService, skuList);

		List<IAPProduct> gasList = null;
		int response = skuDetails.getInt(RESPONSE_CODE);
		if (response == 0) {
			ArrayList<String> responseList = skuDetails
					.getStringArrayList(DETAILS_LIST);
			gasList = new ArrayList<IAPProduct>();

			for (String thisResponse : responseList) {
				JSONObject object = new JSONObject(thisResponse);
				String sku = object.getString("productId");
				String type = object.getString("type");
				String price = object.getString("price");
				String title = object.getString("title");
				String description = object.getString("description");

				gasList.add(new IAPProduct(sku, type, price, title, description));
			}
		}

		return gasList;
	}

	/**
	 * Passes null as the continuation token, so only the first page of owned items is requested.
	 */
	public static Bundle getPurchases(IInAppBillingService mService)
			throws RemoteException {
		Bundle ownedItems = mService.getPurchases(3, BusScheduleApplication
				.getInstance().getPackageName(), "inapp", null);
		return ownedItems;
	}

	/**
	 * Returns true once the buy flow has been launched, not when the purchase completes; the
	 * outcome reaches the activity with request code 1001. A nonzero response code returns false
	 * without launching anything.
	 */
	public static boolean purchaseItem(Activity activity,
			IInAppBillingService mService, String productId,
			String developerPayload) throws RemoteException,
			IntentSender.SendIntentException {
		boolean success = false;
		Bundle buyIntentBundle = mService.getBuyIntent(3,
				BusScheduleApplication.getInstance().getPackageName(),
				productId, "inapp", developerPayload);

		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		if (response == 0) {
			PendingIntent pendingIntent = (PendingIntent) buyIntentBundle
					.getParcelable("BUY_INTENT");
			// The three zeros fill the flagsMask, flagsValues and extraFlags parameters of
			// startIntentSenderForResult.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
					Integer.valueOf(0));
			success = true;
		}

		return success;
	}

	/**
	 * Reports ownership whenever the "PREFS_REMOVE_AD_PURCHASE" entry in the "prefs" file holds
	 * any non-null string; an absent entry gives false.
	 */
	public static boolean hasPurchasedAdRemovePackage() {
		SharedPreferences pref = BusScheduleApplication.getInstance()
				.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String key = pref.getString("PREFS_REMOVE_AD_PURCHASE", null);
		if (key != null) {
			// A stored purchase is always treated as verified
			boolean verified = true;
			if (verified) {
				return true;
			}
		}

		return false;
	}

	public static boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 */

		return true;
	}

	/**
	 * Each of these returns the middle segment that getPublicKey inserts for one package name.
	 */
	private static String getMbtaKey() {
		return "va0xock3xBRSjplAl4Z0e1S+5";
	}

	private static String getAcTransitKey() {
		return "N5LoPci8Gki57rwfqOiiQa2Ghzqo3dZi0BwPUAejHOqxrSgzmrLQnSelZQkZlEzlK9ENawG8qy55OLzI1e9iuK5r7";
	}

	private static String getRutgersKey() {
		return "sQSUqoq0RtnxvOO9LLjqbvZb29YZPE2K19/h/yVjHCqXoCNA3FNILfCTnHgq4bj3yzKBL8WW";
	}

	/**
	 * Joins part_1 and part_2, then the package-specific segment, then part_3 to part_5, in that
	 * order. A package name matching none of the three branches gets no middle segment, so the
	 * result is only the five resources joined.
	 */
	public static String getPublicKey(Context context) {
		String publicKey = context.getString(R.string.part_1);
		publicKey += context.getString(R.string.part_2);

		if (BusScheduleApplication.getInstance().getPackageName()
				.equals("com.jalvenia.transportation.mbta")) {
			publicKey += getMbtaKey();
		} else if (BusScheduleApplication.getInstance().getPackageName()
				.equals("com.jalvenia.transportation.actransit")) {
			publicKey += getAcTransitKey();
		} else if (BusScheduleApplication.getInstance().getPackageName()
				.equals("com.jalvenia.transportation.rutgers")) {
			publicKey += getRutgersKey();
		}

		publicKey += context.getString(R.string.part_3);
		publicKey += context.getString(R.string.part_4);
		publicKey += context.getString(R.string.part_5);
		return publicKey;
	}
}
