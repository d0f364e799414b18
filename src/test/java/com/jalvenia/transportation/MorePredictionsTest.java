/*
 * Opens MoreRoutePredictionActivity with the extras a favourite stop's "More predictions" action
 * gives, then waits for its list to show. Each row must name the same stop with predictions, and
 * together the rows must cover both routes serving it. It then checks that refresh hides the list
 * behind a progress view until the reload ends. Finally it checks that the home item navigates up
 * to BusScheduleActivity with FLAG_ACTIVITY_CLEAR_TOP set.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;


@RunWith(RobolectricTestRunner.class)
public class MorePredictionsTest extends WithStandInServer {

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void everyRouteAtTheStopShowsAndRefreshAndUpWork() {
		// The extras FavoritesFragment's More predictions gives: a stop that Bx1 and Bx2 serve.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreRoutePredictionActivity.class);
		intent.putExtra("LOADER_TYPE_ARGS_KEY", 0);
		intent.putExtra("ROUTE_ARGS_KEY", "Bx1");
		intent.putExtra("STOP_ID_ARGS_KEY", "10111");
		// The loader's update throttle counts from uptime 0, which Robolectric's clock starts near.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		MoreRoutePredictionActivity activity = Robolectric.buildActivity(MoreRoutePredictionActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listview);
		// The list stays hidden while loading, so the test waits on visibility rather than on the
		// row count.
		TestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE);

		Set<String> routes = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			routes.add(text(row, R.id.route));
			assertEquals("Grand Concourse & E 161 St", text(row, R.id.stop));
			// Same format as FavoritesTabTest.PREDICTION: comma-separated times, each ending in s
			// or m.
			assertTrue(text(row, R.id.prediction).matches("\\d+[sm](, \\d+[sm])*"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("Bx1", "Bx2")), routes);
		assertEquals("Less than 10 seconds ago", text(activity.getWindow().getDecorView(), R.id.time_updated_tv));

		activity.findViewById(R.id.refresh_bt).performClick();
		// Right after the click, the list is GONE and the progress view VISIBLE, before any reload
		// result arrives.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
		TestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE);
		// After the reload the list again has two rows, one for each route serving the stop.
		assertEquals(2, list.getAdapter().getCount());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(BusScheduleActivity.class.getName(), up.getComponent().getClassName());
		// The up intent must carry FLAG_ACTIVITY_CLEAR_TOP, checked as a bit in the flags mask.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
