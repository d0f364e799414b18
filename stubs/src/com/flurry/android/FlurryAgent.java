/*
 * Stand-in for the Flurry analytics SDK: there is no analytics network here, so sessions,
 * events and errors are written to the Android log. Besides the public calls the app makes,
 * it holds the few package internals that the app's own classes ay, d, g and s name.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static final FlurryAgent sAgent = new FlurryAgent();

	/** Whether b(Context) has set the agent up. */
	boolean aN;
	private Context mContext;
	private int mSessions;

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "start session, key " + apiKey);
		new d(sAgent, context, false).a();
	}

	public static void onEndSession(Context context) {
		synchronized (sAgent) {
			if (sAgent.mSessions > 0) {
				sAgent.mSessions--;
			}
			Log.d(TAG, "end session of " + context.getClass().getSimpleName() + ", open sessions: " + sAgent.mSessions);
		}
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		a event = new a();
		event.c = eventId;
		event.b = parameters;
		new s(event).a();
	}

	public static void onError(String errorId, String message, Throwable error) {
		Log.e(TAG, "error " + errorId + ": " + message, error);
	}

	/** Sets the agent up on its first session. */
	synchronized void b(Context context) {
		mContext = context.getApplicationContext();
		aN = true;
	}

	/** Opens a session (or continues the last one). */
	static void a(FlurryAgent agent, Context context, boolean continueSession) {
		synchronized (agent) {
			if (!continueSession || agent.mSessions == 0) {
				agent.mSessions++;
			}
			Log.d(TAG, "session for " + context.getClass().getSimpleName() + " in "
					+ agent.mContext.getPackageName() + ", open sessions: " + agent.mSessions);
		}
	}

	/** Records an event with its parameters (null for none). */
	static void a(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "event " + eventId + (parameters != null ? " " + parameters : ""));
	}

	/** Number of sessions open now. */
	static synchronized int openSessions() {
		return sAgent.mSessions;
	}
}
