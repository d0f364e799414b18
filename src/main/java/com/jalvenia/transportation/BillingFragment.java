/*
 * Shows a dialog offering the remove.ads in-app product and runs its purchase through the hosting
 * BusScheduleActivity's IabHelper. Once the activity exists, it starts an asynchronous inventory
 * query; mQueryFinishedListener hides the progress bar and fills the list through ItemAdapter,
 * whose buy button launches the purchase flow. After a successful remove.ads purchase,
 * mPurchaseFinishedListener stores the order id, sends a local broadcast, logs a Flurry event,
 * hides the ad views of the BaseFragments in the same fragment manager and closes the dialog.
 */
package com.jalvenia.transportation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.jalvenia.transportation.billing.IabHelper;
import com.jalvenia.transportation.billing.IabResult;
import com.jalvenia.transportation.billing.Inventory;
import com.jalvenia.transportation.billing.Purchase;
import com.jalvenia.transportation.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingFragment extends DialogFragment {
	private static final String TAG = BillingFragment.class.getSimpleName();
	/**
	 * Action of the local broadcast sent after a successful purchase; its extras carry true under
	 * PURCHASE_BUNDLE_ARG_KEY.
	 */
	public static final String PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String PURCHASE_BUNDLE_ARG_KEY = "PURCHASED_BUNDLE_ARG_KEY";

	/**
	 * The IabHelper of this activity serves both the inventory query and the purchase.
	 */
	private BusScheduleActivity mActivity;

	private ListView mListView;
	private ProgressBar mProgress;
	private TextView mPurchaseTextView;
	private Button mBuyButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its listener fields across configuration changes, so a query
		// or purchase callback that arrives later still reaches this object.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.billing_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);

		// The cast needs the host to be a BusScheduleActivity; any other activity throws a
		// ClassCastException here.
		mActivity = (BusScheduleActivity) getActivity();
		if (mActivity.mIabHelper == null) {
			Toast.makeText(mActivity, "There was a problem loading in-app products", Toast.LENGTH_SHORT).show();
			dismiss();
		}
		
		getDialog().setTitle("Go PRO!");

		mProgress = (ProgressBar) getView().findViewById(R.id.progress);

		mListView = (ListView) getView().findViewById(R.id.item_listview);

		List<String> additionalSkuList = new ArrayList<String>();
		// Asking for remove.ads by name lets the listener read its price and title even when the
		// user does not own it yet.
		additionalSkuList.add("remove.ads");
		try {
			// The true flag requests SKU details as well as purchases; the result comes back
			// through mQueryFinishedListener.
			mActivity.mIabHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
		} catch (Exception e) {
			e.printStackTrace();
			dismiss();
		}
	}

	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// The progress bar is hidden on both outcomes, so a failed query leaves the list
			// empty.
			mProgress.setVisibility(View.GONE);
			if (result.isFailure()) {
				Log.d(TAG, "query error");
			} else {

				Log.d(TAG,
						"product price: "
								+ inventory.getSkuDetails("remove.ads")
										.getPrice());

				// The list always holds exactly one entry, so the adapter draws a single row.
				List<SkuDetails> items = new ArrayList<SkuDetails>();
				items.add(inventory.getSkuDetails("remove.ads"));

				ItemAdapter adapter = new ItemAdapter(mActivity,
						R.layout.billing_layout, items);

				mListView.setAdapter(adapter);
			}
		}
	};

	private class ItemAdapter extends ArrayAdapter<SkuDetails> {
		private LayoutInflater inflater;
		private List<SkuDetails> products;

		public ItemAdapter(Context context, int resource,
				List<SkuDetails> objects) {
			super(context, resource, objects);
			products = objects;
			inflater = LayoutInflater.from(context);
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is never reused.
			View view = inflater.inflate(R.layout.billing_item, parent, false);

			TextView priceTv = (TextView) view.findViewById(R.id.tv_price);
			TextView titleTv = (TextView) view.findViewById(R.id.tv_title);
			Button buyBt = (Button) view.findViewById(R.id.bt_buy);

			SkuDetails product = products.get(position);

			priceTv.setText(product.getPrice());
			titleTv.setText(product.getTitle());
			buyBt.setTag(product);

			buyBt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// IabHelper runs one asynchronous operation at a time, so a second tap
						// while a purchase is pending throws the IllegalStateException that is
						// caught below and reported to Flurry.
						mActivity.mIabHelper.launchPurchaseFlow(mActivity,
								"remove.ads", 10001,
								mPurchaseFinishedListener,
								"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
					} catch (IllegalStateException e) {
						e.printStackTrace();
						FlurryAgent.onError("launchPurchaseFlow", "A purchase is already in progress", e);
					}
				}
			});

			return view;
		}
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Failures, including a purchase the user cancelled, are only logged, and the dialog
			// stays open.
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
			} else if (purchase.getSku().equals("remove.ads")) {
				SharedPreferences prefs = BusScheduleApplication.getInstance()
						.getSharedPreferences("prefs", 0);
				// commit writes the order id synchronously, so it is already stored when receivers
				// of the broadcast react.
				prefs.edit()
						.putString("PREFS_REMOVE_AD_PURCHASE",
								purchase.getOrderId()).commit();

				Bundle b = new Bundle();
				b.putBoolean(PURCHASE_BUNDLE_ARG_KEY, true);

				Intent i = new Intent(PURCHASE_INTENT);
				i.putExtras(b);
				// LocalBroadcastManager delivers the intent only to receivers registered inside
				// this app's process.
				LocalBroadcastManager.getInstance(
						BusScheduleApplication.getInstance()).sendBroadcast(i);

				// send purchase record to Flurry
				Map<String, String> params = new HashMap<String, String>();
				params.put("Sku", purchase.getSku());
				FlurryAgent.logEvent("Purchase", params);
				
				Toast.makeText(BusScheduleApplication.getInstance(), "Transaction succeeded; removing ads...", Toast.LENGTH_LONG).show();
				
				hideAds();

				// The callback can arrive after the dialog has been detached;
				// dismissAllowingStateLoss also avoids an exception if the activity state is
				// already saved.
				if (isAdded()) {
					dismissAllowingStateLoss();
				}
			}
		}

		// Searches the fragment manager that holds this dialog and strips the ad view from each
		// BaseFragment it contains; other fragments and null entries fail the instanceof test and
		// are skipped.
		private void hideAds() {
			FragmentManager manager = BillingFragment.this.getFragmentManager();
			if (manager != null) {
				List<Fragment> fragments = manager.getFragments();
				for (Fragment f : fragments) {
					if (f instanceof BaseFragment){
						// The ad view is hidden and disabled first, and then removeAdView gets the
						// fragment's root view to remove it.
						View adView = f.getView().findViewById(R.id.adView);
						if (adView != null) {
							adView.setVisibility(View.GONE);
							adView.setEnabled(false);
						}
						
						((BaseFragment) f).removeAdView((ViewGroup) f.getView());
					}
				}
			}
		}
	};
}
