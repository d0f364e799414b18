/*
 * Serves the app's transit data (routes, stops, directions, the direction-to-stop mapping,
 * favorite stops and routes, route statistics and route paths) through content URIs backed by the
 * SQLite database held by RouteDbManager. onCreate registers the path patterns in a static
 * UriMatcher and opens the database. Insert, query, update, delete and getType each match the
 * incoming uri to an integer code and switch on it to pick a table, a selection or a hand-built
 * SQL statement. When a query returns no rows for certain uris, it starts RouteDataIntentService
 * to fetch data for the agency named in resources. The other methods rely on onCreate having run
 * first, since it sets both the matcher and the database handle.
 */
package com.jalvenia.transportation.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.jalvenia.transportation.R;
import com.jalvenia.transportation.network.RouteDataIntentService;

public class RouteContentProvider extends ContentProvider 
{
	private static final String LOG_TAG = RouteContentProvider.class.getSimpleName();
	
	/**
	 * Match codes returned by sUriMatcher and dispatched on by every switch below; they only need
	 * to differ from each other and from UriMatcher.NO_MATCH, which is -1.
	 */
	private static final int ROUTE_COLLECTION_URI_MATCHER = 1;
	private static final int ROUTE_URI_MATCHER            = 2;
	
	private static final int STOP_COLLECTION_URI_MATCHER  = 3;
	private static final int STOP_URI_MATCHER             = 4;
	
	private static final int DIRECTION_COLLECTION_URI_MATCHER  = 5;
	private static final int DIRECTION_URI_MATCHER             = 6;
	
	private static final int DIRECTION_STOP_COLLECTION_URI_MATCHER = 7;
	private static final int DIRECTION_STOP_URI_MATCHER            = 8;
	private static final int STOP_COLLECTION_IN_DIRECTION          = 9;
	
	private static final int FAVORITE_STOP_URI_MATCHER = 10;
	private static final int FAVORITE_STOP_COLLECTION_URI_MATCHER = 11;
	
	private static final int ROUTE_STAT_URI_MATCHER = 12;
	private static final int ROUTE_STAT_COLLECTION_URI_MATCHER = 13;
	
	private static final int ROUTE_PATH_COLLECTION_URI_MATCHER = 14;
	
	private static final int ROUTE_FAVORITE_COLLECTION_URI_MATCHER = 15;
	private static final int ROUTE_FAVORITE_COLLECTION_WITH_COLOR_URI_MATCHER = 16;
	
	private static final int ROUTE_GEO_PATH_URI_MATCHER = 17;
	private static final int DIRECTION_FULL_URI_MATCHER = 18;
			
	/**
	 * Static, so one matcher serves the class; it is rebuilt on each onCreate call and stays null
	 * until then.
	 */
	private static UriMatcher sUriMatcher;
	/**
	 * Opened in onCreate and replaced by reinitDbManager; every operation fetches the
	 * SQLiteDatabase from it on each call, so a replacement applies from the next call on.
	 */
	private RouteDbManager mDbHandle;
	
