/*
 * Opens RouteMapActivity for Bx1 northbound with the E 167 St stop selected, after the route has
 * been fetched through the stop content provider. It then waits until the stop and vehicle
 * overlays are on the map. It checks the stop count, that the route path is drawn, and that every
 * vehicle heads north. Finally it taps the stop's marker and expects an outline and the stop's
 * predictions in the text view.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.jalvenia.transportation.database.RouteProviderMetaData.StopTableMetaData;
import com.jalvenia.transportation.map.GenericItemizedOverlay;
import com.jalvenia.transportation.map.PathOverlayGroup;
import com.jalvenia.transportation.map.RouteStopsOverlay;
import com.jalvenia.transportation.map.TaggableOverlayItem;
import com.jalvenia.transportation.map.VehicleLocationsOverlay;
import com.jalvenia.transportation.model.VehicleLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class RouteMapTest extends WithStandInServer {

	private static final String NORTH = "Northbound to Fordham Rd";

	/**
	 * Returns the first overlay in the map's list that is an instance of the class, or null when
	 * none is there yet, which lets callers poll for it.
	 */
	private static <T> T overlay(MapView map, Class<T> cls) {
		for (Overlay o : map.getOverlays()) {
			if (cls.isInstance(o)) {
				return cls.cast(o);
			}
		}
		return null;
	}

	/**
	 * Bitmap.createBitmap throws when the width or height is zero, so the map must already be laid
	 * out.
	 */
	private static Canvas canvas(MapView map) {
		return new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
	}

	/** The lines the overlay draws on the map. */
	private static int paths(Overlay o, MapView map) {
		// A fresh canvas is used on each call, so the recorded count covers only this overlay's
		// draw.
		Canvas canvas = canvas(map);
		o.draw(canvas, map, false);
		return shadowOf(canvas).getPathPaintHistoryCount();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void mapShowsTheDirectionsStopsPathAndVehiclesAndATappedStopsPrediction() throws Exception {
		// the Routes tab has downloaded the route when it offers its map
		RuntimeEnvironment.getApplication().getContentResolver().query(Uri.withAppendedPath(StopTableMetaData.CONTENT_URI,
				"directions/" + Uri.encode(NORTH) + "/routes/Bx1"), null, null, null, null).close();
		// Lets the services that the query started run, so the route data is stored before the map
		// opens.
		TestSupport.runStartedServices();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteMapActivity.class);
		intent.putExtra("ROUTE_INTENT_EXTRA", "Bx1");
		intent.putExtra("DIRECTION_INTENT_EXTRA", NORTH);
		intent.putExtra("ROUTE_TITLE_INTENT_EXTRA", "Bx1 Grand Concourse");
		intent.putExtra("STOP_TAG_INTENT_EXTRA", "gc167n");
		// The stop position in degrees, latitude then longitude.
		intent.putExtra("STOP_LOC_INTENT_EXTRA", new double[] { 40.8338, -73.9186 });
		RouteMapActivity activity = Robolectric.buildActivity(RouteMapActivity.class, intent).setup().get();
		final MapView map = (MapView) activity.findViewById(R.id.map_view);
		TestSupport.idleUntil(() -> overlay(map, RouteStopsOverlay.class) != null && overlay(map, VehicleLocationsOverlay.class) != null);

		RouteStopsOverlay stops = overlay(map, RouteStopsOverlay.class);
		assertEquals(6, stops.size());
		assertTrue("the path is drawn", paths(overlay(map, PathOverlayGroup.class), map) > 0);
		// the vehicles under way (how many depends on the clock) all head north
		Field items = GenericItemizedOverlay.class.getDeclaredField("mItems");
		items.setAccessible(true);
		for (OverlayItem v : (List<OverlayItem>) items.get(overlay(map, VehicleLocationsOverlay.class))) {
			assertEquals("Bx1_N", ((VehicleLocation) ((TaggableOverlayItem) v).getTag()).mDirectionTag);
		}
		map.draw(canvas(map)); // stops, path and vehicles draw without fault

		// a tap on the marker of E 167 St, the centre stop
		Overlay outline = map.getOverlays().get(map.getOverlays().indexOf(stops) - 1);
		assertEquals(0, paths(outline, map));
		// GeoPoint takes microdegrees: 40.8338 * 1e6 = 40833800 and -73.9186 * 1e6 = -73918600,
		// the same point as the stop's intent extra.
		Point p = map.getProjection().toPixels(new GeoPoint(40833800, -73918600), null);
		long now = SystemClock.uptimeMillis();
		// A down and an up event at the same point, 50 ms apart, make a tap 4 px above the
		// projected stop point.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
		assertEquals("the tapped stop is outlined", 1, paths(outline, map));
		final TextView prediction = (TextView) activity.findViewById(R.id.map_prediction_tv);
		TestSupport.idleUntil(() -> prediction.getText().toString().startsWith("Grand Concourse"));
		// The stop title on one line, then its times, such as "Grand Concourse & E 167 St\n2m,
		// 14m".
		assertTrue(prediction.getText().toString().matches("Grand Concourse & E 167 St\n\\d+[sm](, \\d+[sm])*"));
	}
}
