/*
 * Keeps route data in a local SQLite database: routes, stops, directions, the ordered stops of
 * each direction, favorites, download stats and map path points. The constructor builds the
 * private DbHelper, which creates the eight tables on first use and migrates older schema
 * versions. Open must run before any insert, because every write goes through the mDb handle it
 * sets, and Close releases both the handle and the helper. insertRoute, insertStop and
 * insertDirection look a row up first and then update or insert it inside a transaction. The bulk
 * methods stream rows through an InsertHelper in one transaction that commits only if every row
 * succeeds.
 */
package com.jalvenia.transportation.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvenia.transportation.model.Direction;
import com.jalvenia.transportation.model.GeoPoint;
import com.jalvenia.transportation.model.Route;
import com.jalvenia.transportation.model.Stop;

import java.util.List;

public class RouteDbManager {
	
	 /**
	  * Public name of the database file that DbHelper opens.
	  */
	 public static final String DATABASE_NAME = "bus_route_db";
	 /**
	  * Schema version passed to SQLiteOpenHelper; a file stored with a lower version triggers
	  * DbHelper.onUpgrade, which holds the steps from 1 to 2 and from 2 to 3, so raising this
	  * value needs a matching step there.
	  */
	 private static final int VERSION = 3;
	 /**
	  * insertRoute uses the tag column for its lookup. The color and bounding-box columns are
	  * nullable because insertRoute fills them only when optionalFields is true. IF NOT EXISTS
	  * lets the statement run against a file that already has the table.
	  */
	 private static final String CREATE_ROUTE_TABLE_STMT = 
	 "CREATE TABLE  IF NOT EXISTS " + ROUTE_TABLE.ROUTE_TABLE_NAME + "( " 
	            + ROUTE_TABLE.ID_COLUMN+ " integer primary key autoincrement, "
	            + ROUTE_TABLE.TAG_COLUMN + " text not null, "
	            + ROUTE_TABLE.TITLE_COLUMN +" text not null, "
	            + ROUTE_TABLE.COLOR_COLUMN + " text, " 
	            + ROUTE_TABLE.OPPOSITE_COLOR_COLUMN+ " text, " 
	            + ROUTE_TABLE.MIN_LATITUDE_COLUMN + " text, " 
	            +  ROUTE_TABLE.MAX_LATITUDE_COLUMN+ " text, " 
	            + ROUTE_TABLE.MIN_LONGITUDE_COLUMN+ " text, " 
	            + ROUTE_TABLE.MAX_LONGITUDE_COLUMN + " text);";
	 
	 /**
	  * insertStop identifies a stop by route tag plus stop tag, so one stop tag can appear once
	  * per route. Every column except favorite is not null, which is why the insert methods store
	  * an empty string for a missing stop id and for the direction title.
	  */
	 private static final String CREATE_STOP_TABLE_STMT = 
			 "CREATE TABLE IF NOT EXISTS " + STOP_TABLE.STOP_TABLE_NAME + "( " 
			 + STOP_TABLE.ID_COLUMN + " integer primary key autoincrement, "
			 + STOP_TABLE.ROUTE_TAG_COLUMN + " text not null, "
			 + STOP_TABLE.TITLE_COLUMN + " text not null, "
			 + STOP_TABLE.TAG_COLUMN + " text not null, " 
			 + STOP_TABLE.LATITUDE_COLUMN + " text not null, " 
			 + STOP_TABLE.LONGITUDE_COLUMN +" text not null, "
			 + STOP_TABLE.STOP_ID_COLUMN + " text not null, " 
			 + STOP_TABLE.ORDER_COLUMN + " text not null, " 
			 + STOP_TABLE.FAVORITE_COLUMN + " integer, " 
			 + STOP_TABLE.FAVORITE_DIRECTION_TITLE_COLUMN + " text not null);";
	
