/*
 * Stand-in for the Google Mobile Ads interstitial: there is no ad network here, so loadAd
 * only logs the request, no ad ever loads (the listener's onAdLoaded is never called) and
 * show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
	private static final String TAG = "InterstitialAd";

	private String mAdUnitId;
	private AdListener mAdListener;

	/**
	 * The context is ignored here; the real InterstitialAd uses it to load and show ads.
	 */
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.d(TAG, "no ad network: nothing loads for ad unit " + mAdUnitId
				+ (mAdListener != null ? "; its listener is not called" : ""));
	}

	public void show() {
		Log.d(TAG, "no ad loaded for ad unit " + mAdUnitId + ": nothing to show");
	}
}
