/*
 * Stand-in for a Flurry SDK internal: an event waiting to be recorded, as the app's own class s
 * reads it (c = event id, b = parameters).
 */
package com.flurry.android;

import java.util.Map;

final class a {
	String c;
	Map<String, String> b;
}
