/*
 * Stand-in for Google Play services' LocationClient: hands the work on to the device's
 * android.location.LocationManager. connect() reports onConnected on the main looper; the
 * last location is the last known fix of the best enabled provider; updates come from
 * LocationManager.requestLocationUpdates with the request's interval and smallest
 * displacement, and end on disconnect().
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
	private static final String TAG = "LocationClient";

	private final LocationManager mLocationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean mConnected;

	private final Runnable mReportConnected = new Runnable() {
		@Override
		public void run() {
			mCallbacks.onConnected(null);
		}
	};

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mCallbacks = callbacks;
		// The device's LocationManager is always there, so connecting never fails and
		// failedListener is never called.
	}

	public void connect() {
		if (!mConnected) {
			mConnected = true;
			mHandler.post(mReportConnected);
		}
	}

	public void disconnect() {
		mHandler.removeCallbacks(mReportConnected);
		for (android.location.LocationListener forward : mListeners.values()) {
			mLocationManager.removeUpdates(forward);
		}
		mListeners.clear();
		mConnected = false;
	}

	/**
	 * This works whether or not connect() was called; the real LocationClient throws
	 * IllegalStateException until onConnected has run.
	 */
	public Location getLastLocation() {
		String provider = bestProvider(Criteria.ACCURACY_FINE);
		return provider != null ? mLocationManager.getLastKnownLocation(provider) : null;
	}

	/**
	 * The connection is not checked here either.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		String provider = bestProvider(request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
				? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
		if (provider == null) {
			Log.d(TAG, "no location provider is enabled");
			return;
		}
		android.location.LocationListener forward = mListeners.get(listener);
		if (forward == null) {
			forward = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
			};
			mListeners.put(listener, forward);
		}
		mLocationManager.requestLocationUpdates(provider, request.getInterval(),
				request.getSmallestDisplacement(), forward, Looper.getMainLooper());
	}

	private String bestProvider(int accuracy) {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(accuracy);
		return mLocationManager.getBestProvider(criteria, true);
	}
}
