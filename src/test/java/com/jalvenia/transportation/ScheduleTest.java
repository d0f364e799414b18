/*
 * Tests of ScheduleActivity, opened with a "route" extra, whose ViewPager shows the timetable
 * three stops at a time in ScheduleFragment pages. The UI tests poll for resumed pages and then
 * read header and row text from them. They check the page count, stop headers, trip rows, that
 * scrolling one page scrolls the other, switching timetables from the action bar, recreation and
 * the error shown for an unknown route. A final test drives SchedulePagerAdapter directly with
 * made-up headers to check how stops are split into pages.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenia.transportation.model.RouteSchedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends WithStandInServer {

	private static ScheduleActivity open(String route) {
		return controller(route).get();
	}

	/**
	 * setup() takes the activity through create, start and resume before it is returned.
	 */
	private static ActivityController<ScheduleActivity> controller(String route) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class);
		intent.putExtra("route", route);
		return Robolectric.buildActivity(ScheduleActivity.class, intent).setup();
	}

	/** The view of the schedule page at that position, or null while it is not there. */
	private static View page(ScheduleActivity activity, int position) {
		// getFragments can return null before any fragment is added, which the loop treats as
		// empty. Only a resumed ScheduleFragment whose "page" argument equals the position counts,
		// so callers poll until this stops returning null.
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		for (Fragment f : fragments != null ? fragments : new ArrayList<Fragment>()) {
			if (f instanceof ScheduleFragment && f.isResumed() && f.getArguments().getInt("page") == position) {
				return f.getView();
			}
		}
		return null;
	}

	/**
	 * The first, second and third column texts in order; the header and every trip row share this
	 * layout.
	 */
	private static String[] columns(View row) {
		return new String[] { ((TextView) row.findViewById(R.id.first_column)).getText().toString(),
				((TextView) row.findViewById(R.id.second_column)).getText().toString(),
				((TextView) row.findViewById(R.id.third_column)).getText().toString() };
	}

	@Test
	public void timetableShowsThreeStopsAPageWithTimesAndThePagesScrollTogether() {
		final ScheduleActivity activity = open("Bx1");
		TestSupport.idleUntil(() -> page(activity, 1) != null);
		// one schedule per service class and direction, the first shown: weekdays, North
		assertEquals(6, activity.getSupportActionBar().getNavigationItemCount());
		// Six stops at three a page make two pages.
		ViewPager pager = (ViewPager) activity.findViewById(R.id.schedule_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertArrayEquals(new String[] { "Grand Concourse & E 149 St", "Grand Concourse & E 161 St", "Grand Concourse & E 167 St" },
				columns(page(activity, 0).findViewById(R.id.header)));
		assertArrayEquals(new String[] { "Grand Concourse & E 170 St", "Grand Concourse & E Tremont Av", "Grand Concourse & Fordham Rd" },
				columns(page(activity, 1).findViewById(R.id.header)));
		ListView list = (ListView) page(activity, 0).findViewById(R.id.schedule_grid);
		ListAdapter rows = list.getAdapter();
		// The weekday northbound timetable has 117 trips, the first leaving its three stops at
		// 12:00, 12:03 and 12:06 AM.
		assertEquals(117, rows.getCount());
		assertArrayEquals(new String[] { "12:00 AM", "12:03 AM", "12:06 AM" }, columns(rows.getView(0, null, list)));
		boolean skipped = false;
		for (int i = 0; i < rows.getCount(); i++) {
			String[] trip = columns(rows.getView(i, null, list));
			assertTrue(trip[0].matches("\\d{1,2}:\\d{2} [AP]M"));
			// At least one trip has "--" in the E 161 St column.
			skipped |= trip[1].equals("--");
		}
		assertTrue("a trip that skips E 161 St shows --", skipped);

		// Selecting row 40 on page 0 must scroll page 1's list to row 40 as well.
		list.setSelection(40);
		TestSupport.idleUntil(() -> ((ListView) page(activity, 1).findViewById(R.id.schedule_grid)).getFirstVisiblePosition() == 40);

		// choosing Saturday, South shows that timetable from its first stop
		activity.getSupportActionBar().setSelectedNavigationItem(3);
		TestSupport.idleUntil(() -> page(activity, 0) != null
				&& columns(page(activity, 0).findViewById(R.id.header))[0].equals("Grand Concourse & Fordham Rd"));
	}

	@Test
	public void theTimetableShowsAgainWhenTheScreenIsRecreated() {
		ActivityController<ScheduleActivity> controller = controller("Bx1");
		TestSupport.idleUntil(() -> page(controller.get(), 0) != null);
		// the pages come back before the schedules do
		controller.recreate();
		// The wait also needs the list adapter, since the recreated pages exist before their rows
		// do.
		TestSupport.idleUntil(() -> page(controller.get(), 0) != null
				&& ((ListView) page(controller.get(), 0).findViewById(R.id.schedule_grid)).getAdapter() != null);
		assertEquals("Grand Concourse & E 149 St", columns(page(controller.get(), 0).findViewById(R.id.header))[0]);
	}

	@Test
	public void unknownRouteShowsTheErrorText() {
		// Bx99 has no schedule, so the error text replaces the pager.
		final ScheduleActivity activity = open("Bx99");
		final TextView error = (TextView) activity.findViewById(R.id.schedule_error_tv);
		TestSupport.idleUntil(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.cant_load_schedule), error.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.schedule_pager).getVisibility());
	}

	@Test
	public void stopsArePagedThreeAtATimeInHeaderOrder() {
		// Each row gives a stop count, the expected page count and the size of the last page. For
		// 7 stops that is three pages, the last holding only s6; for 5 stops it is two pages, the
		// last holding s3 and s4.
		int[][] stopsPagesLastPage = { { 3, 1, 3 }, { 5, 2, 2 }, { 6, 2, 3 }, { 7, 3, 1 } };
		for (int[] c : stopsPagesLastPage) {
			RouteSchedule schedule = new RouteSchedule();
			schedule.mHeaders = new LinkedHashMap<String, RouteSchedule.Header>();
			for (int i = 0; i < c[0]; i++) {
				schedule.mHeaders.put("s" + i, new RouteSchedule.Header());
			}
			// A LinkedHashMap keeps the headers in insertion order, s0 first, so the pages follow
			// header order. No fragment manager is passed, and getCount and getItem still work
			// here.
			SchedulePagerAdapter adapter = new SchedulePagerAdapter(null, "wkd", "North", schedule);
			assertEquals(c[1], adapter.getCount());
			String[] last = adapter.getItem(c[1] - 1).getArguments().getStringArray("stop_ids");
			assertEquals(c[2], last.length);
			assertEquals("s" + (c[0] - 1), last[c[2] - 1]);
			// The last page starts at stop 3 * (pages - 1), for example s6 when there are 3 pages.
			assertEquals("s" + (3 * (c[1] - 1)), last[0]);
		}
	}
}
