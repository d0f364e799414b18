package com.jalvenia.transportation.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.jalvenia.transportation.PredictionAsyncTask;
import com.jalvenia.transportation.R;
import com.jalvenia.transportation.TestSupport;
import com.jalvenia.transportation.loaders.ScheduleTask;
import com.jalvenia.transportation.model.Direction;
import com.jalvenia.transportation.model.Route;
import com.jalvenia.transportation.model.RoutePrediction;
import com.jalvenia.transportation.model.RouteSchedule;
import com.jalvenia.transportation.model.SinglePrediction;
import com.jalvenia.transportation.model.VehicleLocation;
import com.jalvenia.transportation.network.parse.NextBusParser;
import com.jalvenia.transportation.network.parse.RouteConfigParser;
import com.jalvenia.transportation.network.parse.RouteDirectionParser;
import com.jalvenia.transportation.network.parse.RouteListParser;

import com.jalvenia.transportation.WithStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URI;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * The NextBus feed through the app's own requests and parsers, against the stand-in server and its
 * data (stubs/server/data/bronx.txt). Answers depend on the clock, so times are checked by their rules.
 */
@RunWith(RobolectricTestRunner.class)
public class NextBusFeedTest extends WithStandInServer {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A gzip request as RouteDataIntentService and DirectionUpdateIntentService send it. */
	private static InputStream gzipFeed(String query) {
		// Each "@" in the query becomes the agency parameter, so "routeList@" becomes
		// "routeList&a=" followed by the agency string.
		WebServiceModule module = new WebServiceModule(URI.create("http://webservices.nextbus.com/service/publicXMLFeed?command="
				+ query.replace("@", "&a=" + app().getString(R.string.agency))));
		// true asks for a gzip answer. The status must be SUCCESS before the stream is parsed.
		InputStream in = module.execute(true);
		assertEquals(WebServiceModule.SUCCESS, module.getStatus());
		return in;
	}

	/** The Routes tab's downloads: the route list, a route's configuration, and the direction updater's extra directions. */
	@Test
	public void routeListRouteConfigAndExtraDirections() throws Exception {
		RouteListParser list = new RouteListParser(gzipFeed("routeList@"));
		list.parse();
		assertEquals(NextBusParser.SUCCESS, list.getStatus());
		List<String> tags = new ArrayList<String>();
		for (Route r : list.getRoutes()) {
			tags.add(r.getTag());
		}
		// Routes keep the feed's order. A string sort would put Bx12 before Bx2.
		assertEquals(Arrays.asList("Bx1", "Bx2", "Bx12"), tags);
		assertEquals("Bx2 Grand Concourse - Boston Rd", list.getRoutes().get(1).getTitle());

		RouteConfigParser config = new RouteConfigParser(gzipFeed("routeConfig@&r=Bx2&verbose"));
		config.parse();
		assertEquals(NextBusParser.SUCCESS, config.getStatus());
		Route route = config.getRoute();
		assertEquals("0039a6", route.getColor());
		assertEquals(11, route.getStops().size());
		assertEquals(3, route.getDirections().size());
		Direction east = route.getDirections().get(0);
		assertEquals("Bx2_E", east.getTag());
		assertEquals("East", east.getName());
		assertEquals(Arrays.asList("gc149n", "gc161n", "gc167n", "claye", "bostone"), east.getStopTags());
		// useForUI="false": kept, but without stops
		assertEquals("Bx2_EX", route.getDirections().get(2).getTag());
		assertTrue(route.getDirections().get(2).getStopTags().isEmpty());
		// Bx2 has three paths, the first of five points.
		assertEquals(3, route.getPaths().size());
		assertEquals(5, route.getPaths().get(0).getGeoPath().size());

		// The terse request answers only the directions not used for UI, here Bx2_EX alone.
		RouteDirectionParser extra = new RouteDirectionParser(gzipFeed("routeConfig@&r=Bx2&terse&verbose"));
		extra.parse();
		assertEquals(NextBusParser.SUCCESS, extra.getStatus());
		assertEquals("Bx2", extra.getRoute().getTag());
		assertEquals(1, extra.getDirections().size());
		assertEquals("Bx2_EX", extra.getDirections().get(0).getTag());
	}

