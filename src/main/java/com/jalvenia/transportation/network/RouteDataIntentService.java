/*
 * Downloads transit data from the XML feed on a background worker and stores it for the rest of
 * the app. An incoming intent carries a method code and parameters, and onHandleIntent sends the
 * route configuration and route list codes to handlers. Each handler builds a query URL, fetches
 * it through WebServiceModule, parses it with the matching parser and writes the results through
 * RouteDbManager. It then notifies content observers of the changed URIs so that cursors over
 * those tables reload. Schedule and prediction codes are accepted but not handled here.
 */
package com.jalvenia.transportation.network;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.jalvenia.transportation.database.RouteDbManager;
import com.jalvenia.transportation.database.RouteProviderMetaData;
import com.jalvenia.transportation.model.Direction;
import com.jalvenia.transportation.model.GeoPath;
import com.jalvenia.transportation.model.Route;
import com.jalvenia.transportation.network.parse.RouteConfigParser;
import com.jalvenia.transportation.network.parse.RouteListParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Retrieves all required data for a specific route. This includes:
 * <p>
 * <ol>
 * <li>Getting stop locations, stop names, direction titles, route path,
 * direction to stops mapping</li>
 * </ol>
 * Note: All data should be properly stored in database at the end of
 * processing. The data will be stored in following tables: RouteTable,
 * DirectionTable, DirectionStopMappingTable, StopsTable.
 * <p>
 * Note: This service does not cover retrieving predictions for a specific
 * route.
 * 
 */
public class RouteDataIntentService extends IntentService {
	/**
	 * Bundle keys read by the handlers; METHOD_PARAMETER_KEY selects which handler runs and should
	 * hold one of the method codes below.
	 */
	public static final String AGENCY_PARAMETER_KEY = "agency";
	public static final String STOP_ID_PARAMETER_KEY = "stop_id";
	public static final String ROUTE_PARAMETER_KEY = "route";
	public static final String METHOD_PARAMETER_KEY = "method";

	/**
	 * Method codes; an intent without a method extra reads as 0 and so runs the route
	 * configuration handler.
	 */
	public static final int ROUTE_CONFIG_METHOD = 0;
	public static final int ROUTE_LIST_METHOD = 1;
	public static final int ROUTE_PREDICTION_METHOD = 2;
	public static final int ROUTE_SCHEDULE_METHOD = 3;

	private static final String LOG_TAG = RouteDataIntentService.class
			.getSimpleName();
	protected String NEXTBUS_URL_SERVER_PATH = "http://webservices.nextbus.com/service/publicXMLFeed";

	/**
	 * Values for the command query parameter of the feed; RoutePredictionLoader also reads
	 * ROUTE_PREDICTION from here.
	 */
	protected final class NextBusMethods {
		public static final String ROUTE_CONFIG = "routeConfig";
		public static final String ROUTE_LIST = "routeList";
		public static final String ROUTE_PREDICTION = "predictions";
		public static final String ROUTE_SCHEDULE = "schedule";
	}

	public RouteDataIntentService() {
		super("RouteDataIntentService");
	}

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public RouteDataIntentService(String name) {
		super(name);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so handlers may block on
	 * network and database work. Schedule and prediction codes fall through without work, as does
	 * any unknown code.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		int method = bundle.getInt(METHOD_PARAMETER_KEY);
		switch (method) {
		case ROUTE_CONFIG_METHOD:
			handleRouteConfig(bundle);
			break;
		case ROUTE_LIST_METHOD:
			handleRouteList(bundle);
			break;
		case ROUTE_SCHEDULE_METHOD:
			break;
		case ROUTE_PREDICTION_METHOD:
			break;
		}
	}

