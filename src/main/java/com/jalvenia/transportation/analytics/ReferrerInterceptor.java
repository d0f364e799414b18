/*
 * Handles a broadcast that may carry a "referrer" string extra and logs it as a "referrer_event"
 * analytics event. The analytics session is opened before the work and closed after it. The
 * collected map is then written to the debug log, and it is empty when no referrer was present.
 */
package com.jalvenia.transportation.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.jalvenia.transportation.R;

import java.util.HashMap;

public class ReferrerInterceptor extends BroadcastReceiver {
	private static final String LOG_TAG = ReferrerInterceptor.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		FlurryAgent.onStartSession(context,
				context.getString(R.string.flurry_key));
		HashMap<String, String> referrers = new HashMap<String, String>();
		try {
			if (intent.hasExtra("referrer")) {
				String referrer = intent.getStringExtra("referrer");
				referrers.put("referrer", referrer);
				FlurryAgent.logEvent("referrer_event", referrers);
			}
		} catch (Exception ex) {

		}
		// Placed after the try block so the session opened above is closed even when reading the
		// extra throws.
		FlurryAgent.onEndSession(context);
		Log.d(LOG_TAG, "Referrers: " + referrers);
	}
}
