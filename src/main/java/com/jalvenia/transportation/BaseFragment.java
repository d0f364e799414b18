package com.jalvenia.transportation;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jalvenia.transportation.billing.BillingManager;

/**
 * Base of the screen fragments: the interstitial ad shown like BaseActivity's, and the ad view
 * taken out of the layout for premium users.
 */
public class BaseFragment extends SherlockFragment {
	protected final Handler mHandler = new Handler();
	protected InterstitialAd mInterstitialAd;
	/**
	 * Shows the interstitial the moment it finishes loading and records that it was shown.
	 */
	protected AdListener mAdListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			mInterstitialAd.show();
			mAdShown = true;
		}
	};

	protected boolean mAdShown;

	/**
	 * Each call builds a new ad and replaces the previous reference in mInterstitialAd.
	 */
	protected void loadInterstial() {
		Log.d("ad-unit", "loading interstitial");
		mInterstitialAd = new InterstitialAd(getActivity());
		mInterstitialAd.setAdUnitId(getInterstitialId());
		mInterstitialAd.setAdListener(mAdListener);

		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * The base returns null; subclasses override this to supply their ad unit id.
	 */
	protected String getInterstitialId() {
		return null;
	}

	/**
	 * True once the ad-removal product has been bought.
	 */
	protected boolean isPremium() {
		return BillingManager.hasPurchasedAdRemovePackage();
	}

	/**
	 * Takes the view with id adView, if the layout has one, out of its parent.
	 */
	public void removeAdView(ViewGroup root) {
		View adView = root.findViewById(R.id.adView);
		if (adView != null) {
			((ViewGroup) adView.getParent()).removeView(adView);
		}
	}
}
