/*
 * Walks the settings flow from the main screen: open settings from the menu, change theme and text
 * size, then check that the application's current theme, the screens built next and both ways back
 * agree. Robolectric records started activities instead of launching them, so each next screen is
 * built by hand from the recorded intent. settle runs after each test so tasks these screens
 * started do not run on into the next test.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void settle() {
		TestSupport.settle();
	}

	/** The screen the activity started, which must be the main screen, and the activity finishing. */
	private static Intent mainScreenStartedBy(Activity activity) {
		// getNextStartedActivity takes the recorded intent off the queue, so each call sees the
		// next start.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(BusScheduleActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		return next;
	}

	@SuppressWarnings("deprecation")
	@Test
	public void darkLargeChosenInSettingsThemesEveryNewScreenAndUpAndBackReturnToTheMainScreen() {
		BusScheduleActivity main = Robolectric.buildActivity(BusScheduleActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.settings_menu);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ListPreference theme = (ListPreference) settings.findPreference("theme_key");
		ListPreference text = (ListPreference) settings.findPreference("text_pref_appearance");
		assertEquals("Current Theme: Light", theme.getSummary());
		assertEquals("Current Text Appearence: Medium", text.getSummary());

		theme.setValue("theme_holo_dark");
		text.setValue("text_apearance_large_value");
		// Setting the values fires the change listeners; idling delivers any posted work before
		// the summaries are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Current Theme: Dark", theme.getSummary());
		assertEquals("Current Text Appearence: Large", text.getSummary());
		// Dark and Large together map to one combined style, held by the application rather than
		// by the settings screen.
		assertEquals(R.style.Theme_Rangi_Dark_Large, BusScheduleApplication.getInstance().getCurrentTheme());

		shadowOf(settings).clickMenuItem(android.R.id.home);
		// Home starts the main screen and finishes settings; the main screen built from that
		// intent applies the stored theme.
		main = Robolectric.buildActivity(BusScheduleActivity.class, mainScreenStartedBy(settings)).setup().get();
		assertEquals(R.style.Theme_Rangi_Dark_Large, (int) shadowOf(main).callGetThemeResId());

		// A settings screen built with no intent also applies the stored theme, so the choice
		// holds beyond the screen where it was made.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(R.style.Theme_Rangi_Dark_Large, (int) shadowOf(settings).callGetThemeResId());
		// Back does what Home does: it starts the main screen and finishes, checked by the same
		// helper.
		settings.onBackPressed();
		mainScreenStartedBy(settings);
	}
}
