/*
 * Stand-in for Google Play services' ConnectionResult: here the services are always
 * available, so only the SUCCESS code is known.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
