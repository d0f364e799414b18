package com.jalvenia.transportation.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.location.Location;

import com.jalvenia.transportation.model.Stop;

import com.jalvenia.transportation.WithStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** The Nearby tab's first request: the nearby-stops API through NearbyStopsLoader, built as NearbyFragmentTab builds it. */
@RunWith(RobolectricTestRunner.class)
public class NearbyStopsLoaderTest extends WithStandInServer {

	/**
	 * Calls loadInBackground directly on the test thread, with no loader manager.
	 */
	private static List<Stop> load(double lat, double lon) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return new NearbyStopsLoader(RuntimeEnvironment.getApplication(), location).loadInBackground();
	}

	/** The stops within walking distance, nearest first, one entry per route. */
	@Test
	public void stopsNearAFixNearestFirst() {
		List<Stop> stops = load(40.8300, -73.9205);
		assertNotNull(stops);
		List<String> found = new ArrayList<String>();
		for (Stop stop : stops) {
			found.add(stop.getRouteTag() + " " + stop.getTag());
		}
		// Each stop appears once for every route that serves it, Bx1 before Bx2 for the same stop,
		// nearest stops first.
		assertEquals(Arrays.asList("Bx1 gc161n", "Bx2 gc161n", "Bx1 gc167s", "Bx2 gc167s", "Bx1 gc161s", "Bx2 gc161s",
				"Bx1 gc167n", "Bx2 gc167n", "Bx2 clayw", "Bx2 claye"), found);
		assertEquals("10111", stops.get(0).getStopId());
		assertEquals("Grand Concourse & E 161 St", stops.get(0).getTitle());
	}

	/** A FAIL answer (a latitude out of range) gives no stops, which the tab shows as its no-stops page. */
	@Test
	public void failAnswerGivesNull() {
		// Latitude 91 is outside -90 to 90. The FAIL answer makes the loader return null, not an
		// empty list.
		assertNull(load(91, -73.9205));
	}
}
