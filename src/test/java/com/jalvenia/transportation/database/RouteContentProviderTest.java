/*
 * Drives the app's route content provider by URI through the content resolver. The first test
 * starts from empty tables: a query that finds nothing queues a download service, which the test
 * checks and runs, after which the same URIs return the downloaded data and deletes remove it. The
 * second test writes through insert, update and bulkInsert, reads favourites joined with route
 * colour, and checks that operations a URI refuses throw. setUp clears recorded service starts so
 * each check on a queued download sees only what the test caused.
 */
package com.jalvenia.transportation.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.jalvenia.transportation.TestSupport;
import com.jalvenia.transportation.network.RouteDataIntentService;

import com.jalvenia.transportation.WithStandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;


/** The URIs BronxProvider (RouteContentProvider) serves, through the app's content resolver. */
@RunWith(RobolectricTestRunner.class)
public class RouteContentProviderTest extends WithStandInServer {

	/**
	 * Authority prefix; each call appends a path such as routes or stops/routes/Bx1.
	 */
	private static final String BASE = "content://com.jalvenia.transportation.bronx.provider/";
	private ContentResolver mResolver;
	private ShadowApplication mApp;

	@Before
	public void setUp() {
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
		mApp = shadowOf(RuntimeEnvironment.getApplication());
		// This also drops the updater the application queued at start, so peekNextStartedService
		// sees only downloads a query queued.
		mApp.clearStartedServices();
	}

	private Cursor query(String path) {
		return mResolver.query(Uri.parse(BASE + path), null, null, null, null);
	}

	/**
	 * Checks the next queued intent is a RouteDataIntentService with the given method and route
	 * extras, then runs it, so the downloaded rows exist when this returns.
	 */
	private void assertDownloadStarted(int method, String route) {
		Intent intent = mApp.peekNextStartedService();
		assertEquals(RouteDataIntentService.class.getName(), intent.getComponent().getClassName());
		assertEquals(method, intent.getIntExtra("method", -1));
		assertEquals(route, intent.getStringExtra("route"));
		TestSupport.runStartedServices();
	}

	/**
	 * Moves to the given row before reading; callers pass rows within the counts they asserted.
	 */
	private static String column(Cursor c, int row, String name) {
		c.moveToPosition(row);
		return c.getString(c.getColumnIndex(name));
	}

	@Test
	public void emptyTablesStartTheDownloadsWhoseDataEveryUriServes() {
		assertEquals(0, query("routes").getCount());
		// An empty routes query queued the route-list download, method 1 with an empty route;
		// after it runs, three routes are listed.
		assertDownloadStarted(1, "");
		assertEquals(3, query("routes").getCount());

		// An empty stop mapping starts nothing; an empty stop list downloads the route.
		assertEquals(0, query("dirmapping/Bx1_N").getCount());
		assertNull(mApp.peekNextStartedService());
		assertEquals(0, query("stops/routes/Bx1").getCount());
		// An empty stop list queued method 0 for Bx1, the download of that route's configuration.
		assertDownloadStarted(0, "Bx1");

		// After the download, Bx1 has 12 stops, 6 of them mapped to direction Bx1_N.
		assertEquals(12, query("stops/routes/Bx1").getCount());
		assertEquals("10121", column(query("stops/gc167n/routes/Bx1"), 0, "stop_id"));
		Cursor mapping = query("dirmapping/Bx1_N");
		assertEquals(6, mapping.getCount());
		assertEquals("gc149n", column(mapping, 0, "stop_tag"));
		// The direction title is part of the path, and stops come back in stop order, gcfords
		// first and gc149s last.
		Cursor stops = query("stops/directions/Southbound to E 149 St/routes/Bx1");
		assertEquals(6, stops.getCount());
		assertEquals("gcfords", column(stops, 0, "stop_tag"));
		assertEquals("gc149s", column(stops, 5, "stop_tag"));
		// The non-UI direction is stored but not listed.
		assertEquals(3, query("directions").getCount());
		Cursor dirs = query("directions/routes/Bx1");
		assertEquals(2, dirs.getCount());
		assertEquals("Northbound to Fordham Rd", column(dirs, 0, "direction_title"));
		// The route download also marks the stats row complete and stores the route colour.
		assertEquals("true", column(query("route_stats/Bx1"), 0, "has_all_directions"));
		assertEquals("c8102e", column(query("routes/Bx1"), 0, "color"));

		// Deleting the route's path removes path rows only.
		int points = query("path").getCount();
		assertTrue(points > 0);
		// delete returns the number of rows removed, so it must equal the count read before.
		assertEquals(points, mResolver.delete(Uri.parse(BASE + "path"), "route_tag=?", new String[] {"Bx1"}));
		assertEquals(0, query("path").getCount());
		assertEquals(3, query("routes").getCount());

		// Item deletes return their row counts: 12 stops, which also empties the mapping query,
		// then 3 directions including the non-UI one, then the route row, leaving two routes.
		assertEquals(12, mResolver.delete(Uri.parse(BASE + "stops/routes/Bx1"), null, null));
		assertEquals(0, query("dirmapping/Bx1_N").getCount());
		assertEquals(3, mResolver.delete(Uri.parse(BASE + "directions/routes/Bx1"), null, null));
		assertEquals(1, mResolver.delete(Uri.parse(BASE + "routes/Bx1"), null, null));
		assertEquals(2, query("routes").getCount());
	}

