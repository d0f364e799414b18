/*
 * Checks the ad and analytics behaviour of the app's activities under Robolectric by reading what
 * ends up in the shadow log under fixed tags. The first test opens the main screen twice on the
 * same seeded draw, once with no stored purchase and once with one, and compares the ad view and
 * the InterstitialAd log each time. The second test opens both activities, then pauses and stops
 * them, and checks that each screen's session start comes before its stop in the FlurryAgent and
 * EasyTracker logs. Results depend on when ShadowLog is cleared.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvenia.transportation.favorites.FavoritesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;


@RunWith(RobolectricTestRunner.class)
public class AdsTest extends WithStandInServer {

	/** What the stand-ins were asked to do, as they log it. */
	private static List<String> logged(String tag) {
		// Only the message text is kept; tag, level and throwable are dropped, so callers match
		// entries by substring.
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Opens the main screen on a resume whose draw (one in three) calls for an interstitial. */
	private static ActivityController<BusScheduleActivity> openOnAnAdDraw() {
		// Searches upward from 0 for the first seed whose first nextInt(3) is 1. java.util.Random
		// is deterministic, so giving RANDOM this seed replays that value as the generator's first
		// nextInt(3).
		long seed = 0;
		while (new Random(seed).nextInt(3) != 1) {
			seed++;
		}
		BusScheduleApplication.RANDOM.setSeed(seed);
		// Clearing here limits logged() to messages from this opening, which is why the second
		// opening can expect zero interstitial entries.
		ShadowLog.clear();
		ActivityController<BusScheduleActivity> controller = Robolectric.buildActivity(BusScheduleActivity.class).setup();
		// Advances the main looper's clock by 8 seconds so work posted with a delay during setup
		// has run before the log is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		return controller;
	}

	@Test
	public void interstitialIsScheduledForFreeUsersAndAdViewsGoForPremiumOnes() {
		ActivityController<BusScheduleActivity> free = openOnAnAdDraw();
		assertNotNull(free.get().findViewById(R.id.adView));
		String unit = free.get().getString(R.string.favorites_interstitial_ad_unit_id);
		// Exactly one InterstitialAd entry is expected, and it must name the unit id taken from
		// resources.
		assertEquals(1, logged("InterstitialAd").size());
		assertTrue(logged("InterstitialAd").get(0).contains(unit));
		// The free screen is paused and stopped before the preference changes, so it is no longer
		// resumed when the premium screen opens.
		free.pause().stop();

		// Any non-null PREFS_REMOVE_AD_PURCHASE in the "prefs" file marks the user as premium.
		// commit() writes synchronously, so the next activity already reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
				.putString("PREFS_REMOVE_AD_PURCHASE", "order-1").commit();
		ActivityController<BusScheduleActivity> premium = openOnAnAdDraw();
		// Even on a seed that draws an interstitial, a premium user gets no ad view and no
		// interstitial request.
		assertNull(premium.get().findViewById(R.id.adView));
		assertEquals(0, logged("InterstitialAd").size());
	}

	@Test
	public void analyticsSessionsStartAndStopWithEachActivity() {
		ActivityController<BusScheduleActivity> main = Robolectric.buildActivity(BusScheduleActivity.class).setup();
		ActivityController<FavoritesActivity> edit = Robolectric.buildActivity(FavoritesActivity.class).setup();
		// Both activities are fully set up before either is stopped, so every start message is
		// logged before any stop message.
		main.pause().stop();
		edit.pause().stop();
		List<String> flurry = logged("FlurryAgent");
		List<String> tracker = logged("EasyTracker");
		for (String screen : new String[] { "BusScheduleActivity", "FavoritesActivity" }) {
			// The trailing space and comma keep one screen name from matching inside a longer one.
			// A missing start gives -1 and fails start >= 0. A missing stop makes the bound -1,
			// which no start can be below.
			int start = indexOf(flurry, "session for " + screen + " ");
			assertTrue(screen, start >= 0 && start < indexOf(flurry, "end session of " + screen + ","));
			start = indexOf(tracker, ": start " + screen);
			assertTrue(screen, start >= 0 && start < indexOf(tracker, ": stop " + screen));
		}
	}

	/**
	 * Returns the index of the first message containing part, or -1 if none does.
	 */
	private static int indexOf(List<String> messages, String part) {
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).contains(part)) {
				return i;
			}
		}
		return -1;
	}
}
