/*
 * Tests the Favorites tab of BusScheduleActivity against StandInServer, through its ViewFlipper
 * pages. The tests wait on child 0 while loading, 1 for the stop list, 2 for the empty page and 3
 * for the error page. They also cover the favourite route pager, the help dialogs, and a stop's
 * action items that open other activities. favourites() fetches three routes through the provider
 * and writes two favourite stops and three favourite directions. The error test stops the server
 * before opening the screen and restarts it in a finally block, so the retry can load. Spinner
 * reads and action-item taps go through RoutesTabTest's static helpers.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalvenia.transportation.database.RouteProviderMetaData.DirectionTableMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.FavoriteStopMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.RouteFavoriteMetaData;
import com.jalvenia.transportation.favorites.FavoritesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTabTest extends WithStandInServer {

	/**
	 * Matches one or more comma-separated times, each a number followed by s or m, e.g. "45s, 3m,
	 * 12m".
	 */
	private static final String PREDICTION = "\\d+[sm](, \\d+[sm])*";

	/**
	 * The prediction loader's update throttle counts from uptime 0, which Robolectric's clock starts
	 * near; a device has been up for longer than that.
	 */
	@Before
	public void uptime() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/**
	 * Downloads the routes through the provider, then writes favourites as RouteListFragment does
	 * on pause: stop gc161n (stop id 10111) on Bx1 and Bx2, and three favourite directions.
	 */
	private static void favourites() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Each route's directions path is queried and the cursor closed; the fetches are finished
		// by running the started services afterwards.
		for (String route : new String[] {"Bx1", "Bx2", "Bx12"}) {
			resolver.query(Uri.withAppendedPath(DirectionTableMetaData.CONTENT_URI, "routes/" + route), null, null, null, null).close();
		}
		TestSupport.runStartedServices();
		String[][] stops = {{"Bx1", "Northbound to Fordham Rd"}, {"Bx2", "Eastbound to Boston Rd"}};
		for (String[] stop : stops) {
			ContentValues values = new ContentValues();
			values.put("favorite", 1);
			values.put("direction_title", stop[1]);
			// The same stop tag, gc161n, is marked on two routes, giving two favourite rows for
			// one stop.
			resolver.update(FavoriteStopMetaData.CONTENT_URI, values, "stop_tag=? AND stop_route_tag=?", new String[] {"gc161n", stop[0]});
		}
		String[][] routes = {{"Bx1", "Southbound to E 149 St"}, {"Bx2", "Westbound to E 149 St"}, {"Bx12", "Westbound to University Av"}};
		ContentValues[] rows = new ContentValues[routes.length];
		for (int i = 0; i < routes.length; i++) {
			rows[i] = new ContentValues();
			rows[i].put("route_tag", routes[i][0]);
			rows[i].put("direction_title", routes[i][1]);
			rows[i].put("favorite_order", -1);
		}
		resolver.bulkInsert(RouteFavoriteMetaData.CONTENT_URI, rows);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search for the first TextView that has this id and exactly this text; returns
	 * null if none is found. It is needed because the pager holds several panels with the same
	 * ids, where findViewById would stop at the first one.
	 */
	private static View find(View v, int id, String text) {
		if (v.getId() == id && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), id, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void favouriteStopsShowTheirPredictionsAndAFavouriteRouteOpensInTheRoutesTab() {
		favourites();
		BusScheduleActivity activity = Robolectric.buildActivity(BusScheduleActivity.class).setup().get();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.main_flipper);
		ListView list = (ListView) activity.findViewById(R.id.favorite_stops_listview);
		// Child 1 is the stop list page, shown once predictions have loaded.
		TestSupport.idleUntil(() -> flipper.getDisplayedChild() == 1);

		// Both favourites come back from the one multi-stop request, each with its predictions.
		assertEquals(2, list.getAdapter().getCount());
		Set<String> routes = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			// getView with a null convertView builds each row straight from the adapter,
			// independent of which rows are laid out.
			View row = list.getAdapter().getView(i, null, list);
			routes.add(text(row, R.id.route));
			assertEquals("Grand Concourse & E 161 St", text(row, R.id.stop));
			assertTrue(text(row, R.id.prediction), text(row, R.id.prediction).matches(PREDICTION));
		}
		// Rows are compared as a set because their order is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList("Bx1", "Bx2")), routes);
		assertEquals("Less than 10 seconds ago", text(activity.findViewById(R.id.main_flipper), R.id.time_updated_tv));

		// Help dialogs.
		activity.findViewById(R.id.favorite_stop_help_button).performClick();
		// Each click opens a new dialog, so the latest one is the dialog that click just showed.
		assertEquals(activity.getString(R.string.favorite_stop_help_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		activity.findViewById(R.id.favorite_route_help_button).performClick();
		assertEquals(activity.getString(R.string.favorite_route_help_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Three favourite routes make two pages of two panels; a panel opens its route and direction.
		ViewPager pager = (ViewPager) activity.findViewById(R.id.favorite_route_pager);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.favorite_route_parent_layout).getVisibility());
		// Three favourite routes at two panels per page give ceil(3 / 2) = 2 pages.
		assertEquals(2, pager.getAdapter().getCount());
		// The panel is the parent of the matching route number. Its direction text drops the first
		// word, so "Westbound to University Av" shows as "to University Av".
		View panel = (View) find(pager, R.id.route_number, "Bx12").getParent();
		assertEquals("to University Av", text(panel, R.id.route_direction));
		panel.findViewById(R.id.route_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The Routes tab must be the very Tab object held in the shared model.
		assertSame(activity.mSharedModel.mRouteTab, activity.getSupportActionBar().getSelectedTab());
		// The test waits until the direction spinner reaches the favourite's direction, then
		// checks that the route spinner holds its route.
		TestSupport.idleUntil(() -> "Westbound to University Av".equals(RoutesTabTest.selected(activity, R.id.direction_spinner, "direction_title")));
		assertEquals("Bx12", RoutesTabTest.selected(activity, R.id.route_spinner, "tag"));
	}

	@Test
	public void freshInstallShowsTheEmptyPageWhoseButtonsOpenRoutesAndFavourites() {
		BusScheduleActivity activity = Robolectric.buildActivity(BusScheduleActivity.class).setup().get();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.main_flipper);
		// With no favourites written, the flipper settles on child 2, the empty page, and the
		// route pager is hidden.
		TestSupport.idleUntil(() -> flipper.getDisplayedChild() == 2);
		assertEquals(View.GONE, activity.findViewById(R.id.favorite_route_parent_layout).getVisibility());
		assertNull("no rate-me dialog on a fresh install", ShadowAlertDialog.getLatestAlertDialog());

		activity.findViewById(R.id.favorite_list_button).performClick();
		// getNextStartedActivity consumes each intent, so the second check sees the Edit menu's
		// own start of FavoritesActivity.
		assertEquals(FavoritesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.edit_menu);
		assertEquals(FavoritesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.route_list_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The route button switches tabs in place and starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertSame(activity.mSharedModel.mRouteTab, activity.getSupportActionBar().getSelectedTab());
		assertTrue(activity.findViewById(R.id.route_spinner) != null);
	}

	@Test
	public void errorPageRetriesAndAStopsActionModeOpensMorePredictionsMapAndSchedule() throws Exception {
		favourites();
		// The server is stopped before the screen opens, so the first load fails and the flipper
		// shows child 3.
		StandInServer.stop();
		BusScheduleActivity activity;
		ViewFlipper flipper;
		try {
			activity = Robolectric.buildActivity(BusScheduleActivity.class).setup().get();
			flipper = (ViewFlipper) activity.findViewById(R.id.main_flipper);
			TestSupport.idleUntil(() -> flipper.getDisplayedChild() == 3);
			assertEquals(activity.getString(R.string.cant_load_prediction), text(flipper, R.id.error_title));
		} finally {
			// The restart sits in finally so a failed assertion cannot leave the server down for
			// the rest of this test or for later tests.
			StandInServer.start();
		}
		activity.findViewById(R.id.retry_bt).performClick();
		// A retry switches back to the loading page at once, before the reload finishes.
		assertEquals(0, flipper.getDisplayedChild());
		TestSupport.idleUntil(() -> flipper.getDisplayedChild() == 1);

		// Refresh from the menu loads again.
		shadowOf(activity).clickMenuItem(R.id.refresh_menu);
		assertEquals(0, flipper.getDisplayedChild());
		TestSupport.idleUntil(() -> flipper.getDisplayedChild() == 1);

		ListView list = (ListView) activity.findViewById(R.id.favorite_stops_listview);
		// Row order is not fixed, so the position whose row shows Bx1 is looked up first and then
		// clicked to start the action mode.
		int bx1 = "Bx1".equals(text(list.getAdapter().getView(0, null, list), R.id.route)) ? 0 : 1;
		list.performItemClick(null, bx1, bx1);
		Object fragment = activity.getSupportFragmentManager().findFragmentByTag("favorites");

		RoutesTabTest.tapActionItem(fragment, R.id.more_prediction_menu);
		Intent more = shadowOf(activity).getNextStartedActivity();
		assertEquals(MoreRoutePredictionActivity.class.getName(), more.getComponent().getClassName());
		// 10111 is the stop id of gc161n.
		assertEquals("10111", more.getStringExtra("STOP_ID_ARGS_KEY"));
		assertEquals("Bx1", more.getStringExtra("ROUTE_ARGS_KEY"));

		RoutesTabTest.tapActionItem(fragment, R.id.map_menu);
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("Bx1", map.getStringExtra("ROUTE_INTENT_EXTRA"));
		assertEquals("Northbound to Fordham Rd", map.getStringExtra("DIRECTION_INTENT_EXTRA"));
		// The map receives the stop's latitude and longitude, compared to within 1e-9.
		assertArrayEquals(new double[] {40.8270, -73.9222}, map.getDoubleArrayExtra("STOP_LOC_INTENT_EXTRA"), 1e-9);

		RoutesTabTest.tapActionItem(fragment, R.id.schedule_menu);
		Intent schedule = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());
		assertEquals("Bx1", schedule.getStringExtra("route"));
	}
}