	/** The route map's request for one stop tag (PredictionAsyncTask): that route's next departures, soonest first. */
	@Test
	public void predictionsByStopTag() {
		Bundle args = new Bundle();
		args.putString(PredictionAsyncTask.ROUTE_ARGS_KEY, "Bx1");
		args.putString(PredictionAsyncTask.STOP_TAG_ARG_KEY, "gc167n");
		args.putBoolean(PredictionAsyncTask.USE_STOP_TAG_ARG_KEY, true);
		// doInBackground runs directly on the test thread.
		List<RoutePrediction> answer = new PredictionAsyncTask(app(), args).doInBackground();
		assertEquals(1, answer.size());
		RoutePrediction at = answer.get(0);
		assertEquals("Bx1", at.getRouteTag());
		assertEquals("gc167n", at.getStopTag());
		assertEquals("Northbound to Fordham Rd", at.getDirectionTitle());
		List<SinglePrediction> next = at.getPredictionList();
		assertFalse(next.isEmpty());
		long last = 0;
		for (SinglePrediction p : next) {
			assertEquals("Bx1_N", p.getDirTag());
			// Minutes are whole seconds divided by 60, so 119 s gives 1. Epoch times never
			// decrease, so departures come soonest first.
			assertEquals(Long.parseLong(p.getSeconds()) / 60, Long.parseLong(p.getMinutes()));
			assertTrue(Long.parseLong(p.getEpochTime()) >= last);
			last = Long.parseLong(p.getEpochTime());
			assertTrue(p.getVehicle() != null && p.getBlock() != null && p.getTripTag() != null);
		}
	}

	/** More predictions' request by stop id (RoutePredictionLoader): every route at that stop. */
	@Test
	public void predictionsByStopId() {
		Bundle args = new Bundle();
		args.putInt(RoutePredictionLoader.LOADER_TYPE_ARGS_KEY, RoutePredictionLoader.LOAD_SINGLE_STOP);
		args.putString(RoutePredictionLoader.STOP_ID_ARGS_KEY, "10101");
		List<RoutePrediction> answer = new RoutePredictionLoader(app(), args).loadInBackground();
		// Stop 10101 (gc149n) is served by Bx1 and Bx2, answered in that order.
		assertEquals(2, answer.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(i == 0 ? "Bx1" : "Bx2", answer.get(i).getRouteTag());
			assertEquals("gc149n", answer.get(i).getStopTag());
			assertFalse(answer.get(i).getPredictionList().isEmpty());
		}
	}

	/** The Favorites and Nearby tabs' one request for several stops, in the asked order; a stop no trip serves names its direction. */
	@Test
	public void predictionsForSeveralStops() {
		Bundle args = new Bundle();
		args.putInt(RoutePredictionLoader.LOADER_TYPE_ARGS_KEY, RoutePredictionLoader.LOAD_MULTI_STOP);
		// Routes and stop tags pair by index: Bx12 with fdgce, Bx2 with bxdepot, Bx1 with gc149n.
		args.putStringArray(RoutePredictionLoader.ROUTE_LIST_ARGS_KEY, new String[] { "Bx12", "Bx2", "Bx1" });
		args.putStringArray(RoutePredictionLoader.STOP_TAG_LIST_ARGS_KEY, new String[] { "fdgce", "bxdepot", "gc149n" });
		List<RoutePrediction> answer = new RoutePredictionLoader(app(), args).loadInBackground();
		assertEquals(3, answer.size());
		assertEquals("fdgce", answer.get(0).getStopTag());
		assertFalse(answer.get(0).getPredictionList().isEmpty());
		assertEquals("Bx2", answer.get(1).getRouteTag());
		// A stop with no predictions still carries its direction title.
		assertEquals("Eastbound to Boston Rd Depot (not in service)", answer.get(1).getDirectionTitle());
		assertTrue(answer.get(1).getPredictionList().isEmpty());
		assertEquals("gc149n", answer.get(2).getStopTag());
		assertFalse(answer.get(2).getPredictionList().isEmpty());
	}