	private void handleRouteConfig(Bundle params) {
		// Create Url
		String agency = params.getString(AGENCY_PARAMETER_KEY);
		String route = params.getString(ROUTE_PARAMETER_KEY);
		// Only the route value is percent-encoded; the agency is appended as given.
		String cmdString = "?command=" + NextBusMethods.ROUTE_CONFIG + "&a="
				+ agency + "&r=" + Uri.encode(route) + "&verbose";
		WebServiceModule httpModule = new WebServiceModule(URI
				.create(NEXTBUS_URL_SERVER_PATH + cmdString));
		// Assume gzip by default
		InputStream responseStream = httpModule.execute(true);
		// The stream is usable only when the status is SUCCESS; on any other status execute
		// returns null, and nothing is parsed or closed.
		String status = httpModule.getStatus();
		if (status.equals(WebServiceModule.SUCCESS)) {
			// Parse xml in responseStream and fill route object
			RouteConfigParser parser = null;
			try {
				parser = new RouteConfigParser(responseStream);
				parser.parse();
				status = parser.getStatus();
				if (status.equals("success")) {
					Route routeObject = parser.getRoute();
					// Initialize database access class
					RouteDbManager dbManager = new RouteDbManager(this);
					dbManager.Open();
					// Route table
					dbManager.insertRoute(routeObject, true);
					// Stops table
					dbManager.bulkInsertStop(routeObject.getStops(),
							routeObject.getTag());
					// Store directions
					for (Direction direction : routeObject.getDirections()) {
						// Storing directions
						dbManager.insertDirection(direction,
								routeObject.getTag());
						// Creating direction to stop relation
						dbManager.bulkInsertDirectionStopMapping(direction);
						// Observers of the stops of one direction of this route are notified once
						// per direction, right after that direction's mapping rows are written.
						Uri changedContentUri = Uri
								.withAppendedPath(
										RouteProviderMetaData.StopTableMetaData.CONTENT_URI,
										"directions/" + direction.getTitle()
												+ "/routes/"
												+ routeObject.getTag());
						this.getContentResolver().notifyChange(changedContentUri, null);
					}
					// Store paths
					int pathSegmentId = 1;
					// Path segments are numbered from 1 in the parser's list order, so the second
					// GeoPath is stored with id 2; points are keyed by the requested route string
					// rather than the parsed tag.
					for (GeoPath path : routeObject.getPaths()) {
						dbManager.bulkInsertPoint(path.getGeoPath(), route,
								pathSegmentId);
						pathSegmentId++;
					}
					// One direction-table notification per route, sent after all directions and
					// paths are stored.
					Uri changedDirectionUri = Uri
							.withAppendedPath(
									RouteProviderMetaData.DirectionTableMetaData.CONTENT_URI,
									"routes/" +
									routeObject.getTag());
					this.getContentResolver().notifyChange(changedDirectionUri, null);
					// Close db
					dbManager.Close();
					// Store the download status for this route
					ContentValues values = new ContentValues();
					// Records that this route was downloaded, with the current day formatted as
					// two-digit month and day and four-digit year. The row is written last, after
					// the database is closed, so it appears only once every earlier write has
					// returned.
					SimpleDateFormat sFormatter = new SimpleDateFormat(
							"MM-dd-yyyy");
					String date = sFormatter.format(new Date());
					values.put("downloaded", "true");
					values.put("date_downloaded", date);
					values.put("route_tag", route);
					values.put("has_all_directions", "true");
					Uri uri = RouteProviderMetaData.RouteStatsMetaData.CONTENT_URI;
					getContentResolver().insert(uri, values);
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} finally {
				// Closed in the finally block so the network stream is released whether parsing
				// succeeds, reports failure or throws XmlPullParserException.
				try {
					responseStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches the agency's full route list and inserts each route with the insertRoute flag false,
	 * unlike the true used when storing a route configuration.
	 */
	private void handleRouteList(Bundle params) {
		// Create Url
		String agency = params.getString(AGENCY_PARAMETER_KEY);
		String cmdString = "?command=" + NextBusMethods.ROUTE_LIST + "&a="
				+ agency;
		WebServiceModule netModule = new WebServiceModule(URI
				.create(NEXTBUS_URL_SERVER_PATH + cmdString));
		InputStream is = netModule.execute(true);
		String netStatus = netModule.getStatus();
		// When the network fetch fails, the bundled route_list.xml asset is parsed instead, so the
		// route table can still be filled without network; if the asset cannot be opened the
		// handler returns before parsing.
		if (!WebServiceModule.SUCCESS.equals(netStatus)) {
			// Fall back to the bundled route list
			try {
				is = getAssets().open("route_list.xml", AssetManager.ACCESS_UNKNOWN);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		RouteListParser parser = null;
		try {
			parser = new RouteListParser(is);
			parser.parse();
			String parseStatus = parser.getStatus();
			if ("success".equals(parseStatus)) {
				// Success. Do work
				List<Route> routes = parser.getRoutes();
				RouteDbManager dbManager = new RouteDbManager(this);
				dbManager.Open();
				for (Route route : routes) {
					dbManager.insertRoute(route, false);
				}
				dbManager.Close();
				// Observers of the whole route table are notified once, after all routes are
				// inserted.
				getContentResolver().notifyChange(
						RouteProviderMetaData.RouteTableMetaData.CONTENT_URI, null);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closes whichever stream was parsed, network or asset.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Downloads a route schedule and saves the returned stream to a per-route file,
	 * <dir>/schedule/<route>.gzip, where dir is the app's external files directory, or its
	 * internal files directory when getExternalFilesDir returns null.
	 */
	private void handleSchedule(Bundle params) {
		// a = agency
		// r = route
		String agency = params.getString(AGENCY_PARAMETER_KEY);
		String route = params.getString(ROUTE_PARAMETER_KEY);
		String cmdString = "?command=" + NextBusMethods.ROUTE_SCHEDULE + "&a="
				+ agency + "&r=" + route;
		WebServiceModule webModule = new WebServiceModule(URI
				.create(NEXTBUS_URL_SERVER_PATH + cmdString));
		InputStream is = webModule.execute(true);
		if (WebServiceModule.SUCCESS.equals(webModule.getStatus())) {
			File fileDir = this.getExternalFilesDir(null);
			String filePath = "schedule/" + route + ".gzip";
			if (fileDir == null) {
				fileDir = this.getFilesDir();
			}
			saveSchedule(is, 
					fileDir.getAbsolutePath() + "/" + filePath);
		}
	}

	/**
	 * Creates any missing parent directories, then copies the stream in 1024-byte chunks. Only
	 * bytesRead bytes are written each pass, so a 2500-byte body goes out as 1024, 1024 and 452.
	 */
	private boolean saveSchedule(InputStream is, String path) {
		Log.d(LOG_TAG, "path: "+ path);
		int bytesRead = 0;
		byte[] buffer = new byte[1024];
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			BufferedOutputStream bufOS = new BufferedOutputStream(
					new FileOutputStream(file));
			while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
				bufOS.write(buffer, 0, bytesRead);
			}
			bufOS.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
}
