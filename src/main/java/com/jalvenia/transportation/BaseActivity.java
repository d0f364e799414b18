/*
 * Serves as the shared base for the app's activities: it applies the application's current theme,
 * keeps the window at 32-bit color, reports each start and stop to Flurry and Google Analytics,
 * and can load an interstitial ad. onStart opens the Flurry session and analytics tracking, and
 * onStop closes them, so each visible period is reported as one pair. loadInterstial builds a
 * fresh InterstitialAd wired to mAdListener, which shows the ad as soon as it loads and records
 * that in mAdShown.
 */
package com.jalvenia.transportation;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class BaseActivity extends SherlockFragmentActivity {
	protected final Handler mHandler = new Handler();
	protected InterstitialAd mInterstitialAd;
	/**
	 * The listener reads mInterstitialAd when the load finishes, so it relies on loadInterstial
	 * having assigned that field first.
	 */
	protected AdListener mAdListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			mInterstitialAd.show();
			mAdShown = true;
		}
	};

	/**
	 * Set to true only by mAdListener, once a loaded interstitial has been shown.
	 */
	protected boolean mAdShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme comes before super.onCreate so that views inflated afterwards already use the
		// chosen theme.
		setTheme(BusScheduleApplication.getInstance().getCurrentTheme());
		super.onCreate(savedInstanceState);

		// Use 32bit color / 8bit dither
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}

	@Override
	protected void onStart() {
		super.onStart();
		setTheme(BusScheduleApplication.getInstance().getCurrentTheme());

		// for Flurry
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));

		// Google analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// for Flurry
		FlurryAgent.onEndSession(this);

		// Google Analytics
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();
		// Keep 32bit color
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Resolves a theme attribute to the resource it points to; if the current theme does not
	 * define the attribute, the TypedValue is left unfilled and 0 is returned.
	 */
	public int getThemeResourceIdFromAttr(int resId) {
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(resId, typedValue, true);
		return typedValue.resourceId;
	}

	protected void loadInterstial() {
		Log.d("ad-unit", "loading interstitial");
		// Each call replaces the previous InterstitialAd, so mAdListener always shows the most
		// recently requested ad.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getInterstitialId());
		mInterstitialAd.setAdListener(mAdListener);

		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}
	
	/**
	 * This base version returns null, which loadInterstial passes straight to setAdUnitId.
	 */
	protected String getInterstitialId() {
		return null;
	}
}
