/*
 * Stand-in for Google Analytics' EasyTracker: there is no analytics network here, so the
 * activity starts and stops it is told of are written to the Android log.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker sInstance;

	private final String mPackageName;

	private EasyTracker(Context context) {
		mPackageName = context.getApplicationContext().getPackageName();
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker(context);
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, mPackageName + ": start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, mPackageName + ": stop " + activity.getClass().getSimpleName());
	}
}