	 /**
	  * insertDirection identifies a direction by the pair of route tag and direction tag.
	  */
	 private static final String CREATE_DIRECTION_TABLE_STMT = 
			 "CREATE TABLE IF NOT EXISTS " + DIRECTION_TABLE.DIRECTION_TABLE_NAME 
			 + "( " + DIRECTION_TABLE.ID_COLUMN + " integer primary key autoincrement, "
			 + DIRECTION_TABLE.ROUTE_TAG_COLUMN + " text not null, " 
			 + DIRECTION_TABLE.TAG_COLUMN + " text not null, " 
			 + DIRECTION_TABLE.TITLE_COLUMN + " text not null, "
			 + DIRECTION_TABLE.NAME_COLUMN + " text not null, "
			 + DIRECTION_TABLE.UI_COLUMN + " text not null);";
	 
	 /**
	  * Ordered stop tags per direction tag; stop_order is nullable, so the two-argument
	  * insertDirectionStopMapping can leave it empty.
	  */
	 private static final String CREATE_DIRECTION_STOP_MAPPING_TABLE = 
			 "CREATE TABLE IF NOT EXISTS " + DIRECTION_STOP_MAPPING_TABLE.DIRECTION_STOP_MAPPING_TABLE_NAME + "( " 
			 + DIRECTION_STOP_MAPPING_TABLE.ID_COLUMN + " integer primary key autoincrement, "
			 + DIRECTION_STOP_MAPPING_TABLE.DIRECTION_TAG_COLUMN + " text not null, " 
			 + DIRECTION_STOP_MAPPING_TABLE.STOP_TAG + " text not null,"
			 + DIRECTION_STOP_MAPPING_TABLE.STOP_ORDER_COLUMN + " integer);";
	 
	 private static final String CREATE_FAVORITE_STOP_TABLE = 
			 "CREATE TABLE IF NOT EXISTS " + FAVORITE_STOP_TABLE.FAVORITE_STOP_TABLE_NAME 
			 + "(" + FAVORITE_STOP_TABLE.ID_COLUMN + " integer primary key autoincrement, "
			 + FAVORITE_STOP_TABLE.ROUTE_TAG_COLUMN+ " text not null, " 
			 + FAVORITE_STOP_TABLE.STOP_TAG_COLUMN + " text not null, " 
			 + FAVORITE_STOP_TABLE.DIRECTION_TAG_COLUMN + " text not null, "
			 + FAVORITE_STOP_TABLE.ORDER_COLUMN + " integer);";
	 
	 /**
	  * has_all_directions is nullable here, while databases upgraded from version 2 receive it
	  * with a 'false' default from onUpgrade.
	  */
	 private static final String CREATE_ROUTE_STATS_TABLE = 
			 "CREATE TABLE IF NOT EXISTS " + ROUTE_DATA_STATS.ROUTE_STATS_TABLE_NAME 
			 + "(" + ROUTE_DATA_STATS.ID_COLUMN +" integer primary key autoincrement, "
			 + ROUTE_DATA_STATS.ROUTE_TAG_INFO + " text not null, " 
			 + ROUTE_DATA_STATS.DOWNLOAD_DATE_COLUMN + " text not null, " 
			 + ROUTE_DATA_STATS.DOWNLOADED_COLUMN + " text not null, " 
			 + ROUTE_DATA_STATS.HAS_ALL_DIRECTIONS +" text);";
	 
	 /**
	  * bulkInsertPoint gives every point of one call the same route tag and segment id; the table
	  * has no order column, so the only record of point order is the autoincrement _id.
	  */
	 private static final String CREATE_ROUTE_PATH_TABLE = 
			 "CREATE TABLE IF NOT EXISTS " + PATH_TABLE.PATH_TABLE_NAME 
			 + "(" + PATH_TABLE.ID_COLUMN +" integer primary key autoincrement, " 
			 + PATH_TABLE.ROUTE_TAG_COLUMN + " text not null, " 
			 + PATH_TABLE.PATH_SEGMENT_ID_COLUMN + " text not null, " 
			 + PATH_TABLE.LATITUDE_COLUMN + " text not null, "
			 + PATH_TABLE.LONGITUDE_COLUMN + " text not null);";
	 
