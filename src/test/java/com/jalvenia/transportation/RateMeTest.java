/*
 * Checks the rate-me dialog that BusScheduleActivity shows on launch when the usage counters in
 * the "prefs" SharedPreferences reach 11 sessions on a 6th day. The dialog is shown once per
 * answer button, and each answer must be stored.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateMeTest {

	@After
	public void settle() {
		TestSupport.settle();
	}

	@Test
	public void onTheEleventhSessionAndSixthDayTheDialogShowsAndStoresTheAnswer() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
		String[] answers = {"yes", "remind", "never"};
		// Each pass clears the prefs, and ShadowAlertDialog is reset, so the latest dialog can
		// only be the one from this launch.
		for (int i = 0; i < buttons.length; i++) {
			long now = System.currentTimeMillis();
			// This launch, an hour after the last and a day after the last use, is the 11th session
			// on the 6th day.
			prefs.edit().clear()
					.putLong("PREFS_NUM_SESSIONS_KEY", 10)
					.putLong("PREFS_LATEST_SESSION_TIME_KEY", now - 60 * 60 * 1000L)
					.putInt("PREFS_NUM_DAYS_USED", 5)
					.putLong("PREFS_LAST_DATE_USED_KEY", now - 2 * 24 * 60 * 60 * 1000L)
					.commit();
			ShadowAlertDialog.reset();
			BusScheduleActivity activity = Robolectric.buildActivity(BusScheduleActivity.class).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Rate Bronx Bus Times", shadowOf(dialog).getTitle());

			// Positive stores "yes" and opens the store page, neutral stores "remind" with a
			// reminder time, and negative stores "never".
			dialog.getButton(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(answers[i], prefs.getString("PREFS_USER_RATE_ME_RESP_KEY", null));
			if (i == 0) {
				assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
			} else if (i == 1) {
				// now was read before the launch, so a reminder time taken during the click must
				// be at least now.
				assertTrue(prefs.getLong("PREFS_USER_REMIND_TIME_REC_KEY", 0) >= now);
			}
		}
	}
}
