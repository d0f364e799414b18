/*
 * Stand-in for Google Play services' LocationRequest: the interval, priority and smallest
 * displacement that the LocationClient stand-in hands on to android.location.LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long mInterval = 60 * 60 * 1000;
	/**
	 * This defaults to 0 here, unlike the real default, PRIORITY_BALANCED_POWER_ACCURACY.
	 */
	private int mPriority;
	private float mSmallestDisplacement;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		mSmallestDisplacement = meters;
		return this;
	}

	long getInterval() {
		return mInterval;
	}

	int getPriority() {
		return mPriority;
	}

	float getSmallestDisplacement() {
		return mSmallestDisplacement;
	}
}
