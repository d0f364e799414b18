/*
 * Drives the purchase flow through BillingFragment on top of the main screen. A purchase IabHelper
 * refuses must leave the ads, the stored preference and the dialog as they were. An accepted
 * purchase must store the order, set BillingManager's flag, remove the ad view and dismiss the
 * fragment. IabHelper.setAcceptPurchases is a static switch shared by every test, so the @After
 * hook turns it back off.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenia.transportation.billing.BillingManager;
import com.jalvenia.transportation.billing.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@After
	public void storeRefusesAgain() {
		// Leaving acceptance on would let purchases in later tests succeed, so it is switched off
		// once TestSupport.settle() has run.
		TestSupport.settle();
		IabHelper.setAcceptPurchases(false);
	}

	@Test
	public void goProListsTheProductAndOnlyAPurchaseTheStoreAcceptsRemovesTheAds() {
		BusScheduleActivity activity = Robolectric.buildActivity(BusScheduleActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// as the Routes tab's Shop item does
		final BillingFragment shop = new BillingFragment();
		shop.show(activity.getSupportFragmentManager(), "Billing");
		shadowOf(Looper.getMainLooper()).idle();
		final ListView products = (ListView) shop.getView().findViewById(R.id.item_listview);
		// The product list fills asynchronously, so the test waits until exactly one row is laid
		// out.
		TestSupport.idleUntil(() -> products.getChildCount() == 1);
		View row = products.getChildAt(0);
		assertEquals("Remove Ads", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("$0.99", ((TextView) row.findViewById(R.id.tv_price)).getText().toString());
		// The purchase is recorded in this "prefs" file under PREFS_REMOVE_AD_PURCHASE.
		SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);

		// the store stand-in answers unpaid
		row.findViewById(R.id.bt_buy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(prefs.getString("PREFS_REMOVE_AD_PURCHASE", null));
		assertFalse(BillingManager.hasPurchasedAdRemovePackage());
		assertNotNull(activity.findViewById(R.id.adView));
		assertTrue(shop.isAdded());

		// The same row's buy button is clicked again, now with the store accepting.
		IabHelper.setAcceptPurchases(true);
		row.findViewById(R.id.bt_buy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(prefs.getString("PREFS_REMOVE_AD_PURCHASE", null));
		assertTrue(BillingManager.hasPurchasedAdRemovePackage());
		assertNull(activity.findViewById(R.id.adView));
		// After a successful purchase the fragment is no longer attached.
		assertFalse(shop.isAdded());
	}
}