	 private static final String CREATE_ROUTE_DIRECTION_FAVORITE_TABLE =
			 "CREATE TABLE IF NOT EXISTS " + FAVORITE_ROUTE_DIRECTION_TABLE.FAVORITE_ROUTE_DIRECTION_TABLE_NAME 
			 + " (" + FAVORITE_ROUTE_DIRECTION_TABLE.ID_COLUMN + " integer primary key autoincrement, "
			 + FAVORITE_ROUTE_DIRECTION_TABLE.ROUTE_TAG_COLUMN + " text not null, " 
			 + FAVORITE_ROUTE_DIRECTION_TABLE.DIRECTION_COLUMN + " text not null, "
			 + FAVORITE_ROUTE_DIRECTION_TABLE.FAVORITE_ORDER_COLUMN + " integer);";
	
	/**
	 * Writable handle set by Open; it is null until then, and every insert method uses it
	 * directly.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Created once in the constructor; getWritableDatabase on a closed helper opens the file
	 * again, so Open can follow Close.
	 */
	private DbHelper mHelper;
	private Context mContext;
	
	/**
	 * Table and column names are declared once here, so the CREATE statements and the queries
	 * always use the same spelling.
	 */
	protected interface ROUTE_TABLE {
		public final static String ROUTE_TABLE_NAME = "route_table";
		public final static String ID_COLUMN = "_id";
		public final static String TAG_COLUMN = "tag"; 
		public final static String TITLE_COLUMN = "title";
		public final static String COLOR_COLUMN = "color";
		public final static String OPPOSITE_COLOR_COLUMN = "opposite_color";
		public final static String MIN_LATITUDE_COLUMN = "min_latitude";
		public final static String MAX_LATITUDE_COLUMN = "max_latitude";
		public final static String MIN_LONGITUDE_COLUMN = "min_longitude";
		public final static String MAX_LONGITUDE_COLUMN = "max_longitude";

	} 
	
	protected interface STOP_TABLE {
		public final static String STOP_TABLE_NAME = "stop_table";
		public final static String ID_COLUMN = "_id";
		public final static String ROUTE_TAG_COLUMN = "stop_route_tag";
		public final static String TITLE_COLUMN = "stop_title";
		public final static String TAG_COLUMN = "stop_tag";
		public final static String LATITUDE_COLUMN = "stop_latitude";
		public final static String LONGITUDE_COLUMN = "stop_longitude";
		public final static String STOP_ID_COLUMN = "stop_id";
		public final static String ORDER_COLUMN = "stop_order";
		public final static String FAVORITE_COLUMN = "favorite";
		public final static String FAVORITE_DIRECTION_TITLE_COLUMN = "direction_title";
	}
	
	protected interface DIRECTION_TABLE {
		public final static String DIRECTION_TABLE_NAME = "direction_table";
		public final static String ID_COLUMN = "_id";
		public final static String ROUTE_TAG_COLUMN = "direction_route_tag";
		public final static String TAG_COLUMN =  "direction_tag";
		public final static String TITLE_COLUMN = "direction_title";
		public final static String NAME_COLUMN = "direction_name";
		public final static String UI_COLUMN = "direction_ui_column";

	} 
	
	protected interface DIRECTION_STOP_MAPPING_TABLE {
		public final static String DIRECTION_STOP_MAPPING_TABLE_NAME = "direction_stop_table";
		public final static String ID_COLUMN = "_id";
		public final static String DIRECTION_TAG_COLUMN = "direction_tag";
		public final static String STOP_TAG = "stop_tag";
		public final static String STOP_ORDER_COLUMN = "stop_order";
	}
	
	protected interface ROUTE_DATA_STATS {
		public final static String ROUTE_STATS_TABLE_NAME = "route_stats_table";
		public final static String ID_COLUMN = "_id";
		public final static String ROUTE_TAG_INFO = "route_tag";
		public final static String DOWNLOAD_DATE_COLUMN = "date_downloaded";
		public final static String DOWNLOADED_COLUMN = "downloaded";
		public final static String HAS_ALL_DIRECTIONS = "has_all_directions";
	}
	
	protected interface PATH_TABLE {
		public final static String PATH_TABLE_NAME = "route_path_table";
		public final static String ID_COLUMN = "_id";
		public final static String ROUTE_TAG_COLUMN = "route_tag";
		public final static String PATH_SEGMENT_ID_COLUMN = "path_segment_id";
		public final static String LATITUDE_COLUMN = "latitude";
		public final static String LONGITUDE_COLUMN = "longitude";
	}
	
