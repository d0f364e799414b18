/*
 * Builds the main screen through its full lifecycle and checks the action bar's three tabs, which
 * tab starts selected, and that the flipper view sits inside the container. settle after each test
 * waits for tasks the screen started.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.actionbarsherlock.app.ActionBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void settle() {
		TestSupport.settle();
	}

	@Test
	public void mainScreenShowsItsThreeTabsWithFavoritesFirst() {
		ActivityController<BusScheduleActivity> controller = Robolectric.buildActivity(BusScheduleActivity.class).setup();
		BusScheduleActivity activity = controller.get();

		assertNotNull(BusScheduleApplication.getInstance());
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Favorites", bar.getTabAt(0).getText());
		assertEquals("Routes", bar.getTabAt(1).getText());
		assertEquals("Nearby", bar.getTabAt(2).getText());
		// The selected tab is compared by identity with the tab object held in the activity's
		// shared model, not by its text.
		assertSame(activity.mSharedModel.mFavoriteTab, bar.getSelectedTab());
		View flipper = activity.findViewById(R.id.my_container).findViewById(R.id.main_flipper);
		assertNotNull(flipper);
	}
}