	/** The Schedule screen's download (ScheduleTask): a page per service class and direction, stops as columns, "--" skips. */
	@Test
	public void schedule() {
		ScheduleTask task = new ScheduleTask(app().getString(R.string.agency), "Bx1");
		task.run();
		assertTrue(task.getStatus());
		List<RouteSchedule> pages = task.getRouteSchedule();
		assertEquals(6, pages.size());
		RouteSchedule north = pages.get(0);
		assertEquals("wkd", north.mServiceClass);
		assertEquals("North", north.mDirection);
		// Header stops keep their column order, from gc149n to gcfordn.
		assertEquals(Arrays.asList("gc149n", "gc161n", "gc167n", "gc170n", "gctren", "gcfordn"), new ArrayList<String>(north.mHeaders.keySet()));
		assertEquals("Grand Concourse & E 149 St", north.mHeaders.get("gc149n").mStopName);
		assertEquals(117, north.mBlocks.size());
		assertEquals("1200000", north.mBlocks.get(0).mSchedules.get("gcfordn").mEpochTime);
		int skips = 0;
		for (RouteSchedule.Block trip : north.mBlocks) {
			// A "--" cell is stored as "-1". Four northbound weekday trips skip gc161n.
			skips += "-1".equals(trip.mSchedules.get("gc161n").mEpochTime) ? 1 : 0;
		}
		assertEquals(4, skips);
		assertEquals("sun", pages.get(5).mServiceClass);
	}

	/** The route map's vehicles (VehicleLocationLoader): on the route, heading the way their direction runs. */
	@Test
	public void vehicles() {
		List<VehicleLocation> vehicles = new VehicleLocationLoader(app().getString(R.string.agency), "Bx12", "0").doInBackground();
		// Bx12 always has a trip under way, save after its last trips end (23:55 at the earliest).
		if (LocalTime.now(StandInServer.ZONE).isBefore(LocalTime.of(23, 54))) {
			assertFalse(vehicles.isEmpty());
		}
		for (VehicleLocation v : vehicles) {
			assertEquals("Bx12", v.mRouteTag);
			double lat = Double.parseDouble(v.mLatitude), lon = Double.parseDouble(v.mLongitude);
			// Every vehicle must lie within the bounds of Bx12's stops.
			assertTrue(lat > 40.8571 && lat < 40.8624 && lon > -73.9053 && lon < -73.8671);
			int heading = Integer.parseInt(v.mHeading);
			// Eastbound stops lie to the east of each other, westbound ones to the west.
			assertTrue(v.mDirectionTag.equals("Bx12_E") ? heading > 45 && heading < 135 : v.mDirectionTag.equals("Bx12_W") && heading > 225 && heading < 315);
		}
	}

	/** A NextBus Error answer to a prediction request (an unknown stop) fails the load and is posted to the log API. */
	@Test
	public void nextBusErrorIsPostedToTheLogApi() {
		Bundle args = new Bundle();
		args.putString(RoutePredictionLoader.ROUTE_ARGS_KEY, "Bx1");
		args.putString(RoutePredictionLoader.STOP_TAG_ARG_KEY, "nosuchstop");
		args.putBoolean(RoutePredictionLoader.USE_STOP_TAG_ARG_KEY, true);
		// The loader answers null. The log post happens asynchronously, so the server's logged
		// messages are polled for up to 20 s.
		assertNull(new RoutePredictionLoader(app(), args).loadInBackground());
		TestSupport.idleUntil(() -> {
			for (String message : StandInServer.loggedMessages()) {
				// The message must name the agency and carry the unknown stop tag.
				if (message.startsWith("agency: bronx - ") && message.contains("nosuchstop")) {
					return true;
				}
			}
			return false;
		});
	}
}