	protected interface FAVORITE_STOP_TABLE {
		public final static String FAVORITE_STOP_TABLE_NAME = "favorite_stop_table";
		public final static String ID_COLUMN = "_id";
		public final static String ROUTE_TAG_COLUMN = "route_tag";
		public final static String STOP_TAG_COLUMN = "stop_tag";
		public final static String DIRECTION_TAG_COLUMN = "direction_tag";
		public final static String ORDER_COLUMN = "favorite_order";
	}
	
	protected interface FAVORITE_ROUTE_DIRECTION_TABLE {
		public final static String FAVORITE_ROUTE_DIRECTION_TABLE_NAME 
			= "favorite_route_direction_table";
	    public final static String ID_COLUMN = "_id";
	    public final static String ROUTE_TAG_COLUMN = "route_tag";
		/**
		 * Holds a direction title, not a tag, and shares its column name with
		 * DIRECTION_TABLE.TITLE_COLUMN.
		 */
		public final static String DIRECTION_COLUMN = "direction_title"; 
		public final static String FAVORITE_ORDER_COLUMN = "favorite_order";
	}
	
	/**
	 * Only builds the helper; no file is opened or created until Open.
	 */
	public RouteDbManager(Context context) {
		mContext = context;
		mHelper = new DbHelper(mContext);
	}
	
	/**
	 * getWritableDatabase creates the file and runs DbHelper.onCreate on first use, or onUpgrade
	 * when the stored version is below VERSION, so the first call can do disk work.
	 */
	public void Open() {
		mDb = mHelper.getWritableDatabase();
	}
	
	/**
	 * Exposes the raw handle for queries made outside this class; returns null before Open.
	 */
	public SQLiteDatabase getDatabase() {
		return mDb;
	}
	
	/**
	 * Closes the handle, then the helper; Open must have run first, because mDb is set only there.
	 */
	public void Close() {
		mDb.close();
		mHelper.close();
	}
	
