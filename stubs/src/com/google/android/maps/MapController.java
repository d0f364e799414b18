/*
 * Stand-in for the Maps v1 MapController (no map service here): sets the centre and zoom
 * level the MapView's projection uses.
 */
package com.google.android.maps;

public class MapController {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final MapView mMapView;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mCenter = point;
		mMapView.invalidate();
	}

	/** Moves to the point at once: the stand-in does not animate. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Sets the zoom level, kept within 1..21, and returns the level set. */
	public int setZoom(int level) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		mMapView.invalidate();
		return mZoom;
	}

	GeoPoint getCenter() {
		return mCenter;
	}

	int getZoom() {
		return mZoom;
	}
}
