/*
 * Stand-in for a Flurry SDK internal: a main-thread handler that keeps an eye on the open
 * sessions, as the app's own classes ay and g call it. No code here schedules it; it exists so
 * that ay and g compile.
 */
package com.flurry.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class ac extends Handler {
	/** Reports once more while sessions are open. */
	final Runnable ar = new Runnable() {
		@Override
		public void run() {
			new g(ac.this).a();
		}
	};

	ac() {
		super(Looper.getMainLooper());
	}

	/** Whether any session is open. */
	boolean c() {
		return FlurryAgent.openSessions() > 0;
	}

	/** Logs the sessions still open. */
	void e() {
		Log.d("FlurryAgent", "open sessions: " + FlurryAgent.openSessions());
	}
}