	@Override
	public boolean onCreate()
	{
		Log.d(LOG_TAG,"Authority: " + getContext().getString(R.string.authority));
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		sUriMatcher.addURI(getContext().getString(R.string.authority), "stops/directions/*/routes/*",STOP_COLLECTION_IN_DIRECTION);
				
		sUriMatcher.addURI(getContext().getString(R.string.authority),"routes", ROUTE_COLLECTION_URI_MATCHER);
		sUriMatcher.addURI(getContext().getString(R.string.authority),"routes/*", ROUTE_URI_MATCHER);
		sUriMatcher.addURI(getContext().getString(R.string.authority),"stops/routes/*", STOP_COLLECTION_URI_MATCHER);
		sUriMatcher.addURI(getContext().getString(R.string.authority),"stops/*/routes/*", STOP_URI_MATCHER);

		sUriMatcher.addURI(getContext().getString(R.string.authority),"directions", DIRECTION_FULL_URI_MATCHER);
		sUriMatcher.addURI(getContext().getString(R.string.authority),"directions/routes/*", DIRECTION_COLLECTION_URI_MATCHER);
		sUriMatcher.addURI(getContext().getString(R.string.authority),"directions/*/routes/*", DIRECTION_URI_MATCHER);
		
		sUriMatcher.addURI(getContext().getString(R.string.authority),"dirmapping", DIRECTION_STOP_COLLECTION_URI_MATCHER);
		sUriMatcher.addURI(getContext().getString(R.string.authority),"dirmapping/*", DIRECTION_STOP_URI_MATCHER);
		
		//For favorite stops
		
		sUriMatcher.addURI(getContext().getString(R.string.authority),"favoritestop/#", FAVORITE_STOP_URI_MATCHER);
		// The # pattern above accepts only a numeric segment, the row id that delete removes.
		sUriMatcher.addURI(getContext().getString(R.string.authority),"favoritestop", FAVORITE_STOP_COLLECTION_URI_MATCHER);
		
		//For route stats
		
		sUriMatcher.addURI(getContext().getString(R.string.authority), "route_stats", ROUTE_STAT_COLLECTION_URI_MATCHER);
		sUriMatcher.addURI(getContext().getString(R.string.authority), "route_stats/*", ROUTE_STAT_URI_MATCHER);
		
		//For route path
		
		sUriMatcher.addURI(getContext().getString(R.string.authority), "path", ROUTE_PATH_COLLECTION_URI_MATCHER);
		
		//For route favorites
		
		sUriMatcher.addURI(getContext().getString(R.string.authority), 
						   "route_favorite/withcolor",
						   ROUTE_FAVORITE_COLLECTION_WITH_COLOR_URI_MATCHER);
		
		sUriMatcher.addURI(getContext().getString(R.string.authority), 
						   "route_favorite",
				           ROUTE_FAVORITE_COLLECTION_URI_MATCHER);
				
		// Open runs once here; later calls use getDatabase without reopening.
		mDbHandle = new RouteDbManager(getContext());
		mDbHandle.Open();
				
		return true;
	}
	
