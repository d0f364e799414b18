/*
 * Tests the two editable tabs of FavoritesActivity. Each test seeds the content provider, drives
 * the touch lists with synthetic MotionEvents, and reads the provider back after pause. The
 * @Before method fetches Bx1 through a provider query and runs the started services. It then marks
 * three Bx1 stops as favourites, inserts both Bx1 directions as favourite routes, and sets up the
 * activity. Each test drags one row onto another, swipes a row away and confirms, then checks both
 * the shown order and what pause stored. Every touch idles the main looper so list changes and
 * dialogs are in place before the next step.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenia.transportation.database.RouteProviderMetaData.FavoriteStopMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.RouteFavoriteMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.StopTableMetaData;
import com.jalvenia.transportation.favorites.FavoritesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class EditFavoritesTest extends WithStandInServer {

	private static final String NORTH = "Northbound to Fordham Rd";
	private static final String SOUTH = "Southbound to E 149 St";

	private ContentResolver mResolver;
	private ActivityController<FavoritesActivity> mController;

	/** Favourites written as the Routes tab writes them on pause: three Bx1 stops, both Bx1 directions. */
	@Before
	public void favourites() {
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The cursor is discarded; the query is made so that Bx1 is fetched. Running the started
		// services next lets that finish before the updates below look for the stop rows.
		mResolver.query(Uri.withAppendedPath(StopTableMetaData.CONTENT_URI, "routes/Bx1"), null, null, null, null).close();
		TestSupport.runStartedServices();
		for (String stop : new String[] { "gc149n", "gc161n", "gc167n" }) {
			ContentValues values = new ContentValues();
			values.put("favorite", 1);
			values.put("direction_title", NORTH);
			// The update matches on stop tag and route tag. If the Bx1 stops were not loaded yet,
			// it would match no rows and the Stops list would be empty.
			mResolver.update(FavoriteStopMetaData.CONTENT_URI, values, "stop_tag=? AND stop_route_tag=?", new String[] { stop, "Bx1" });
		}
		ContentValues[] routes = new ContentValues[2];
		for (int i = 0; i < 2; i++) {
			routes[i] = new ContentValues();
			routes[i].put("route_tag", "Bx1");
			routes[i].put("direction_title", i == 0 ? NORTH : SOUTH);
			// Both routes are inserted with favorite_order -1; after the route test's pause, the
			// remaining row reads 1.
			routes[i].put("favorite_order", -1);
		}
		mResolver.bulkInsert(RouteFavoriteMetaData.CONTENT_URI, routes);
		mController = Robolectric.buildActivity(FavoritesActivity.class).setup();
	}

	/**
	 * Reads one text per laid-out child, so the result covers only rows on screen and the expected
	 * counts assume all rows fit.
	 */
	private static List<String> shown(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	private static void touch(ListView list, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same and meta state is 0. The helper idles after each
		// event so the list reacts before the next one arrives.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static float middle(View row) {
		// Gives the row's vertical centre in list coordinates, e.g. top 100 and bottom 160 give
		// 130.
		return (row.getTop() + row.getBottom()) / 2f;
	}

	/** A long press on one row, then the finger moves to the other row and lifts. */
	private static void drag(ListView list, int from, int to) {
		float x = list.getWidth() / 2f;
		// The target's position is read before the drag starts, because rows may move once the
		// drag is under way. x stays at the list's horizontal centre, so the gesture is purely
		// vertical.
		float toY = middle(list.getChildAt(to));
		touch(list, MotionEvent.ACTION_DOWN, x, middle(list.getChildAt(from)));
		// The clock advances past the long-press timeout plus 100 ms, so the long press fires
		// before the move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(list, MotionEvent.ACTION_MOVE, x, toY);
		touch(list, MotionEvent.ACTION_UP, x, toY);
	}

	/** A quick sideways swipe across most of the row, then Yes in the dialog it asks. */
	private static String swipeAndConfirm(ListView list, int row) {
		float y = middle(list.getChildAt(row));
		// One MOVE from x = 5 to width - 5 sweeps nearly the whole row in a single step.
		touch(list, MotionEvent.ACTION_DOWN, 5, y);
		touch(list, MotionEvent.ACTION_MOVE, list.getWidth() - 5, y);
		touch(list, MotionEvent.ACTION_UP, list.getWidth() - 5, y);
		// The swipe asks for confirmation in a dialog; its title is read before Yes is clicked.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String title = shadowOf(dialog).getTitle().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return title;
	}

	private String helpTitle(FavoritesActivity activity) {
		activity.findViewById(R.id.help_button).performClick();
		// getLatestAlertDialog returns the most recent dialog, which here is the help dialog just
		// opened.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void stopsAreReorderedAndRemovedAndWrittenOnPause() {
		FavoritesActivity activity = mController.get();
		assertEquals(2, activity.getSupportActionBar().getTabCount());
		assertEquals("Stops", activity.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Routes", activity.getSupportActionBar().getTabAt(1).getText());
		final ListView list = (ListView) activity.findViewById(R.id.favorite_stop_touch_listview);
		// The list loads asynchronously; three rows means every seeded favourite stop is shown.
		TestSupport.idleUntil(() -> list.getChildCount() == 3);
		List<String> stops = shown(list, R.id.stop);
		assertEquals(activity.getString(R.string.favorite_stop_manage_help_title), helpTitle(activity));

		// Dragging row 0 onto row 2 turns [a, b, c] into [b, c, a]. Swiping row 1 then removes c
		// and leaves [b, a]. All seeded stops are northbound Bx1, so the dialog title is "Bx1 - "
		// + NORTH.
		drag(list, 0, 2);
		assertEquals(Arrays.asList(stops.get(1), stops.get(2), stops.get(0)), shown(list, R.id.stop));
		assertEquals("Bx1 - " + NORTH, swipeAndConfirm(list, 1));
		assertEquals(Arrays.asList(stops.get(1), stops.get(0)), shown(list, R.id.stop));

		mController.pause();
		Cursor c = mResolver.query(FavoriteStopMetaData.CONTENT_URI, null, null, null, null);
		List<String> stored = new ArrayList<String>();
		// The stored rows are read in the provider's default order, which must match the list
		// after pause.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			stored.add(c.getString(c.getColumnIndex("stop_title")));
		}
		c.close();
		assertEquals(Arrays.asList(stops.get(1), stops.get(0)), stored);
	}

	@Test
	public void routesAreReorderedAndRemovedAndWrittenOnPause() {
		FavoritesActivity activity = mController.get();
		// Selecting the Routes tab and idling creates its fragment before its list is looked up.
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) activity.findViewById(R.id.touch_lv);
		TestSupport.idleUntil(() -> list.getChildCount() == 2);
		List<String> routes = shown(list, R.id.direction);
		assertEquals(activity.getString(R.string.favorite_route_manage_help_title), helpTitle(activity));

		// Dragging row 1 onto row 0 turns [r0, r1] into [r1, r0]. Row 1 then holds r0, so the
		// swipe's title is "Bx1 - " + r0.
		drag(list, 1, 0);
		assertEquals(Arrays.asList(routes.get(1), routes.get(0)), shown(list, R.id.direction));
		assertEquals("Bx1 - " + routes.get(0), swipeAndConfirm(list, 1));

		mController.pause();
		Cursor c = mResolver.query(RouteFavoriteMetaData.CONTENT_URI, null, null, null, null);
		// One row remains, r1. It was inserted with order -1 and now reads 1, so pause rewrote the
		// order.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(routes.get(1), c.getString(c.getColumnIndex("direction_title")));
		assertEquals(1, c.getInt(c.getColumnIndex("favorite_order")));
		c.close();
	}
}
