/*
 * Tests RouteDbManager against a real SQLite file. Inserting a route, stop or direction whose key
 * already exists updates that row instead of adding one. Opening a version 1 database upgrades it
 * to version 3 and keeps its data. The upgrade test writes the old schema by hand before the
 * manager first opens the file, which is what makes the open run the upgrade.
 */
package com.jalvenia.transportation.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvenia.transportation.model.Direction;
import com.jalvenia.transportation.model.Route;
import com.jalvenia.transportation.model.Stop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RouteDbManagerTest {

	/**
	 * Returns a cursor already on its first row; callers read it directly and step on with
	 * moveToNext.
	 */
	private static Cursor rows(SQLiteDatabase db, String table, String order) {
		Cursor c = db.query(table, null, null, null, null, null, order);
		c.moveToFirst();
		return c;
	}

	private static String get(Cursor c, String column) {
		return c.getString(c.getColumnIndex(column));
	}

	@Test
	public void insertingTheSameKeyAgainUpdatesItsRow() {
		RouteDbManager manager = new RouteDbManager(RuntimeEnvironment.getApplication());
		manager.Open();
		SQLiteDatabase db = manager.getDatabase();

		Route route = new Route();
		route.setTag("Bx1");
		route.setTitle("Old");
		route.setColor("111111");
		manager.insertRoute(route, true);
		route.setTitle("New");
		route.setColor("222222");
		// Without the optional fields only tag and title are written.
		manager.insertRoute(route, false);
		// One row remains: the key matched, the title became New and the colour stayed 111111.
		Cursor c = rows(db, "route_table", null);
		assertEquals(1, c.getCount());
		assertEquals("New", get(c, "title"));
		assertEquals("111111", get(c, "color"));

		// A stop is keyed by route and stop tag.
		Stop stop = new Stop();
		stop.setTag("gc149n");
		stop.setTitle("Old");
		manager.insertStop(stop, "Bx1");
		manager.insertStop(stop, "Bx2");
		stop.setTitle("New");
		manager.insertStop(stop, "Bx1");
		// Ordered by route tag, Bx1 comes first with its updated title, while Bx2's row kept Old.
		c = rows(db, "stop_table", "stop_route_tag");
		assertEquals(2, c.getCount());
		assertEquals("New", get(c, "stop_title"));
		c.moveToNext();
		assertEquals("Old", get(c, "stop_title"));

		Direction direction = new Direction();
		direction.setTag("Bx1_N");
		direction.setTitle("Old");
		direction.setName("North");
		direction.setUseForUI("true");
		manager.insertDirection(direction, "Bx1");
		direction.setTitle("New");
		manager.insertDirection(direction, "Bx1");
		c = rows(db, "direction_table", null);
		// Same tag and route, so the second insert updated the one row to New.
		assertEquals(1, c.getCount());
		assertEquals("New", get(c, "direction_title"));
		manager.Close();
	}

	@Test
	public void upgradeFromVersion1AddsTheFavouriteDirectionAndMarksRoutesIncomplete() {
		Context app = RuntimeEnvironment.getApplication();
		// DATABASE_NAME is the file the manager opens, so it finds the old schema written here.
		File path = app.getDatabasePath(RouteDbManager.DATABASE_NAME);
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		// The version 1 stop table has no direction_title column and the stats table has no
		// has_all_directions; the upgrade adds both.
		old.execSQL("CREATE TABLE stop_table(_id integer primary key autoincrement, stop_route_tag text not null, stop_title text not null, stop_tag text not null, stop_latitude text not null, stop_longitude text not null, stop_id text not null, stop_order text not null, favorite integer)");
		old.execSQL("CREATE TABLE route_stats_table(_id integer primary key autoincrement, route_tag text not null, date_downloaded text not null, downloaded text not null)");
		ContentValues v = new ContentValues();
		v.put("stop_route_tag", "Bx1");
		v.put("stop_title", "Grand Concourse & E 149 St");
		v.put("stop_tag", "gc149n");
		v.put("stop_latitude", "40.8187");
		v.put("stop_longitude", "-73.9268");
		v.put("stop_id", "10101");
		v.put("stop_order", "1");
		v.put("favorite", 1);
		old.insert("stop_table", null, v);
		v.clear();
		v.put("route_tag", "Bx1");
		v.put("date_downloaded", "01-05-2026");
		v.put("downloaded", "true");
		old.insert("route_stats_table", null, v);
		// Version 1 makes the manager's open run each upgrade step up to version 3.
		old.setVersion(1);
		old.close();

		RouteDbManager manager = new RouteDbManager(app);
		manager.Open();
		SQLiteDatabase db = manager.getDatabase();
		assertEquals(3, db.getVersion());
		Cursor stops = rows(db, "stop_table", null);
		// The added direction_title is null on old rows, favorite keeps its value 1, and the old
		// stats row reads false.
		assertTrue(stops.isNull(stops.getColumnIndexOrThrow("direction_title")));
		assertEquals("1", get(stops, "favorite"));
		assertEquals("false", get(rows(db, "route_stats_table", null), "has_all_directions"));
		manager.Close();
	}
}
