/*
 * Exercises three background pieces the application sets up at start: the direction-update service
 * it launches, the install-referrer broadcast receiver, and the passive location request with its
 * receiver. The first test writes a version 2 database by hand before any provider opens it, so
 * the first query runs the upgrade. It then runs the queued services through TestSupport and reads
 * their effect back through the content provider. Robolectric only records service starts and
 * queues main-looper work, so each test drives these steps itself by running services or idling
 * the main looper. Extending WithStandInServer gives a running server for the class and settles
 * background work after each test.
 */
package com.jalvenia.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.jalvenia.transportation.database.RouteProviderMetaData.DirectionTableMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.RouteStatsMetaData;
import com.jalvenia.transportation.network.DirectionUpdateIntentService;
import com.jalvenia.transportation.util.LocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends WithStandInServer {

	/** The direction updater: a database upgraded from version 2 marks its routes incomplete; the updater the application launched completes them. */
	@Test
	public void directionUpdaterFetchesNonUiDirectionsOfRoutesAnUpgradeMarked() {
		Application app = RuntimeEnvironment.getApplication();
		// peekNextStartedService leaves the intent queued, so runStartedServices below still runs
		// this updater.
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals(DirectionUpdateIntentService.class.getName(), started.getComponent().getClassName());
		assertEquals(3, started.getIntExtra("method", -1));

		// The schema is written before the provider first opens the file, with the columns of the
		// older version; route_stats_table has no has_all_directions column yet.
		File path = app.getDatabasePath("bus_route_db");
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE route_stats_table(_id integer primary key autoincrement, route_tag text not null, date_downloaded text not null, downloaded text not null)");
		db.execSQL("CREATE TABLE direction_table(_id integer primary key autoincrement, direction_route_tag text not null, direction_tag text not null, direction_title text not null, direction_name text not null, direction_ui_column text not null)");
		ContentValues stats = new ContentValues();
		stats.put("route_tag", "Bx2");
		stats.put("date_downloaded", "01-05-2026");
		stats.put("downloaded", "true");
		db.insert("route_stats_table", null, stats);
		// Version 2 is what makes the provider's first open run the upgrade, and close releases
		// the file so the provider can open it.
		db.setVersion(2);
		db.close();

		Uri statsUri = Uri.withAppendedPath(RouteStatsMetaData.CONTENT_URI, "Bx2");
		// This first read opens the database, and the upgrade has marked Bx2 as lacking
		// directions.
		assertEquals("false", stat(statsUri));
		// runStartedServices keeps taking queued intents, including any queued by the services it
		// runs, so the count covers the one peeked above and any queued since.
		assertEquals(2, TestSupport.runStartedServices());

		Cursor c = app.getContentResolver().query(DirectionTableMetaData.CONTENT_URI, null, null, null, null);
		// Only the direction that is not shown in the UI comes back, stored with
		// direction_ui_column false, and the stats row now reads true.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Bx2_EX", c.getString(c.getColumnIndex("direction_tag")));
		assertEquals("false", c.getString(c.getColumnIndex("direction_ui_column")));
		assertEquals("true", stat(statsUri));
	}

	/**
	 * Reads has_all_directions from the first row of a route_stats item URI; moveToFirst is not
	 * checked, so the row must exist.
	 */
	private static String stat(Uri uri) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		c.moveToFirst();
		return c.getString(c.getColumnIndex("has_all_directions"));
	}

	/** The install referrer broadcast is logged. */
	@Test
	public void referrerInterceptorLogsTheInstallReferrer() {
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=flyer");
		RuntimeEnvironment.getApplication().sendBroadcast(referrer);
		// The broadcast is delivered through the main looper, so idling it runs the receiver
		// before the log is searched.
		shadowOf(Looper.getMainLooper()).idle();
		boolean logged = false;
		// Any log item under the tag may match; the expected text shows the referrer extra printed
		// as a map.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReferrerInterceptor")) {
			logged |= item.msg.equals("Referrers: {referrer=utm_source=flyer}");
		}
		assertTrue(logged);
	}

	/** The application asks for passive fixes, and the receiver keeps only a better one. */
	@Test
	public void passiveFixesFromTheStartRequestKeepTheBetterOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// Application start has registered exactly one passive-provider request, backed by a
		// PendingIntent whose saved intent carries the receiver's action.
		List<PendingIntent> requests = shadowOf(lm).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER);
		assertEquals(1, requests.size());
		assertEquals(LocationHelper.PassiveLocationReceiver.RECV_LOCATION_UPDATES, shadowOf(requests.get(0)).getSavedIntent().getAction());

		// Clearing the static singleton gives a new helper with no best location; the finally
		// block clears it again so later tests do not see this test's location.
		Field helper = LocationHelper.class.getDeclaredField("sLocationHelper");
		helper.setAccessible(true);
		helper.set(null, null);
		try {
			// A provider-disabled broadcast carries no fix: nothing is kept.
			requests.get(0).send(app, 0, new Intent().putExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(LocationHelper.getLocationHelper().getCurrentBestKnownLocation(app));
			long now = System.currentTimeMillis();
			shadowOf(lm).simulateLocation(fix(40.8300, now, 20));
			shadowOf(Looper.getMainLooper()).idle();
			// The second location is a minute newer, but its accuracy is 500 metres against 20, so
			// the helper keeps the first and latitude stays 40.8300.
			shadowOf(lm).simulateLocation(fix(40.8400, now + 60000, 500));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(40.8300, LocationHelper.getLocationHelper().getCurrentBestKnownLocation(app).getLatitude(), 1e-9);
		} finally {
			helper.set(null, null);
		}
	}

	/**
	 * Builds a passive-provider location; only latitude, time and accuracy vary between calls.
	 */
	private static Location fix(double lat, long time, float accuracy) {
		Location loc = new Location(LocationManager.PASSIVE_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(-73.9205);
		loc.setTime(time);
		loc.setAccuracy(accuracy);
		return loc;
	}
}