	/**
	 * Swaps the current manager for a freshly opened one, closing the old one first; it does
	 * nothing until onCreate has set mDbHandle, so it never creates the first handle.
	 */
	public void reinitDbManager()
	{
		if(mDbHandle != null)
		{
			mDbHandle.Close();
			mDbHandle = new RouteDbManager(getContext());
			mDbHandle.Open();
		}
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri insertedUri = null;
		
		// Only collection uris accept inserts. Route, stop and direction values are copied into a
		// new ContentValues so the helpers' defaults don't alter the caller's object, while the
		// direction-stop and favorite-stop helpers write their defaults into the caller's values.
		switch(sUriMatcher.match(uri))
		{
			case ROUTE_COLLECTION_URI_MATCHER:
				insertedUri = insertRoute(uri, new ContentValues(values));
				break;
			case STOP_COLLECTION_URI_MATCHER:
				insertedUri = insertStop(uri, new ContentValues(values));
				break;
			case DIRECTION_COLLECTION_URI_MATCHER:
				insertedUri = insertDirection(uri, new ContentValues(values));
				break;
			case DIRECTION_STOP_COLLECTION_URI_MATCHER:
				insertDirectionStop(uri, values);
				break;
			case FAVORITE_STOP_COLLECTION_URI_MATCHER:
				insertFavoriteStop(uri,values);
				break;
			case ROUTE_STAT_COLLECTION_URI_MATCHER:
				// Route stats go straight into route_stats_table with no columns checked.
				mDbHandle.getDatabase().insert("route_stats_table", null,values);
				break;
			case ROUTE_FAVORITE_COLLECTION_URI_MATCHER:
				insertFavoriteRoute(uri,values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " +  uri);
		}
		
		return insertedUri;
	}
	
	/**
	 * Writes the values as given into favorite_route_direction_table and hands back the incoming
	 * uri rather than one naming the new row.
	 */
	private Uri insertFavoriteRoute(Uri uri, ContentValues vals)
	{
		mDbHandle.getDatabase().insert("favorite_route_direction_table", 
				                       null, 
				                       vals);		
		return uri;
	}
	
	/**
	 * Throws IllegalStateException unless route_tag, stop_tag and direction_tag_column are all
	 * present, and defaults favorite_order to 0. The returned uri ends in the row id from
	 * SQLiteDatabase.insert, which is -1 when the row could not be written; that id is what a
	 * favoritestop/# delete expects.
	 */
	private Uri insertFavoriteStop(Uri uri, ContentValues vals)
	{		
		if(vals.containsKey("route_tag") == false)
		{
			throw new IllegalStateException("Missing route while inserting favorite");
		}
		
		if(vals.containsKey("stop_tag") == false)
		{
			throw new IllegalStateException("Missing stop tag while inserting favorite");
		}
		
		if(vals.containsKey("direction_tag_column") == false)
		{
			throw new IllegalStateException("Missing direction while inserting favorite");
		}
		
		if(vals.containsKey("favorite_order") == false)
		{
			vals.put("favorite_order", 0);
		}
		
		long id = mDbHandle.getDatabase().insert("favorite_stop_table", null, vals);
		
		return Uri.withAppendedPath(RouteProviderMetaData.FavoriteStopMetaData.CONTENT_URI, String.valueOf(id));
	}
	
	/**
	 * Fills a missing direction_tag or stop_tag with Unknown, then returns the mapping content uri
	 * with the direction tag appended.
	 */
	private Uri insertDirectionStop(Uri uri, ContentValues vals)
	{				
		if(vals.containsKey("direction_tag") == false)
		{
			vals.put("direction_tag", "Unknown");
		}
		
		if(vals.containsKey("stop_tag") == false)
		{
			vals.put("stop_tag", "Unknown");
		}

		// Read after the default is applied, so a missing tag yields a uri ending in Unknown.
		String dir_tag = vals.getAsString("direction_tag");
		
		mDbHandle.getDatabase().insert("direction_stop_table", null, vals);
		
		return Uri.withAppendedPath(RouteProviderMetaData.DirectionStopMappingMetaData.CONTENT_URI, dir_tag);
	}
	
	/**
	 * Every missing direction column becomes the string Unknown. A defaulted direction_ui_column
	 * never equals 'true', so such a direction is left out of the per-route direction list that
	 * query builds.
	 */
	private Uri insertDirection(Uri uri,ContentValues vals)
	{
		if(vals.containsKey("direction_route_tag") == false)
		{
			vals.put("direction_route_tag", "Unknown");
		}
		
		if(vals.containsKey("direction_name") == false)
		{
			vals.put("direction_name", "Unknown");
		}
		
		if(vals.containsKey("direction_tag") == false)
		{
			vals.put("direction_tag", "Unknown");
		}
		
		if(vals.containsKey("direction_title") == false)
		{
			vals.put("direction_title", "Unknown");
		}
		
		if(vals.containsKey("direction_ui_column") == false)
		{
			vals.put("direction_ui_column","Unknown");
		}
		
		String route_tag = vals.getAsString("direction_route_tag");
		String tag = vals.getAsString("direction_tag");
		
		mDbHandle.getDatabase().insert("direction_table", null, vals);
		
		// The uri carries the tag, then routes, then the route tag, the order update reads for a
		// single direction: segment 1 is the tag and segment 3 the route.
		return Uri.withAppendedPath(RouteProviderMetaData.DirectionTableMetaData.CONTENT_URI, tag+"/routes/"+route_tag);
	}

	/**
	 * Only route inserts reject incomplete values, throwing IllegalArgumentException unless both
	 * tag and title are present; the result is the route content uri with the tag appended.
	 */
	private Uri insertRoute(Uri uri,ContentValues vals)
	{
		if(vals.containsKey("tag") == false ||
		   vals.containsKey("title") == false)
		{
			throw new IllegalArgumentException("Incorrect content values for insert");
		}
		
		mDbHandle.getDatabase().insert("route_table", null, vals);
						
		String key = vals.getAsString("tag");
		return Uri.withAppendedPath(RouteProviderMetaData.RouteTableMetaData.CONTENT_URI, key);
	}
	
	/**
	 * Each missing stop column, latitude and longitude included, gets a descriptive Unknown
	 * string.
	 */
	private Uri insertStop(Uri uri,ContentValues vals)
	{
		if(vals.containsKey("stop_route_tag") == false)
		{
			vals.put("stop_route_tag", "Unknown Route Tag");
		}
		
		if(vals.containsKey("stop_tag") == false)
		{
			vals.put("stop_tag", "Unknown Stop Tag");
		}
		
		if(vals.containsKey("stop_title") == false)
		{
			vals.put("stop_title", "Unknown Title");
		}
		
		if(vals.containsKey("stop_latitude") == false)
		{
			vals.put("stop_latitude", "Unknown Latitude");
		}
		
		if(vals.containsKey("stop_longitude") == false)
		{
			vals.put("stop_longitude", "Unknown Longitude");
		}
		
		if(vals.containsKey("stop_id") == false)
		{
			vals.put("stop_id", "Unknown Stop Id");
		}
		
		mDbHandle.getDatabase().insert("stop_table", null, vals);
		
		String stop_tag = vals.getAsString("stop_tag");
		String route_tag = vals.getAsString("stop_route_tag");
				
		return Uri.withAppendedPath(RouteProviderMetaData.StopTableMetaData.CONTENT_URI, stop_tag+"/routes/"+route_tag);
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		// Each case either names a table for SQLiteDatabase.query, possibly with its own
		// selection, or builds a complete SQL string and sets raw_query; initiate_network_download
		// stays true for uris whose empty result should start the network service.
		String table_name = "";
		String query = "";
		boolean raw_query = false;
		boolean initiate_network_download = true;
		
		StringBuilder sb = new StringBuilder(64);
		
		switch(sUriMatcher.match(uri))
		{
		
			case STOP_COLLECTION_IN_DIRECTION:
				String direction = uri.getPathSegments().get(2);
				String rt = uri.getPathSegments().get(4);
				sb.append("SELECT stop_table.*,T1.stop_order from stop_table inner join ");
				sb.append("(select stop_tag,stop_order from direction_stop_table ");
				sb.append("where direction_tag in (select direction_tag from direction_table where ");
				sb.append("direction_title="+DatabaseUtils.sqlEscapeString(direction)+" and direction_route_tag=");
				sb.append(DatabaseUtils.sqlEscapeString(rt)+") group by stop_tag order by stop_order) as T1 ");
				sb.append("where stop_table.stop_route_tag="+DatabaseUtils.sqlEscapeString(rt));
				sb.append(" AND stop_table.stop_tag=T1.stop_tag group by stop_table.stop_tag order by T1.stop_order");
				query = sb.toString();
				raw_query = true;
				break;
				
			case FAVORITE_STOP_COLLECTION_URI_MATCHER:
				// Favorites here come from stop_table rows with favorite=1, joined to their
				// route's colors and the title of a direction on the same route that contains the
				// stop. The CASE keeps every such direction when the stop has no direction_title,
				// and only the matching one when it has. The CAST sorts stop_order as a number, so
				// 10 comes before 9 in this descending order, where text would put 9 first.
				sb.append("select distinct stop_table.*,route_table.color,route_table.opposite_color,direction_table.direction_title ");
				sb.append("from stop_table inner join route_table ");
				sb.append("on (stop_table.stop_route_tag=route_table.tag and stop_table.favorite=1) ");
				sb.append("inner join direction_stop_table ");
				sb.append("on (direction_stop_table.stop_tag = stop_table.stop_tag) ");
				sb.append("inner join direction_table ");
				sb.append("on (direction_stop_table.direction_tag = direction_table.direction_tag) ");
				sb.append("where direction_table.direction_route_tag = stop_table.stop_route_tag and ");
				sb.append("case when stop_table.direction_title NOTNULL then direction_table.direction_title = stop_table.direction_title else 1 end");
				sb.append(" order by CAST(stop_table.stop_order AS INTEGER) DESC");
				query = sb.toString();
				raw_query = true;
				initiate_network_download = false;
				break;
				
			case DIRECTION_COLLECTION_URI_MATCHER:
				String value = uri.getPathSegments().get(2);
				// One row per direction title of the route, taken only from rows whose
				// direction_ui_column holds the text 'true', sorted by title.
				sb.append("SELECT _id,direction_route_tag,direction_title from direction_table where direction_route_tag="+ DatabaseUtils.sqlEscapeString(value));
				sb.append(" and direction_ui_column='true' group by direction_title order by direction_title asc");
				query = sb.toString();
				raw_query = true;
				break;
			// The whole direction table with the caller's projection, selection and order; an
			// empty result starts no download.
			case DIRECTION_FULL_URI_MATCHER:
				table_name = "direction_table";
				initiate_network_download = false;
				break;
			case ROUTE_FAVORITE_COLLECTION_URI_MATCHER:
				table_name = "favorite_route_direction_table";
				break;
			case ROUTE_FAVORITE_COLLECTION_WITH_COLOR_URI_MATCHER:
				sb.append("select favorite_route_direction_table.*, route_table.color, route_table.opposite_color ");
				sb.append("from favorite_route_direction_table ");
				sb.append("inner join route_table ");
				sb.append("on favorite_route_direction_table.route_tag = route_table.tag ");
				sb.append("order by favorite_route_direction_table.favorite_order DESC");
				query = sb.toString();
				raw_query = true;
				initiate_network_download = false;
				break;
			case ROUTE_COLLECTION_URI_MATCHER:
				table_name = "route_table";
				break;
			case ROUTE_URI_MATCHER:
				table_name = "route_table";
				String route_key = uri.getPathSegments().get(1);
				// routes/<tag>: segment 1 replaces the caller's selection and arguments.
				selection = "tag=?";
				selectionArgs = new String[1];
				selectionArgs[0] = route_key;
				break;
			case ROUTE_PATH_COLLECTION_URI_MATCHER:
				table_name = "route_path_table";
				initiate_network_download = false;
				break;
			case ROUTE_STAT_COLLECTION_URI_MATCHER:		
				table_name = "route_stats_table";
				initiate_network_download = false;
				break;
			case ROUTE_STAT_URI_MATCHER:
				table_name = "route_stats_table";
				String stat_route_tag = uri.getPathSegments().get(1);
				selection = "route_tag=?";
				selectionArgs = new String[1];
				selectionArgs[0] = stat_route_tag;
				initiate_network_download = false;
				break;
			case STOP_COLLECTION_URI_MATCHER:					
				table_name = "stop_table";
				// stops/routes/<route>: segment 2 is the route tag, overriding any caller
				// selection.
				String rt_tag = uri.getPathSegments().get(2);
				selection = "stop_route_tag=?";
				selectionArgs =  new String[1];
				selectionArgs[0] = rt_tag;
				break;
			case STOP_URI_MATCHER:
				table_name = "stop_table";
				// stops/<stop>/routes/<route>: segment 3 is the route and segment 1 the stop.
				rt_tag = uri.getPathSegments().get(3);
				String st_tag = uri.getPathSegments().get(1);
				selection = "stop_route_tag=? AND stop_tag=?";
				selectionArgs = new String[2]; selectionArgs[0] = rt_tag;selectionArgs[1] = st_tag;
				break;
			case DIRECTION_STOP_URI_MATCHER:
				table_name = "direction_stop_table";
				String dir_tag = uri.getPathSegments().get(1);
				selection = "direction_tag=?"; 
				selectionArgs = new String[1]; selectionArgs[0] = dir_tag;
				break;
			// A single favorite stop or a single direction can't be queried; both fall through to
			// the exception.
			case FAVORITE_STOP_URI_MATCHER:
			case DIRECTION_URI_MATCHER:
			default:
				throw new IllegalArgumentException("Unknown URI " +  uri);
		}
		
		Cursor query_cursor;
		
		SQLiteDatabase db = mDbHandle.getDatabase();
		
		// Raw queries ignore the caller's projection, selection, selectionArgs and sortOrder.
		if(!raw_query)
			query_cursor = db.query(table_name, projection, selection, selectionArgs, null, null, sortOrder);		
		else
			query_cursor = db.rawQuery(query, null);
		
		// moveToFirst returns false on an empty result, which is what triggers the download; the
		// empty cursor is still returned. A non-empty cursor is left on its first row rather than
		// before it.
		if(!query_cursor.moveToFirst())
		{
			if(initiate_network_download)
				launchNetworkDataRetrievalService(uri);
		}
		
		// Ties the cursor to the requested uri so that changes signalled on that uri through the
		// content resolver reach it.
		query_cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return query_cursor;
	}
	
	/**
	 * Matches the uri again to pick the service method and route tag. Only cases that set
	 * execute_command start RouteDataIntentService; favorite routes opt out explicitly, and a uri
	 * with no case here throws IllegalArgumentException.
	 */
	private void launchNetworkDataRetrievalService(Uri uri)
	{
		String route_tag = "";
		int     get_goal = -1;
		
		boolean execute_command  = false;
		
		switch(sUriMatcher.match(uri))
		{
			case ROUTE_COLLECTION_URI_MATCHER:
				get_goal  = RouteDataIntentService.ROUTE_LIST_METHOD;
				execute_command = true;
				break;
			case ROUTE_URI_MATCHER:
				route_tag = uri.getPathSegments().get(1);
				get_goal = RouteDataIntentService.ROUTE_CONFIG_METHOD;
				execute_command = true;
				break;
			case STOP_COLLECTION_URI_MATCHER:
			case DIRECTION_COLLECTION_URI_MATCHER:
				route_tag = uri.getPathSegments().get(2);
				get_goal = RouteDataIntentService.ROUTE_CONFIG_METHOD;
				execute_command = true;
				break;
			case DIRECTION_STOP_URI_MATCHER:
				String dir_tag = uri.getPathSegments().get(1);
				get_goal = RouteDataIntentService.ROUTE_CONFIG_METHOD;
				break;
			case STOP_COLLECTION_IN_DIRECTION:
				// stops/directions/<title>/routes/<route>: the route is segment 4, and the whole
				// route config is requested rather than one direction.
				route_tag = uri.getPathSegments().get(4);
				get_goal = RouteDataIntentService.ROUTE_CONFIG_METHOD;
				execute_command = true;
				break;
			case ROUTE_FAVORITE_COLLECTION_URI_MATCHER:
				//No network download for favorite routes
				execute_command = false;
				get_goal = -1;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " +  uri);
		}
		
		if(execute_command)
		{
			Intent network_intent = new Intent();
			network_intent.setClass(getContext(), RouteDataIntentService.class);
			
			Bundle args = new Bundle();
			// ROUTE_LIST_METHOD is sent for the whole route list and ROUTE_CONFIG_METHOD for data of
			// one route. The route extra is empty for the route list.
			args.putInt("method", get_goal);
			// The agency comes from the agency string resource.
			args.putString("agency",getContext().getString(R.string.agency));
			args.putString("route", route_tag);
				
			network_intent.putExtras(args);
			// startService returns at once; the download runs in the service, outside this query
			// call.
			getContext().startService(network_intent);
		}
	}
	
	/**
	 * Returns the row count from SQLiteDatabase.update, or 0 for the uris listed below that update
	 * nothing.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
	{
		String route_tag = "";
		String stop_tag = "";
		int    num_updated = 0;
		String dir_tag = "";
		
		SQLiteDatabase db = mDbHandle.getDatabase();
				
		switch(sUriMatcher.match(uri))
		{
			// Updates under the favorite-stop collection go to stop_table, whose favorite column
			// the favorite-stop query filters on, with the caller's selection passed through
			// unchanged.
			case FAVORITE_STOP_COLLECTION_URI_MATCHER:
				Log.d("debug","updating favorites");
				
				num_updated = db.update("stop_table",
						  values,
						  selection,
						  selectionArgs);
				
				break;
			case ROUTE_STAT_URI_MATCHER:				
				Log.d(LOG_TAG,"updated stats");
				// route_stats/<route>: segment 1 picks the row by route_tag in place of any caller
				// selection.
				route_tag = uri.getPathSegments().get(1);
				selection = "route_tag=?";
				selectionArgs = new String[1];
				selectionArgs[0] = route_tag;
				
				num_updated = db.update("route_stats_table", values,selection,
										selectionArgs);
				break;
			case ROUTE_STAT_COLLECTION_URI_MATCHER:
				num_updated = db.update("route_stats_table", values, selection, selectionArgs);
				break;
			case ROUTE_FAVORITE_COLLECTION_URI_MATCHER:
				num_updated = db.update("favorite_route_direction_table", 
						                values, 
						                selection, 
						                selectionArgs);
				break;
			case ROUTE_URI_MATCHER:
				route_tag = uri.getPathSegments().get(1);
				selection = "tag=?";
				selectionArgs = new String[1];
				selectionArgs[0] = route_tag;
				num_updated = db.update("route_table", values, selection, selectionArgs);
				break;
			case STOP_URI_MATCHER:
				route_tag = uri.getPathSegments().get(3);
				stop_tag  = uri.getPathSegments().get(1);
				selection = "stop_route_tag=? AND stop_tag=?";
				selectionArgs = new String[2];
				selectionArgs[0] = route_tag;
				selectionArgs[1] = stop_tag;
				num_updated = db.update("stop_table", values, selection, selectionArgs);
				break;
			case DIRECTION_URI_MATCHER:
				// directions/<tag>/routes/<route>: segment 3 is the route and segment 1 the
				// direction tag, the order insertDirection builds.
				route_tag = uri.getPathSegments().get(3);
				dir_tag = uri.getPathSegments().get(1);
				selection = "direction_route_tag=? AND direction_tag=?";
				selectionArgs = new String[2];
				selectionArgs[0] = route_tag;
				selectionArgs[1] = dir_tag;
				num_updated = db.update("direction_table", values, selection, selectionArgs);
				break;
			case ROUTE_COLLECTION_URI_MATCHER:
			case STOP_COLLECTION_URI_MATCHER:
			case DIRECTION_COLLECTION_URI_MATCHER:
			case DIRECTION_STOP_COLLECTION_URI_MATCHER:
			case DIRECTION_STOP_URI_MATCHER:
			case FAVORITE_STOP_URI_MATCHER:
				//Nothing is updated for these uris
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " +  uri);	
		}
		
		return num_updated;
	}

	/**
	 * Returns the row count from SQLiteDatabase.delete; every case that doesn't throw assigns it,
	 * so the initial -1 is never returned.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		String          route_tag       = "";
		int             deleted_rows    = -1;
		
		SQLiteDatabase db = mDbHandle.getDatabase();
		
		switch(sUriMatcher.match(uri))
		{
		
			case ROUTE_FAVORITE_COLLECTION_URI_MATCHER:
				// The caller's selection passes through unchanged, so a null selection removes
				// every favorite route.
				deleted_rows = db.delete("favorite_route_direction_table", selection, selectionArgs);
				break;
			case ROUTE_PATH_COLLECTION_URI_MATCHER:
				deleted_rows = db.delete("route_path_table", selection, selectionArgs);
				break;
			case FAVORITE_STOP_URI_MATCHER:
				// favoritestop/<id>: segment 1 is the numeric row id that insertFavoriteStop puts
				// in its returned uri.
				selection = "_id=?";
				selectionArgs = new String[1];
				selectionArgs[0] = uri.getPathSegments().get(1);
				deleted_rows = db.delete("favorite_stop_table", selection, selectionArgs);
				break;
			case ROUTE_URI_MATCHER:
				route_tag = uri.getPathSegments().get(1);
				selection = "tag=?";
				selectionArgs = new String[1];
				selectionArgs[0] = route_tag;
				deleted_rows = db.delete("route_table",selection,selectionArgs);
				break;
			case STOP_COLLECTION_URI_MATCHER:
				route_tag = uri.getPathSegments().get(2);
				//First delete the (direction tag, stop tag) mappings of the route, using the
				//direction table as a subquery to find its direction tags, then delete the
				//route's stops from the stop table.
				String subQuery = "direction_tag IN (SELECT direction_tag FROM direction_table WHERE direction_route_tag" + 
								  "="+DatabaseUtils.sqlEscapeString(route_tag)+");";
				
				// The subquery reads direction_table, so this must run while the route's
				// directions still exist; deleting directions/routes/<route> first would leave the
				// route's mappings behind. The count returned covers stop_table rows only.
				db.delete("direction_stop_table",subQuery,null);
				selection = "stop_route_tag=?";
				selectionArgs = new String[1];
				selectionArgs[0] = route_tag;
				deleted_rows = db.delete("stop_table",selection,selectionArgs);
				break;
			case DIRECTION_COLLECTION_URI_MATCHER:
				//Handling database deletion for directions
				route_tag = uri.getPathSegments().get(2);
				selection = "direction_route_tag=?";
				selectionArgs = new String[1];
				selectionArgs[0] = route_tag;
				// Removes every direction of the route; its rows in direction_stop_table are left
				// as they are.
				deleted_rows = db.delete("direction_table",selection,selectionArgs);
				break;
			case STOP_URI_MATCHER:
			case DIRECTION_URI_MATCHER:
			case DIRECTION_STOP_COLLECTION_URI_MATCHER:
			case DIRECTION_STOP_URI_MATCHER:
			case FAVORITE_STOP_COLLECTION_URI_MATCHER:
			default:
				throw new IllegalArgumentException("delete failed with unknown uri");	
		}
				
		return deleted_rows;
	}

	/**
	 * Collection uris get a vnd.android.cursor.dir type and single-row uris a
	 * vnd.android.cursor.item type, each with a vendor subtype for its kind of data.
	 */
	@Override
	public String getType(Uri uri) {
		
		String type = "";
		
		switch(sUriMatcher.match(uri))
		{
		
			case ROUTE_FAVORITE_COLLECTION_URI_MATCHER:
			case ROUTE_FAVORITE_COLLECTION_WITH_COLOR_URI_MATCHER:
				type = "vnd.android.cursor.dir/vnd.jalvenia.route_favorite";
				break;
			case ROUTE_PATH_COLLECTION_URI_MATCHER:
				type = "vnd.android.cursor.dir/vnd.jalvenia.path";
				break;
			case ROUTE_COLLECTION_URI_MATCHER:
				type = "vnd.android.cursor.dir/vnd.jalvenia.route";
				break;
			case ROUTE_URI_MATCHER:
				type = "vnd.android.cursor.item/vnd.jalvenia.route";
				break;
			case ROUTE_STAT_URI_MATCHER:
				type = "vnd.android.cursor.item/vnd.jalvenia.route";
				break;
			case ROUTE_STAT_COLLECTION_URI_MATCHER:
				type = "vnd.android.cursor.dir/vnd.jalvenia.routestats";
				break;
			case STOP_COLLECTION_URI_MATCHER:
				type = "vnd.android.cursor.dir/vnd.jalvenia.stop";
				break;
			case DIRECTION_COLLECTION_URI_MATCHER:
				type = "vnd.android.cursor.dir/vnd.jalvenia.direction";
				break;
			case DIRECTION_URI_MATCHER:
				type = "vnd.android.cursor.item/vnd.jalvenia.direction";
				break;
			case DIRECTION_STOP_COLLECTION_URI_MATCHER:
				type = "vnd.android.cursor.dir/vnd.jalvenia.dirmapping";
				break;
			case DIRECTION_STOP_URI_MATCHER:
				type = "vnd.android.cursor.item/vnd.jalvenia.dirmapping";
				break;
			case STOP_URI_MATCHER:
				type = "vnd.android.cursor.item/vnd.jalvenia.stop";
				break;
			case STOP_COLLECTION_IN_DIRECTION:
				// The stops of one direction share the stop collection type.
				type = "vnd.android.cursor.dir/vnd.jalvenia.stop";
				break;
			case FAVORITE_STOP_URI_MATCHER:
				type = "vnd.android.cursor.item/vnd.jalvenia.favoritestop";
				break;
			case FAVORITE_STOP_COLLECTION_URI_MATCHER:
				type = "vnd.android.cursor.dir/vnd.jalvenia.favoritestop";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " +  uri);
		
		}
		return type;
	}
}