	@Test
	public void favouritesAndItemWritesGoToTheirTables() {
		ContentValues v = new ContentValues();
		v.put("tag", "Bx9");
		v.put("title", "Bx9 Test");
		// insert returns the item URI built from the tag, routes/Bx9.
		assertEquals(Uri.parse(BASE + "routes/Bx9"), mResolver.insert(Uri.parse(BASE + "routes"), v));
		v.clear();
		v.put("color", "aa0000");
		assertEquals(1, mResolver.update(Uri.parse(BASE + "routes/Bx9"), v, null, null));
		v.clear();
		v.put("stop_tag", "s1");
		v.put("stop_route_tag", "Bx9");
		v.put("stop_order", "1");
		v.put("direction_title", "");
		assertEquals(Uri.parse(BASE + "stops/s1/routes/Bx9"), mResolver.insert(Uri.parse(BASE + "stops/routes/Bx9"), v));
		// No stop_title was supplied, and the stored row reads Unknown Title.
		assertEquals("Unknown Title", column(query("stops/s1/routes/Bx9"), 0, "stop_title"));
		v.clear();
		v.put("direction_route_tag", "Bx9");
		v.put("direction_tag", "d1");
		v.put("direction_title", "Up");
		v.put("direction_ui_column", "true");
		assertEquals(Uri.parse(BASE + "directions/d1/routes/Bx9"), mResolver.insert(Uri.parse(BASE + "directions/routes/Bx9"), v));
		v.clear();
		v.put("direction_tag", "d1");
		v.put("stop_tag", "s1");
		// An insert into dirmapping with these values returns null rather than an item URI.
		assertNull(mResolver.insert(Uri.parse(BASE + "dirmapping"), v));

		// A favourite stop as the Routes tab writes it: its row, route colour and direction.
		v.clear();
		v.put("favorite", 1);
		v.put("direction_title", "Up");
		// The update sets favorite and the favourite direction on the matching stop row; the
		// favoritestop query then joins in the colour set above.
		mResolver.update(Uri.parse(BASE + "favoritestop"), v, "stop_tag=? AND stop_route_tag=?", new String[] {"s1", "Bx9"});
		Cursor fav = query("favoritestop");
		assertEquals(1, fav.getCount());
		assertEquals("aa0000", column(fav, 0, "color"));

		// Favourite routes: insert, reorder, read with colour, delete.
		v.clear();
		v.put("route_tag", "Bx9");
		v.put("direction_title", "Up");
		v.put("favorite_order", -1);
		// The order is inserted as -1, updated to 3, and read back as text through the withcolor
		// join.
		mResolver.bulkInsert(Uri.parse(BASE + "route_favorite"), new ContentValues[] {v});
		v.clear();
		v.put("favorite_order", 3);
		assertEquals(1, mResolver.update(Uri.parse(BASE + "route_favorite"), v, "route_tag=?", new String[] {"Bx9"}));
		Cursor routes = query("route_favorite/withcolor");
		assertEquals("3", column(routes, 0, "favorite_order"));
		assertEquals("aa0000", column(routes, 0, "color"));
		assertEquals(1, mResolver.delete(Uri.parse(BASE + "route_favorite"), "route_tag=?", new String[] {"Bx9"}));

		// A favourite stop row is deleted by the id its URI ends in.
		RouteDbManager db = new RouteDbManager(RuntimeEnvironment.getApplication());
		db.Open();
		v.clear();
		v.put("route_tag", "Bx9");
		v.put("stop_tag", "s1");
		v.put("direction_tag", "d1");
		long id = db.getDatabase().insert("favorite_stop_table", null, v);
		db.getDatabase().insert("favorite_stop_table", null, v);
		assertEquals(1, mResolver.delete(Uri.parse(BASE + "favoritestop/" + id), null, null));
		db.Close();

		// Writes a URI does not accept throw.
		v.clear();
		v.put("route_tag", "Bx9");
		v.put("stop_tag", "s1");
		// Each pair names an operation and a path the provider refuses; either exception type
		// passes, and reaching fail means the call returned normally.
		String[][] refused = {{"insert", "favoritestop"}, {"insert", "path"}, {"delete", "dirmapping/d1"}, {"query", "favoritestop/1"}};
		for (String[] r : refused) {
			try {
				Uri uri = Uri.parse(BASE + r[1]);
				if (r[0].equals("insert")) mResolver.insert(uri, v);
				else if (r[0].equals("delete")) mResolver.delete(uri, null, null);
				else mResolver.query(uri, null, null, null, null);
				fail(r[0] + " " + r[1]);
			} catch (IllegalArgumentException | IllegalStateException expected) {
			}
		}
	}
}
