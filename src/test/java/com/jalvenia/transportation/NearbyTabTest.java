/*
 * Robolectric tests of the Nearby tab of BusScheduleActivity, driven by GPS fixes given to the
 * shadow LocationManager. A test either plants a last-known fix before the tab is selected or
 * delivers a new fix later. It then idles the main looper until the expandable list holds stops
 * and predictions, and reads the group titles. The tests cover stop order and grouping, the
 * new-location bar and reload, reloading on resume after a move, LocationHelper listener
 * registration across pause and resume, an adapter with missing predictions, and the error pages
 * with their retry button. One test stops StandInServer to make prediction loading fail and
 * restarts it in a finally block, so it is running again even if an assertion throws.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalvenia.transportation.model.RoutePrediction;
import com.jalvenia.transportation.model.Stop;
import com.jalvenia.transportation.util.LocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NearbyTabTest extends WithStandInServer {

	/**
	 * Stop titles exactly as the tab shows them; the expected lists below compare against these
	 * strings.
	 */
	private static final String GC161 = "Grand Concourse & E 161 St";
	private static final String GC167 = "Grand Concourse & E 167 St";
	private static final String CLAY = "E 167 St & Clay Av";
	private static final String FORDHAM = "Grand Concourse & Fordham Rd";

	/**
	 * Both timestamps are set to the current time, so the fix reads as fresh whichever of the two
	 * clocks is used to judge its age.
	 */
	private static Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private static LocationManager locationManager(BusScheduleActivity activity) {
		return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A main screen on the Nearby tab, the GPS's last fix being at lat, lon (none if lat is NaN). */
	private static BusScheduleActivity nearbyTab(double lat, double lon) {
		return nearbyTab(Robolectric.buildActivity(BusScheduleActivity.class).setup(), lat, lon);
	}

	/**
	 * The last-known fix is planted before the tab is selected, so the tab's first load finds it;
	 * a NaN latitude plants nothing, leaving no known fix. Idling afterwards runs the tab switch
	 * and its fragment work. Callers that keep the controller can later pause and resume the same
	 * activity.
	 */
	private static BusScheduleActivity nearbyTab(ActivityController<BusScheduleActivity> controller, double lat, double lon) {
		BusScheduleActivity activity = controller.get();
		if (!Double.isNaN(lat)) {
			shadowOf(locationManager(activity)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lon));
		}
		activity.getSupportActionBar().selectTab(activity.mSharedModel.mNearbyTab);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Unlike setLastKnownLocation, simulateLocation delivers the fix to listeners registered with
	 * the LocationManager; idling runs the callbacks it queues.
	 */
	private static void fix(BusScheduleActivity activity, double lat, double lon) {
		shadowOf(locationManager(activity)).simulateLocation(location(lat, lon));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the stops' predictions and returns the stop groups' titles. */
	private static List<String> groups(BusScheduleActivity activity) {
		// The wait requires children under group 0 as well as groups, so it returns only once
		// predictions, not just stops, are in the adapter. Each title is read from a freshly built
		// group view, with no view to reuse.
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lv_nearby);
		View progress = activity.findViewById(R.id.progress);
		TestSupport.idleUntil(() -> progress.getVisibility() == View.INVISIBLE && list.getExpandableListAdapter() != null
				&& list.getExpandableListAdapter().getGroupCount() > 0 && list.getExpandableListAdapter().getChildrenCount(0) > 0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			View group = list.getExpandableListAdapter().getGroupView(i, false, null, list);
			titles.add(((TextView) group.findViewById(R.id.tv_stop_title)).getText().toString());
		}
		return titles;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void aFixShowsTheNearbyStopsGroupedWithEachRoutesPredictions() {
		// First open of the tab, at a point nearest E 161 St, which also shows the beta notice.
		BusScheduleActivity activity = nearbyTab(40.8300, -73.9205);
		AlertDialog beta = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Nearby Tab in Beta", shadowOf(beta).getTitle());
		assertTrue(beta.isShowing());

		// Nearest first, stops on both sides of the street in one group, a child per route.
		assertEquals(Arrays.asList(GC161, GC167, CLAY), groups(activity));
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lv_nearby);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getChildrenCount(0));
		HashSet<String> routes = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			View child = adapter.getChildView(0, i, false, null, list);
			routes.add(text(child, R.id.route));
			ViewGroup cells = (ViewGroup) child.findViewById(R.id.ll_prediction_body);
			assertEquals(2, cells.getChildCount());
			// The first cell's text is a comma-separated list of times in seconds or minutes, such
			// as "45s" or "3m, 12m".
			assertTrue(text(cells.getChildAt(0), R.id.prediction).matches("\\d+[sm](, \\d+[sm])*"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("Bx1", "Bx2")), routes);
		// The third group, E 167 St & Clay Av, has a single route.
		assertEquals(1, adapter.getChildrenCount(2));

		// The beta notice shows only once.
		int shown = ShadowDialog.getShownDialogs().size();
		// A second activity at the same point; groups() makes it finish loading before the dialogs
		// are counted again.
		groups(nearbyTab(40.8300, -73.9205));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aNewLocationOffersReloadAndRefreshLoadsAgain() {
		BusScheduleActivity activity = nearbyTab(40.8300, -73.9205);
		groups(activity);
		View bar = activity.findViewById(R.id.new_location_bar);
		// Before any move, the bar offering a reload is hidden.
		assertEquals(View.GONE, bar.getVisibility());

		fix(activity, 40.8400, -73.9155);
		TestSupport.idleUntil(() -> bar.getVisibility() == View.VISIBLE);
		// The new fix only shows the bar; the list keeps the old stops until reload is pressed.
		assertEquals(Arrays.asList(GC161, GC167, CLAY), groups(activity));
		activity.findViewById(R.id.bt_reload).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		// After the reload, E 170 St is nearest and comes first.
		assertEquals(Arrays.asList("Grand Concourse & E 170 St", GC167, CLAY), groups(activity));

		shadowOf(activity).clickMenuItem(R.id.refresh_menu);
		// Refresh shows the progress indicator at once and reloads for the same place, giving the
		// same list.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
		assertEquals(Arrays.asList("Grand Concourse & E 170 St", GC167, CLAY), groups(activity));

		// A later move offers the stops of the new place, not those of the first move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		fix(activity, 40.8615, -73.8981);
		TestSupport.idleUntil(() -> bar.getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.bt_reload).performClick();
		assertEquals(FORDHAM, groups(activity).get(0));
	}

	@Test
	public void resumingFarAwayLoadsTheStopsThere() {
		ActivityController<BusScheduleActivity> controller = Robolectric.buildActivity(BusScheduleActivity.class).setup();
		BusScheduleActivity activity = nearbyTab(controller, 40.8300, -73.9205);
		assertEquals(GC161, groups(activity).get(0));
		// While stopped, only the last-known fix changes and no listener is called, so the new
		// list can only come from the tab reading the location again when it resumes.
		controller.pause().stop();
		shadowOf(locationManager(activity)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(40.8615, -73.8981));
		controller.start().resume();
		TestSupport.idleUntil(() -> groups(activity).get(0).equals(FORDHAM));
	}

	/** Whether LocationHelper tells the tab of better fixes. */
	private static boolean listening(NearbyFragmentTab tab) throws Exception {
		// Reads the private mLocationListeners list of the LocationHelper singleton through
		// reflection and checks it with contains, so renaming that field breaks this helper.
		java.lang.reflect.Field listeners = LocationHelper.class.getDeclaredField("mLocationListeners");
		listeners.setAccessible(true);
		return ((List<?>) listeners.get(LocationHelper.getLocationHelper())).contains(tab);
	}

	/** After a failed Play services connection the tab takes fixes from LocationHelper while it is resumed. */
	@Test
	public void theFallbackAfterAFailedConnectionStopsOnPause() throws Exception {
		ActivityController<BusScheduleActivity> controller = Robolectric.buildActivity(BusScheduleActivity.class).setup();
		BusScheduleActivity activity = nearbyTab(controller, 40.8300, -73.9205);
		NearbyFragmentTab tab = (NearbyFragmentTab) activity.getSupportFragmentManager().findFragmentByTag("nearby");
		tab.onConnectionFailed(null);
		assertEquals(GC161, groups(activity).get(0));
		assertTrue(listening(tab));
		// Two pause and resume cycles show that the listener is removed on every pause, not just
		// the first one.
		controller.pause();
		assertFalse(listening(tab));
		controller.resume();
		assertTrue(listening(tab));
		controller.pause();
		assertFalse(listening(tab));
	}

	@Test
	public void aStopWithoutPredictionsHasNoRows() {
		// The adapter is built directly, without an activity, from the application context.
		NearbyFragmentTab.ExpandableNearbyAdapter adapter = new NearbyFragmentTab.ExpandableNearbyAdapter(RuntimeEnvironment.getApplication());
		List<Stop> stops = new ArrayList<Stop>();
		for (String title : new String[] {GC161, CLAY}) {
			Stop stop = new Stop();
			stop.setTitle(title);
			stops.add(stop);
		}
		adapter.setStopList(stops);
		HashMap<String, HashMap<String, List<RoutePrediction>>> predictions = new HashMap<String, HashMap<String, List<RoutePrediction>>>();
		// Only GC161 has an entry, mapping Bx1 to an empty list. So GC161 gets one row for its
		// route even with no times, and CLAY, absent from the map, gets none.
		predictions.put(GC161, new HashMap<String, List<RoutePrediction>>());
		predictions.get(GC161).put("Bx1", new ArrayList<RoutePrediction>());
		adapter.setPredictionMap(predictions);
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals(0, adapter.getChildrenCount(1));
	}

	@Test
	public void noLocationAndFailedPredictionsShowErrorPagesWhoseRetryRecovers() {
		// A NaN latitude leaves no known fix, so the tab opens on child 1 of the flipper, the
		// error page.
		BusScheduleActivity activity = nearbyTab(Double.NaN, 0);
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.main_flipper);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(activity.getString(R.string.cant_load_nearby_stops), text(flipper, R.id.error_detail));
		activity.findViewById(R.id.retry_bt).performClick();
		// Retry returns to the list page before any fix has arrived; the fix that follows then
		// fills it.
		assertEquals(0, flipper.getDisplayedChild());
		fix(activity, 40.8300, -73.9205);
		assertEquals(Arrays.asList(GC161, GC167, CLAY), groups(activity));

		// With StandInServer stopped, the refresh that follows fails to load predictions and
		// switches to the error page.
		StandInServer.stop();
		try {
			shadowOf(activity).clickMenuItem(R.id.refresh_menu);
			TestSupport.idleUntil(() -> flipper.getDisplayedChild() == 1);
			assertEquals(activity.getString(R.string.cant_load_prediction), text(flipper, R.id.error_detail));
		} finally {
			StandInServer.start();
		}
		// The server has been restarted by the finally block, so this retry loads the same three
		// stops again.
		activity.findViewById(R.id.retry_bt).performClick();
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(Arrays.asList(GC161, GC167, CLAY), groups(activity));
	}

	@Test
	public void aFixAfterTheNoLocationPageShowsItsStops() {
		BusScheduleActivity activity = nearbyTab(Double.NaN, 0);
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.main_flipper);
		assertEquals(1, flipper.getDisplayedChild());
		// No retry is pressed here: the fix alone moves the flipper from the error page back to
		// the list.
		fix(activity, 40.8300, -73.9205);
		assertEquals(Arrays.asList(GC161, GC167, CLAY), groups(activity));
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void noStopsNearShowsAnErrorPageWhoseRetryTakesTheStopsOfALaterFix() {
		// A fix at (0, 0) has no stops near it.
		BusScheduleActivity activity = nearbyTab(0, 0);
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.main_flipper);
		TestSupport.idleUntil(() -> flipper.getDisplayedChild() == 1);
		assertEquals(activity.getString(R.string.no_nearby_stops), text(flipper, R.id.error_detail));

		// The fix's stops load in the background (the passive loader, reset once it delivers).
		fix(activity, 40.8300, -73.9205);
		android.support.v4.app.LoaderManager loaders = activity.getSupportFragmentManager().findFragmentByTag("nearby").getLoaderManager();
		// The wait makes sure the fix's stops were delivered before retry is pressed, so the retry
		// shows them without loading again.
		TestSupport.idleUntil(() -> loaders.getLoader(9) != null && loaders.getLoader(9).isReset());
		activity.findViewById(R.id.retry_bt).performClick();
		assertEquals(0, flipper.getDisplayedChild());
		// Only membership is checked, not the full order of the list.
		assertTrue(groups(activity).contains(GC161));
	}
}
