/*
 * Stand-in for the Maps v1 Projection (no map service here): converts between map points
 * and the MapView's pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
