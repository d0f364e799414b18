/*
 * Robolectric tests of the Routes tab of BusScheduleActivity. The helpers select the tab and poll
 * until TestSupport.runStartedServices reports none left and the predictions container has rows.
 * The tests cover filling the route, direction and stop spinners and formatting predictions. They
 * check that favourite toggles reach the content provider only when the activity pauses, and that
 * removal happens once. They also cover the action mode items that open the map, the schedule and
 * the shop, and predictions coming back on their own after 12 s.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.ActionMode;
import com.jalvenia.transportation.database.RouteProviderMetaData.FavoriteStopMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.RouteFavoriteMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class RoutesTabTest extends WithStandInServer {

	@Test
	public void pickingARouteFillsDirectionsStopsAndPredictions() {
		final BusScheduleActivity activity = Robolectric.buildActivity(BusScheduleActivity.class).setup().get();
		activity.getSupportActionBar().selectTab(activity.mSharedModel.mRouteTab);
		shadowOf(Looper.getMainLooper()).idle();
		final IcsSpinner routes = (IcsSpinner) activity.findViewById(R.id.route_spinner);
		final IcsSpinner stops = (IcsSpinner) activity.findViewById(R.id.stop_spinner);
		final ViewGroup predictions = (ViewGroup) activity.findViewById(R.id.container);
		// Each poll runs any started services again, and the wait ends only when none were left
		// and both the stop spinner and the predictions are filled.
		TestSupport.idleUntil(() -> TestSupport.runStartedServices() == 0 && stops.getCount() > 0 && predictions.getChildCount() > 0);
		// Three routes are offered.
		assertEquals(3, routes.getCount());
		TextView row = (TextView) predictions.getChildAt(0).findViewById(R.id.prediction);
		// Prints the prediction text to the test output only; the assertion follows.
		System.out.println("prediction: " + row.getText());
		// "1 minute" and "1 second" take the singular.
		assertTrue(row.getText().toString().matches("\\d+ (seconds?|minutes?)"));
	}

	/** Opens the Routes tab and waits for the first stop's predictions. */
	private static BusScheduleActivity routesTab(ActivityController<BusScheduleActivity> controller) {
		BusScheduleActivity activity = controller.get();
		activity.getSupportActionBar().selectTab(activity.mSharedModel.mRouteTab);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup predictions = (ViewGroup) activity.findViewById(R.id.container);
		TestSupport.idleUntil(() -> TestSupport.runStartedServices() == 0 && predictions.getChildCount() > 0);
		return activity;
	}

	/** The column of a spinner's selected row, or null while it has none. */
	static String selected(BusScheduleActivity activity, int spinner, String column) {
		// Spinner items are Cursor rows, so the selected item is a cursor at the selected row. The
		// column is read by name and must exist in that cursor, since getColumnIndex returns -1
		// for an unknown name.
		Cursor c = (Cursor) ((IcsSpinner) activity.findViewById(spinner)).getSelectedItem();
		return c == null ? null : c.getString(c.getColumnIndex(column));
	}

	private static Cursor query(ContentResolver resolver, Uri uri) {
		return resolver.query(uri, null, null, null, null);
	}

	@Test
	public void favouriteStopAndDirectionTogglesAreWrittenOnPause() {
		ActivityController<BusScheduleActivity> controller = Robolectric.buildActivity(BusScheduleActivity.class).setup();
		BusScheduleActivity activity = routesTab(controller);
		String route = selected(activity, R.id.route_spinner, "tag");
		String direction = selected(activity, R.id.direction_spinner, "direction_title");
		String stop = selected(activity, R.id.stop_spinner, "stop_tag");
		ContentResolver resolver = activity.getContentResolver();

		activity.findViewById(R.id.favorite_stop_button).performClick();
		activity.findViewById(R.id.favorite_direction_button).performClick();
		// The clicks alone write nothing; the favourites table stays empty until the pause.
		assertEquals(0, query(resolver, FavoriteStopMetaData.CONTENT_URI).getCount());
		controller.pause();
		Cursor stops = query(resolver, FavoriteStopMetaData.CONTENT_URI);
		// One pause stores one favourite stop row and one favourite direction row, both carrying
		// the route, direction and stop that were selected.
		assertEquals(1, stops.getCount());
		stops.moveToFirst();
		assertEquals(stop, stops.getString(stops.getColumnIndex("stop_tag")));
		assertEquals(route, stops.getString(stops.getColumnIndex("stop_route_tag")));
		assertEquals(direction, stops.getString(stops.getColumnIndex("direction_title")));
		Cursor routes = query(resolver, RouteFavoriteMetaData.CONTENT_URI);
		assertEquals(1, routes.getCount());
		routes.moveToFirst();
		assertEquals(route, routes.getString(routes.getColumnIndex("route_tag")));
		assertEquals(direction, routes.getString(routes.getColumnIndex("direction_title")));

		// Toggled off again, both are removed on the next pause.
		controller.resume();
		activity.findViewById(R.id.favorite_stop_button).performClick();
		activity.findViewById(R.id.favorite_direction_button).performClick();
		controller.pause();
		assertEquals(0, query(resolver, FavoriteStopMetaData.CONTENT_URI).getCount());
		assertEquals(0, query(resolver, RouteFavoriteMetaData.CONTENT_URI).getCount());

		// The removal is done once: the direction favoured again elsewhere stays.
		ContentValues again = new ContentValues();
		again.put("route_tag", route);
		again.put("direction_title", direction);
		// The row is written straight to the provider, as if the direction had been favoured
		// somewhere else.
		resolver.bulkInsert(RouteFavoriteMetaData.CONTENT_URI, new ContentValues[] {again});
		// A further resume and pause must leave that row in place, as the count of 1 shows.
		controller.resume().pause();
		assertEquals(1, query(resolver, RouteFavoriteMetaData.CONTENT_URI).getCount());
	}

	/** Taps an item of the action mode the fragment holds in mActionMode. */
	static void tapActionItem(Object fragment, int id) throws Exception {
		// getDeclaredField on the runtime class finds only fields declared in that exact class,
		// not inherited ones, so the object passed must declare mActionMode itself. The action
		// mode must also be open, since a null field makes getMenu throw.
		java.lang.reflect.Field field = fragment.getClass().getDeclaredField("mActionMode");
		field.setAccessible(true);
		((ActionMode) field.get(fragment)).getMenu().performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void actionModeOpensMapScheduleAndShopAndPredictionsRefresh() throws Exception {
		BusScheduleActivity activity = routesTab(Robolectric.buildActivity(BusScheduleActivity.class).setup());
		Object fragment = activity.getSupportFragmentManager().findFragmentByTag(RouteListFragment.FRAGMENT_TAG);
		String route = selected(activity, R.id.route_spinner, "tag");

		// The map intent carries the selected route, direction and stop. The stop's latitude and
		// longitude are stored as text in the cursor and parsed for the comparison.
		tapActionItem(fragment, R.id.map_menu);
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(route, map.getStringExtra("ROUTE_INTENT_EXTRA"));
		assertEquals(selected(activity, R.id.direction_spinner, "direction_title"), map.getStringExtra("DIRECTION_INTENT_EXTRA"));
		assertEquals(selected(activity, R.id.stop_spinner, "stop_tag"), map.getStringExtra("STOP_TAG_INTENT_EXTRA"));
		assertArrayEquals(new double[] {Double.parseDouble(selected(activity, R.id.stop_spinner, "stop_latitude")),
				Double.parseDouble(selected(activity, R.id.stop_spinner, "stop_longitude"))},
				map.getDoubleArrayExtra("STOP_LOC_INTENT_EXTRA"), 1e-9);

		tapActionItem(fragment, R.id.schedule_menu);
		Intent schedule = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());
		assertEquals(route, schedule.getStringExtra("route"));

		// The shop item adds a BillingFragment tagged "Billing" rather than starting an activity.
		tapActionItem(fragment, R.id.shop_menu);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Billing") instanceof BillingFragment);

		// The predictions come back on their own 12 s after the last load, and not before.
		ViewGroup predictions = (ViewGroup) activity.findViewById(R.id.container);
		// One second of wall-clock time, with the looper idled, lets the loads already under way
		// finish before the rows are cleared.
		long settled = System.currentTimeMillis() + 1000;
		TestSupport.idleUntil(() -> System.currentTimeMillis() > settled);
		predictions.removeAllViews();
		long waited = System.currentTimeMillis() + 1000;
		TestSupport.idleUntil(() -> System.currentTimeMillis() > waited);
		// Another second after clearing, nothing has refilled the container, so it is not reloaded
		// straight away.
		assertEquals(0, predictions.getChildCount());
		// Advancing the looper clock by 12 s should then bring the predictions back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		TestSupport.idleUntil(() -> predictions.getChildCount() > 0);
	}
}
