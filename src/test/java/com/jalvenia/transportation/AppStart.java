/*
 * Opens the app under Robolectric as a manual preview rather than an assertion test. It starts
 * StandInServer and gives both location providers a fixed last-known fix. It then opens the main
 * activity, picks a tab named by the "tab" system property, and lets started services run for
 * eight seconds of real time. Finally it renders the window into a 480x800 PNG, prints the tab bar
 * and every visible text, and stops the server last.
 */
package com.jalvenia.transportation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The app's start, as its host would give it: starts the stand-in server, opens BusScheduleActivity
 * through the manifest's Application, gives a location fix near the stand-in stops, runs the
 * services the app starts, writes target/start.png and prints what the screen shows.
 * Run: mvn -q test -Dtest=AppStart [-Dtab=Routes|Nearby]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void open() throws Exception {
		StandInServer.start();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The same fix goes to both providers, and both are enabled, so whichever provider the app
		// asks returns a last-known location.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location fix = new Location(provider);
			fix.setLatitude(40.8300);
			fix.setLongitude(-73.9205);
			fix.setAccuracy(20);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, fix);
		}
		BusScheduleActivity activity = Robolectric.buildActivity(BusScheduleActivity.class).setup().get();
		ActionBar bar = activity.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			// Tab names are compared case-insensitively with the property, which defaults to
			// "Favorites". If no tab matches, none is selected here and the bar keeps its own
			// default.
			if (bar.getTabAt(i).getText().toString().equalsIgnoreCase(System.getProperty("tab", "Favorites"))) {
				bar.selectTab(bar.getTabAt(i));
			}
		}
		// This loop uses the wall clock, not Robolectric's clock: for 8 real seconds it calls
		// runStartedServices every 100 ms, so services started during earlier rounds also get run.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			TestSupport.runStartedServices();
			Thread.sleep(100);
		}

		View screen = activity.getWindow().getDecorView();
		// The decor view is measured and laid out explicitly at exactly 480x800 so that draw()
		// fills a bitmap of the same size.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which is the project root when run
		// through mvn.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		StringBuilder tabs = new StringBuilder("Tabs:");
		for (int i = 0; i < bar.getTabCount(); i++) {
			// The selected tab's name is printed in brackets and the others plain, all on one line
			// after "Tabs:".
			tabs.append(bar.getTabAt(i) == bar.getSelectedTab() ? " [" + bar.getTabAt(i).getText() + "]" : " " + bar.getTabAt(i).getText());
		}
		System.out.println(tabs);
		print(activity.findViewById(R.id.my_container));
		System.out.println("Screenshot: target/start.png");
		StandInServer.stop();
	}

	/** Prints the text of every shown TextView, in layout order. */
	private static void print(View view) {
		// A view that is not shown is skipped together with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// A TextView with text is printed and not descended into. An empty TextView is not a
		// ViewGroup, so it prints nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
