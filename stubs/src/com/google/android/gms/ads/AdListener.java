/*
 * Stand-in for the Google Mobile Ads listener: there is no ad network here, so no ad ever
 * loads and onAdLoaded is never called by InterstitialAd.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	/** Called when an ad has loaded; never happens here. */
	public void onAdLoaded() {
	}
}
