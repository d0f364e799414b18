package com.jalvenia.transportation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;

import com.jalvenia.transportation.BusScheduleApplication;
import com.jalvenia.transportation.model.SinglePrediction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the app rests on: which fix is better, the prediction text, the rate-me counting. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Milliseconds, the unit of Location times and of the prefs' time values.
	 */
	private static final long MINUTE = 60 * 1000;
	private static final long DAY = 24 * 60 * MINUTE;

	private static Location fix(String provider, long time, float accuracy) {
		Location loc = new Location(provider);
		loc.setTime(time);
		loc.setAccuracy(accuracy);
		return loc;
	}

	@Test
	public void betterLocationWeighsAgeThenAccuracyThenProvider() {
		// t is large enough that t - 3 * MINUTE stays positive.
		long t = 1000 * MINUTE;
		Location current = fix("gps", t, 50);
		assertTrue(LocationHelper.isBetterLocation(current, null));
		assertFalse(LocationHelper.isBetterLocation(null, current));
		// More than two minutes apart: age alone decides.
		assertTrue(LocationHelper.isBetterLocation(fix("network", t + 3 * MINUTE, 900), current));
		// A fix three minutes older loses even at 5 m against 50 m.
		assertFalse(LocationHelper.isBetterLocation(fix("gps", t - 3 * MINUTE, 5), current));
		// Within two minutes: accuracy, then newness, then the provider.
		assertTrue(LocationHelper.isBetterLocation(fix("network", t - MINUTE, 10), current));
		// Same accuracy and one minute newer: newness decides.
		assertTrue(LocationHelper.isBetterLocation(fix("network", t + MINUTE, 50), current));
		// Same accuracy and one minute older: loses.
		assertFalse(LocationHelper.isBetterLocation(fix("gps", t - MINUTE, 50), current));
		// 100 m worse but newer and from the same provider: still better.
		assertTrue(LocationHelper.isBetterLocation(fix("gps", t + MINUTE, 150), current));
		// Same as above but from another provider: not better.
		assertFalse(LocationHelper.isBetterLocation(fix("network", t + MINUTE, 150), current));
		// 250 m worse is too much even for a newer fix from the same provider. The cut-off lies
		// between 100 and 250 m.
		assertFalse(LocationHelper.isBetterLocation(fix("gps", t + MINUTE, 300), current));
	}

	private static SinglePrediction prediction(String seconds, String minutes) {
		SinglePrediction p = new SinglePrediction();
		p.setSeconds(seconds);
		p.setMinutes(minutes);
		return p;
	}

	@Test
	public void predictionTextListsSecondsUnderAMinuteThenMinutesSoonestFirst() {
		// The input is in no order; the text comes out soonest first.
		List<SinglePrediction> predictions = Arrays.asList(prediction("600", "10"), prediction("59", "0"),
				prediction("120", "2"), prediction("60", "1"));
		// 59 seconds is shown in seconds, while 60 seconds already shows as 1m.
		assertEquals("59s, 1m, 2m, 10m", PredictionHelper.createPredictionStringFrom(predictions));
		// The caller's list keeps its order: the first entry is still the 600-second one.
		assertEquals("600", predictions.get(0).getSeconds());
		assertEquals("No predictions at this time.", PredictionHelper.createPredictionStringFrom(new ArrayList<SinglePrediction>()));
		// Null gives the same text as an empty list.
		assertEquals("No predictions at this time.", PredictionHelper.createPredictionStringFrom(null));
	}

	@Test
	public void rateMeCountsSessionsAndDaysRemindsAfterADayAndStopsOnNeverOrYes() {
		BusScheduleApplication app = (BusScheduleApplication) RuntimeEnvironment.getApplication();
		// The file name must match the one the app writes its counters to.
		SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		// The host's framework clock (DateUtils) starts in 1970; set it to the clock the app reads, as on a device.
		SystemClock.setCurrentTimeMillis(now);

		// The first check counts nothing.
		app.checkRateAppPopup();
		// The first check only records the session; both counters stay 0.
		assertEquals(0, prefs.getLong("PREFS_NUM_SESSIONS_KEY", 0));
		assertEquals(0, prefs.getInt("PREFS_NUM_DAYS_USED", 0));
		assertFalse(app.isRateMePopup());

		// A session over half an hour later on a later day: the eleventh session on the sixth day.
		usedBefore(prefs, now);
		app.checkRateAppPopup();
		// 10 + 1 sessions and 5 + 1 days from usedBefore. At these counts the popup is shown.
		assertEquals(11, prefs.getLong("PREFS_NUM_SESSIONS_KEY", 0));
		assertEquals(6, prefs.getInt("PREFS_NUM_DAYS_USED", 0));
		assertTrue(app.isRateMePopup());

		// Back within half an hour on the same day: nothing more is counted.
		app.disableRateMePopup();
		app.checkRateAppPopup();
		assertEquals(11, prefs.getLong("PREFS_NUM_SESSIONS_KEY", 0));
		assertEquals(6, prefs.getInt("PREFS_NUM_DAYS_USED", 0));
		assertFalse(app.isRateMePopup());

		// "Later" asks again only once a day has passed.
		prefs.edit().putString("PREFS_USER_RATE_ME_RESP_KEY", BusScheduleApplication.USER_RESP_REMIND)
				.putLong("PREFS_USER_REMIND_TIME_REC_KEY", now - DAY + MINUTE).commit();
		app.checkRateAppPopup();
		assertFalse(app.isRateMePopup());
		// A day and a minute ago, so the reminder is due.
		prefs.edit().putLong("PREFS_USER_REMIND_TIME_REC_KEY", now - DAY - MINUTE).commit();
		app.checkRateAppPopup();
		assertTrue(app.isRateMePopup());

		// "Never" and "Yes" stop the counting.
		for (String answer : new String[] {BusScheduleApplication.USER_RESP_NEVER, BusScheduleApplication.USER_RESP_YES}) {
			app.disableRateMePopup();
			usedBefore(prefs, now);
			// Written after usedBefore, which leaves the answer key as it was.
			prefs.edit().putString("PREFS_USER_RATE_ME_RESP_KEY", answer).commit();
			app.checkRateAppPopup();
			assertFalse(app.isRateMePopup());
			// Still 10: with this answer, the check counts no session.
			assertEquals(10, prefs.getLong("PREFS_NUM_SESSIONS_KEY", 0));
		}
	}

	/** Ten sessions on five days, the last 31 minutes ago and two days ago. */
	private static void usedBefore(SharedPreferences prefs, long now) {
		// 31 minutes is just over the half hour, and two days ago is always an earlier calendar
		// day.
		prefs.edit().putLong("PREFS_NUM_SESSIONS_KEY", 10).putLong("PREFS_LATEST_SESSION_TIME_KEY", now - 31 * MINUTE)
				.putInt("PREFS_NUM_DAYS_USED", 5).putLong("PREFS_LAST_DATE_USED_KEY", now - 2 * DAY).commit();
	}
}