	/**
	 * Upserts a route by its tag. With optionalFields false, only tag and title go into values. An
	 * update then leaves the colors and bounds of the existing row unchanged, and a new row gets
	 * nulls for them.
	 */
	public void insertRoute(Route route, boolean optionalFields) {
		ContentValues values = new ContentValues();
		values.put(ROUTE_TABLE.TAG_COLUMN, route.getTag());
		values.put(ROUTE_TABLE.TITLE_COLUMN, route.getTitle());
		// The projection only feeds the existence query below; any result row means the tag is
		// present, whichever columns are read.
		String [] projections = null;
		
		if(optionalFields) { 
			values.put(ROUTE_TABLE.COLOR_COLUMN, route.getColor());
			values.put(ROUTE_TABLE.OPPOSITE_COLOR_COLUMN, route.getOppositeColor());
			values.put(ROUTE_TABLE.MIN_LATITUDE_COLUMN, route.getMinLatitude());
			values.put(ROUTE_TABLE.MAX_LATITUDE_COLUMN, route.getMaxLatitude());
			values.put(ROUTE_TABLE.MIN_LONGITUDE_COLUMN, route.getMinLongitude());
			values.put(ROUTE_TABLE.MAX_LONGITUDE_COLUMN, route.getMaxLongitude());
			projections = new String[]{ROUTE_TABLE.TAG_COLUMN, 
					ROUTE_TABLE.TITLE_COLUMN, ROUTE_TABLE.COLOR_COLUMN,
					ROUTE_TABLE.OPPOSITE_COLOR_COLUMN,
					ROUTE_TABLE.MIN_LATITUDE_COLUMN, ROUTE_TABLE.MAX_LATITUDE_COLUMN,
					ROUTE_TABLE.MIN_LONGITUDE_COLUMN, ROUTE_TABLE.MAX_LONGITUDE_COLUMN};
		} else {
			projections = new String[]{ROUTE_TABLE.TAG_COLUMN, ROUTE_TABLE.TITLE_COLUMN};
		}
		
		// For example, if a row with tag "38" is already stored, existed becomes true and the
		// write below turns into an update. The lookup runs before the transaction begins.
		Cursor cursor = mDb.query(ROUTE_TABLE.ROUTE_TABLE_NAME, projections, 
				ROUTE_TABLE.TAG_COLUMN + "=?", new String[]{ route.getTag()}, null, null, null);
		boolean existed = false;
		if(cursor.moveToFirst()) {
			existed = true;
		}
		
		// Only existence matters, so the cursor is closed as soon as moveToFirst has answered.
		cursor.close();

		// If update or insert throws, setTransactionSuccessful is skipped and endTransaction in
		// finally rolls the write back; otherwise endTransaction commits it.
		mDb.beginTransaction();
		try {
			
			if(existed) {
				// Matches on tag alone, the same condition as the lookup, so every row carrying
				// that tag receives the new values.
				mDb.update(ROUTE_TABLE.ROUTE_TABLE_NAME, values, ROUTE_TABLE.TAG_COLUMN + "=?",
						new String[] {route.getTag()});
			} else {
				mDb.insert(ROUTE_TABLE.ROUTE_TABLE_NAME, null, values);
			}
			
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	} // insertRoute
	
	/**
	 * Writes all stops of one route in one transaction through InsertHelper, which compiles a
	 * single INSERT and rebinds it for each row. The first failed row makes it return false and
	 * roll everything back, so either the whole list is stored or none of it. Rows are always
	 * inserted and never matched against existing rows, unlike insertStop.
	 */
	@SuppressWarnings("deprecation")
	public boolean bulkInsertStop(List<Stop> stops, String routeTag) {
		DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(mDb,
				STOP_TABLE.STOP_TABLE_NAME);
		boolean success = true;
		
		// Column indexes are resolved once from the table's schema and reused for every row.
		int routeTagIndex = helper.getColumnIndex(STOP_TABLE.ROUTE_TAG_COLUMN);
		int tagIndex = helper.getColumnIndex(STOP_TABLE.TAG_COLUMN);
		int titleIndex = helper.getColumnIndex(STOP_TABLE.TITLE_COLUMN);
		int stopIdIndex = helper.getColumnIndex(STOP_TABLE.STOP_ID_COLUMN);
		int latitudeIndex = helper.getColumnIndex(STOP_TABLE.LATITUDE_COLUMN);
		int longitudeIndex = helper.getColumnIndex(STOP_TABLE.LONGITUDE_COLUMN);
		int orderIndex = helper.getColumnIndex(STOP_TABLE.ORDER_COLUMN);
		int favoriteIndex = helper.getColumnIndex(STOP_TABLE.FAVORITE_COLUMN);
		int directionTitleIndex = helper.getColumnIndex(STOP_TABLE.FAVORITE_DIRECTION_TITLE_COLUMN);
		
		mDb.beginTransaction();
		try {
			// An empty list skips the loop, commits an empty transaction and returns true.
			for(Stop stop : stops) {
				// prepareForInsert clears the previous row's bindings, so a column left unbound
				// would be null rather than carry the last stop's value.
				helper.prepareForInsert();
				helper.bind(routeTagIndex, routeTag);
				helper.bind(tagIndex, stop.getTag());
				helper.bind(titleIndex, stop.getTitle());
				// stop_id is not null in the schema, so a missing id is stored as an empty string.
				helper.bind(stopIdIndex, stop.getStopId() == null? "":stop.getStopId());
				helper.bind(latitudeIndex, stop.getLatitude());
				helper.bind(longitudeIndex, stop.getLongitude());
				helper.bind(orderIndex, stop.getStopOrder());
				helper.bind(favoriteIndex, stop.getFavorite());
				// direction_title is not null when onCreate creates it, so it is bound to an empty
				// string rather than left unbound.
				helper.bind(directionTitleIndex, "");
				
				// execute returns the new row id, or -1 when the insert fails.
				long rowId = helper.execute();
				if(rowId == -1) {
					success = false;
					break;
				}
			}

			helper.close();
			// Without this call, endTransaction rolls back every row written so far; for example,
			// a failure on the fifth of ten stops also discards the first four.
			if(success) {
			   mDb.setTransactionSuccessful();
			}
		} finally {
		   mDb.endTransaction();
		}
		
		return success;
	}
	
	/**
	 * Upserts one stop keyed by route tag and stop tag. The same selection and arguments drive
	 * both the existence query and the update, so the update changes exactly the rows the query
	 * found.
	 */
	public void insertStop(Stop stop, String routeTag) {
		
		ContentValues values = new ContentValues();
		values.put(STOP_TABLE.ROUTE_TAG_COLUMN, routeTag);
		values.put(STOP_TABLE.TAG_COLUMN, stop.getTag());
		values.put(STOP_TABLE.TITLE_COLUMN, stop.getTitle());
		values.put(STOP_TABLE.STOP_ID_COLUMN, stop.getStopId() == null? "":stop.getStopId()); 
		values.put(STOP_TABLE.LATITUDE_COLUMN, stop.getLatitude());
		values.put(STOP_TABLE.LONGITUDE_COLUMN, stop.getLongitude());
		values.put(STOP_TABLE.ORDER_COLUMN, stop.getStopOrder());
		values.put(STOP_TABLE.FAVORITE_COLUMN, stop.getFavorite());
		values.put(STOP_TABLE.FAVORITE_DIRECTION_TITLE_COLUMN, "");
		
		String selection = STOP_TABLE.ROUTE_TAG_COLUMN + "=? AND " +
				STOP_TABLE.TAG_COLUMN + "=?";
		String[] selectionArgs = new String[] {routeTag, stop.getTag()};
		
		// Only _id is read; finding any row decides between update and insert.
		Cursor cursor = mDb.query(STOP_TABLE.STOP_TABLE_NAME, 
				new String[] {STOP_TABLE.ID_COLUMN}, 
				selection, selectionArgs, null, null, null);
		boolean existed = false;
		if(cursor.moveToFirst()) {
			existed = true;
		}
		
		cursor.close();
		
		mDb.beginTransaction();
		try {
			if(existed) {
				mDb.update(STOP_TABLE.STOP_TABLE_NAME, values, selection, selectionArgs);
			} else {
			    mDb.insert(STOP_TABLE.STOP_TABLE_NAME, null, values);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		
	}
	
	/**
	 * Upserts one direction keyed by route tag and direction tag, with the same query-then-write
	 * steps as insertStop.
	 */
	public void insertDirection(Direction direction, String routeTag) {
	    ContentValues values = new ContentValues();
	    values.put(DIRECTION_TABLE.NAME_COLUMN, direction.getName());
	    values.put(DIRECTION_TABLE.ROUTE_TAG_COLUMN, routeTag);
	    values.put(DIRECTION_TABLE.TAG_COLUMN, direction.getTag());
	    values.put(DIRECTION_TABLE.TITLE_COLUMN, direction.getTitle());
	    values.put(DIRECTION_TABLE.UI_COLUMN, direction.getUseForUI());
	    
	    String selection = DIRECTION_TABLE.ROUTE_TAG_COLUMN + "=? AND " + 
	                        DIRECTION_TABLE.TAG_COLUMN + "=?";
	    String[] selectionArgs = new String[]{routeTag, direction.getTag()};
	    
	    Cursor cursor = mDb.query(DIRECTION_TABLE.DIRECTION_TABLE_NAME, 
	            new String[]{DIRECTION_TABLE.ID_COLUMN}, selection,
	            selectionArgs, null, null, null);
	    boolean existed = false;
	    if(cursor.moveToFirst()) {
	        existed = true;
	    }
	    
	    cursor.close();

	    mDb.beginTransaction();
	    try {
	        if(existed) {
	            mDb.update(DIRECTION_TABLE.DIRECTION_TABLE_NAME, values, 
	                    selection, selectionArgs);
	        } else {
	            mDb.insert(DIRECTION_TABLE.DIRECTION_TABLE_NAME, null, values);
	        }
	        mDb.setTransactionSuccessful();
	    } finally {
	        mDb.endTransaction();
	    }
	}
	
	/**
	 * Appends one path segment of a route: every point in the list gets the same route tag and
	 * segment id. As in bulkInsertStop, the batch is all or nothing, and an empty list returns
	 * true without writing.
	 */
	@SuppressWarnings("deprecation")
	public boolean bulkInsertPoint(List<GeoPoint> points, String routeTag, int pathSegmentId) {
		
		DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(mDb,
				PATH_TABLE.PATH_TABLE_NAME);
		boolean success = true;
		
		int tagIndex = helper.getColumnIndex(PATH_TABLE.ROUTE_TAG_COLUMN);
		int pathIndex = helper.getColumnIndex(PATH_TABLE.PATH_SEGMENT_ID_COLUMN);
		int latitudeIndex = helper.getColumnIndex(PATH_TABLE.LATITUDE_COLUMN);
		int longitudeIndex = helper.getColumnIndex(PATH_TABLE.LONGITUDE_COLUMN);
		
		
		mDb.beginTransaction();
		try {
			for(GeoPoint point : points) {
				helper.prepareForInsert();
				helper.bind(tagIndex, routeTag);
				helper.bind(pathIndex, pathSegmentId);
				helper.bind(latitudeIndex, point.getLatitude());
				helper.bind(longitudeIndex, point.getLongitude());
				
				long id = helper.execute();
				
				if(id == -1) {
					success = false;
					break;
				}
			}
			
			helper.close();
			if(success) {
				mDb.setTransactionSuccessful();
			}
		} finally {
		   mDb.endTransaction();
		}
		
		return success;
	}
	
	/**
	 * Appends a single path point with no existence check, so calling it twice with the same point
	 * stores two rows.
	 */
	public void insertPoint(GeoPoint point, String routeTag, int pathSegmentId) {
		ContentValues values = new ContentValues();
		values.put(PATH_TABLE.ROUTE_TAG_COLUMN, routeTag);
		values.put(PATH_TABLE.PATH_SEGMENT_ID_COLUMN, pathSegmentId);
		values.put(PATH_TABLE.LATITUDE_COLUMN, point.getLatitude());
		values.put(PATH_TABLE.LONGITUDE_COLUMN, point.getLongitude());
		

		mDb.beginTransaction();
		try {
			mDb.insert(PATH_TABLE.PATH_TABLE_NAME, null, values);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}
	
	/**
	 * Adds one direction-to-stop link with stop_order left null. OR REPLACE only acts on a
	 * unique-key conflict, and the table's only key is the autoincrement _id, which is not
	 * supplied, so each call adds a row. String.valueOf turns a null tag into the text "null", so
	 * the not-null columns store that text instead of rejecting the row.
	 */
	public void insertDirectionStopMapping(String directionTag, String stopTag) {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT OR REPLACE INTO ").append(DIRECTION_STOP_MAPPING_TABLE.DIRECTION_STOP_MAPPING_TABLE_NAME).append(" (")
		.append(DIRECTION_STOP_MAPPING_TABLE.DIRECTION_TAG_COLUMN).append(", ")
		.append(DIRECTION_STOP_MAPPING_TABLE.STOP_TAG).append(") ").append("VALUES (")
		.append("?,")
		.append("?)");
		
		mDb.beginTransaction();
		try {
			// The tags travel as bind arguments, separate from the SQL text, so quotes inside a
			// tag need no escaping.
			mDb.execSQL(sb.toString(), new Object[] {String.valueOf(directionTag), String.valueOf(stopTag)});
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}
	
	/**
	 * Stores the ordered stop list of one direction, numbering positions from 1 in list order. As
	 * in the other bulk methods, either all rows are written or none.
	 */
	@SuppressWarnings("deprecation")
	public boolean bulkInsertDirectionStopMapping(Direction direction) {
		boolean success = true;
		
		DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(mDb,
				DIRECTION_STOP_MAPPING_TABLE.DIRECTION_STOP_MAPPING_TABLE_NAME);
		
		int directionTagIndex = helper.getColumnIndex(DIRECTION_STOP_MAPPING_TABLE.DIRECTION_TAG_COLUMN);
		int stopTagIndex = helper.getColumnIndex(DIRECTION_STOP_MAPPING_TABLE.STOP_TAG);
		int stopOrderIndex = helper.getColumnIndex(DIRECTION_STOP_MAPPING_TABLE.STOP_ORDER_COLUMN);
		
		mDb.beginTransaction();
		try {
			// count++ hands out the current value and then advances it, so stop tags [A, B, C] are
			// stored with stop_order 1, 2 and 3.
			int count = 1;
			String directionTag = direction.getTag();
			for(String stopTag : direction.getStopTags()) {
				
				helper.prepareForInsert();
				helper.bind(stopTagIndex, stopTag);
				helper.bind(directionTagIndex, directionTag);
				helper.bind(stopOrderIndex, count++);
				
				long id = helper.execute();
				
				if(id == -1) {
					success = false;
					break;
				}
			}
			helper.close();
			
			if(success) {
				mDb.setTransactionSuccessful(); 
			}
		} finally {
			mDb.endTransaction(); 
		}
		
		return success;
	}
	
	/**
	 * Like the two-argument version, but also sets stop_order, bound as an integer while the tags
	 * are bound as text. bulkInsertDirectionStopMapping numbers from 1, so an order of 4 here
	 * lines up with the fourth stop written there.
	 */
	public void insertDirectionStopMapping(String directionTag, String stopTag, int order) {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT OR REPLACE INTO ").append(DIRECTION_STOP_MAPPING_TABLE.DIRECTION_STOP_MAPPING_TABLE_NAME).append(" (")
		.append(DIRECTION_STOP_MAPPING_TABLE.DIRECTION_TAG_COLUMN).append(", ")
		.append(DIRECTION_STOP_MAPPING_TABLE.STOP_TAG).append(", ")
		.append(DIRECTION_STOP_MAPPING_TABLE.STOP_ORDER_COLUMN).append(") ")
		.append("VALUES (")
		.append("?,")
		.append("?,")
		.append("?)");
		
		mDb.beginTransaction();
		try {
			mDb.execSQL(sb.toString(), new Object[] {String.valueOf(directionTag), String.valueOf(stopTag), order});
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}
	
	/**
	 * SQLiteOpenHelper calls onCreate when the database is at version 0, that is a new file, and
	 * onUpgrade when its stored version is below VERSION. It runs each of these inside its own
	 * transaction and then records the new version.
	 */
	private class DbHelper extends SQLiteOpenHelper {

		public DbHelper( Context context) {
			super(context, DATABASE_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates all eight tables in their version-3 form, so a new install never passes
			// through onUpgrade.
			db.execSQL(CREATE_ROUTE_TABLE_STMT);
			db.execSQL(CREATE_STOP_TABLE_STMT);
			db.execSQL(CREATE_DIRECTION_TABLE_STMT);
			db.execSQL(CREATE_DIRECTION_STOP_MAPPING_TABLE);
			db.execSQL(CREATE_FAVORITE_STOP_TABLE);
			db.execSQL(CREATE_ROUTE_STATS_TABLE);
			db.execSQL(CREATE_ROUTE_PATH_TABLE);
			db.execSQL(CREATE_ROUTE_DIRECTION_FAVORITE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(oldVersion <= 1 && newVersion >= 2) {
				// The added direction_title column is plain nullable text, unlike the not-null
				// column in CREATE_STOP_TABLE_STMT, so upgraded and newly created databases differ
				// on this constraint.
				String addColumn = "ALTER TABLE " + STOP_TABLE.STOP_TABLE_NAME + " add column "
			           + STOP_TABLE.FAVORITE_DIRECTION_TITLE_COLUMN + " text;";
				db.execSQL(addColumn);
			}
			
			if(oldVersion <= 2 && newVersion >= 3) {
				// SQLite fills a newly added column with its default for rows already present, so
				// existing stats rows read 'false' after this step.
				String addColumn = "ALTER TABLE " + ROUTE_DATA_STATS.ROUTE_STATS_TABLE_NAME
						+ " add column " + ROUTE_DATA_STATS.HAS_ALL_DIRECTIONS
						+ " text DEFAULT 'false';";
				
				db.execSQL(addColumn);
				
			}
		}
	}
}
