/*
 * Collects the string names used to reach the bus route data: the database and table names, plus
 * one nested class per table holding its column names, projections, sort order, MIME types and
 * content URI. Every nested class has only static members and a private constructor. Constructing
 * RouteProviderMetaData first reads the authority from the app's string resources into AUTHORITY,
 * then creates each nested class, whose constructor builds that table's CONTENT_URI from
 * AUTHORITY. Until that outer constructor has run, AUTHORITY and every CONTENT_URI are null, so it
 * must run before any URI is used; each later call reads the resource again and reassigns them
 * all.
 */
package com.jalvenia.transportation.database;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.jalvenia.transportation.BusScheduleApplication;
import com.jalvenia.transportation.R;

public class RouteProviderMetaData {

	/**
	 * These top-level table names repeat the TABLE_NAME values of the nested classes, for example
	 * STOP_TABLE_NAME and StopTableMetaData.TABLE_NAME are both stop_table, so renaming a table
	 * means changing both places.
	 */
	public static final String DATABASE_NAME = "bus_route_db";
	public static final String ROUTE_TABLE_NAME = "route_table";
	public static final String STOP_TABLE_NAME = "stop_table";
	public static final String DIRECTION_TABLE_NAME = "direction_table";
	public static final String DIRECTION_STOP_MAPPING_TABLE_NAME = "direction_stop_table";
	/**
	 * RoutePathMetaData declares no TABLE_NAME, so this constant is the only table name given for
	 * path rows.
	 */
	public static final String PATH_TABLE_NAME = "route_path_table";
	
	/**
	 * Left non-final so the constructor can fill it from the string resource; it is null before
	 * then, and each CONTENT_URI takes whatever value it holds when its nested constructor runs.
	 */
	public static String AUTHORITY;

	/*
	 * Tables
	 */
	public RouteTableMetaData mTableMetaData;
	/**
	 * The nested classes carry no instance data, so these references hold nothing of their own;
	 * creating them is what runs the private constructors that assign each static CONTENT_URI.
	 */
	public StopTableMetaData mStopTableMetaData;
	public DirectionTableMetaData mDirectionTableMetaData;
	public DirectionStopMappingMetaData mDirectionStopMappingMetaData;
	public FavoriteStopMetaData mFavoriteStopMetaData;
	public RouteStatsMetaData mRouteStatsMetaData;
	public RoutePathMetaData mRoutePathMetaData;
	public RouteFavoriteMetaData mRouteFavoriteMetaData;
	
	public RouteProviderMetaData() {
		AUTHORITY = BusScheduleApplication.getInstance().getResources().getString(R.string.authority);
		mTableMetaData = new RouteTableMetaData();
		mStopTableMetaData = new StopTableMetaData();
		mDirectionTableMetaData = new DirectionTableMetaData();
		mDirectionStopMappingMetaData = new DirectionStopMappingMetaData();
		mFavoriteStopMetaData = new FavoriteStopMetaData();
		mRouteStatsMetaData = new RouteStatsMetaData();
		mRoutePathMetaData = new RoutePathMetaData();
		mRouteFavoriteMetaData = new RouteFavoriteMetaData();
	}

	public static final class RouteFavoriteMetaData implements BaseColumns {
		private RouteFavoriteMetaData() {
			CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/route_favorite");
		}

		public static final String TABLE_NAME = "favorite_route_direction_table";
		public static Uri CONTENT_URI;
		/**
		 * With the platform base type this resolves to
		 * vnd.android.cursor.dir/vnd.jalvenia.route_favorite for a set of rows, while
		 * CONTENT_ITEM_TYPE uses vnd.android.cursor.item for one row; every nested class follows
		 * this pattern.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.jalvenia.route_favorite";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.jalvenia.route_favorite";

		/**
		 * BaseColumns._ID is _id, the key the favorites fragment matches with its _id=?
		 * selections.
		 */
		public static final String ID_COLUMN = BaseColumns._ID;
		public static final String ROUTE_TAG_COLUMN = "route_tag";
		public static final String DIRECTION_COLUMN = "direction_title";
		public static final String FAVORITE_ORDER_COLUMN = "favorite_order";

		public static final String DEFAULT_SORT_ORDER = "modified DESC";

		public static final String[] PROJECTION = { ID_COLUMN, ROUTE_TAG_COLUMN, DIRECTION_COLUMN,
				FAVORITE_ORDER_COLUMN };

		/**
		 * Adds the route table's color and opposite_color names, which are not declared among this
		 * table's columns, so a cursor built with this projection needs those two columns supplied
		 * from route data.
		 */
		public static final String[] PROJECTION_WITH_COLOR = { ID_COLUMN, ROUTE_TAG_COLUMN, DIRECTION_COLUMN,
				FAVORITE_ORDER_COLUMN, RouteTableMetaData.COLOR_COLUMN, RouteTableMetaData.OPPOSITE_COLOR_COLUMN };
	}

	public static final class RoutePathMetaData implements BaseColumns {
		private RoutePathMetaData() {
			CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/path");
		}

		public static Uri CONTENT_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.jalvenia.path";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.jalvenia.path";

		public static final String ID_COLUMN = BaseColumns._ID;
		public static final String ROUTE_TAG_COLUMN = "route_tag";
		/**
		 * Each path row holds one latitude and longitude for a route, grouped by path_segment_id.
		 */
		public static final String PATH_SEGMENT_ID_COLUMN = "path_segment_id";
		public static final String LATITUDE_COLUMN = "latitude";
		public static final String LONGITUDE_COLUMN = "longitude";

		public static final String DEFAULT_SORT_ORDER = "modified DESC";

		public static final String[] PROJECTION = { ID_COLUMN, ROUTE_TAG_COLUMN,
				PATH_SEGMENT_ID_COLUMN, LATITUDE_COLUMN, LONGITUDE_COLUMN };
	}

	public static final class RouteStatsMetaData implements BaseColumns {
		private RouteStatsMetaData() {
			CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/route_stats");
		}

		public static final String TABLE_NAME = "route_stats_table";
		public static Uri CONTENT_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.jalvenia.routestats";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.jalvenia.routestats";

		public static final String ID_COLUMN = BaseColumns._ID;
		/**
		 * Stats rows are keyed by route_tag, the same value used by the favorites and path tables.
		 */
		public static final String ROUTE_TAG_COLUMN = "route_tag";
		public static final String DOWNLOAD_DATE_COLUMN = "date_downloaded";
		public static final String DOWNLOADED_COLUMN = "downloaded";
		public static final String HAS_ALL_DIRECTIONS_COLUMN = "has_all_directions";

		public static final String DEFAULT_SORT_ORDER = "modified DESC";

		public static final String[] PROJECTION = { ID_COLUMN, ROUTE_TAG_COLUMN,
				DOWNLOAD_DATE_COLUMN, DOWNLOADED_COLUMN, HAS_ALL_DIRECTIONS_COLUMN };
	}

	public static final class FavoriteStopMetaData implements BaseColumns {
		private FavoriteStopMetaData() {
			CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favoritestop");
		}

		public static final String TABLE_NAME = "favorite_stop_table";
		public static Uri CONTENT_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.jalvenia.favoritestop";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.jalvenia.favoritestop";

		public static final String ID_COLUMN = BaseColumns._ID;
		public static final String STOP_ID_COLUMN = "stop_id";
		public static final String STOP_TITLE_COLUMN = "stop_title";
		public static final String STOP_TAG_COLUMN = "stop_tag";
		/**
		 * Named route_tag here, unlike the stop table's stop_route_tag; the favorites fragment
		 * reads a favorite's route through StopTableMetaData.ROUTE_TAG_COLUMN, so the favorites
		 * cursor must expose stop_route_tag.
		 */
		public static final String ROUTE_TAG_COLUMN = "route_tag";
		public static final String ORDER_COLUMN = "favorite_order";
		/**
		 * The value is direction_tag_column, not direction_tag as in the direction and mapping
		 * tables.
		 */
		public static final String DIRECTION_TAG_COLUMN = "direction_tag_column";
		/**
		 * Same value, direction_title, as DirectionTableMetaData.TITLE_COLUMN and
		 * StopTableMetaData.FAVORITE_DIRECTION_TITLE.
		 */
		public static final String DIRECTION_TITLE_COLUMN = "direction_title";
		public static final String COLOR_COLUMN = "color";
		public static final String OPPOSITE_COLOR_COLUMN = "opposite_color";

		public static final String DEFAULT_SORT_ORDER = "modified DESC";
	}

	public static final class DirectionStopMappingMetaData implements BaseColumns {
		private DirectionStopMappingMetaData() {
			CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dirmapping");
		}

		public static final String TABLE_NAME = "direction_stop_table";
		public static Uri CONTENT_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.jalvenia.dirmapping";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.jalvenia.dirmapping";

		public static final String ID_COLUMN = BaseColumns._ID;
		public static final String DIRECTION_TAG_COLUMN = "direction_tag";
		/**
		 * Same value as StopTableMetaData.TAG_COLUMN, just as DIRECTION_TAG_COLUMN matches
		 * DirectionTableMetaData.TAG_COLUMN, so a mapping row carries one direction tag and one
		 * stop tag.
		 */
		public static final String STOP_TAG = "stop_tag";

		public static final String DEFAULT_SORT_ORDER = "modified DESC";
	}

	public static final class DirectionTableMetaData implements BaseColumns {
		private DirectionTableMetaData() {
			CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/directions");
		}

		public static final String TABLE_NAME = "direction_table";
		public static Uri CONTENT_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.jalvenia.direction";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.jalvenia.direction";

		public static final String ID_COLUMN = BaseColumns._ID;
		public static final String TAG_COLUMN = "direction_tag";
		/**
		 * Prefixed direction_route_tag, unlike the plain route_tag of the favorites, stats and
		 * path tables.
		 */
		public static final String ROUTE_TAG_COLUMN = "direction_route_tag";
		public static final String TITLE_COLUMN = "direction_title";
		public static final String NAME_COLUMN = "direction_name";
		public static final String UI_COLUMN = "direction_ui_column";

		public static final String DEFAULT_SORT_ORDER = "modified DESC";
	}

	public static final class StopTableMetaData implements BaseColumns {
		private StopTableMetaData() {
			CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/stops");
		}

		public static final String TABLE_NAME = "stop_table";
		public static Uri CONTENT_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.jalvenia.stop";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.jalvenia.stop";

		public static final String ID_COLUMN = BaseColumns._ID;
		public static final String TAG_COLUMN = "stop_tag";
		public static final String ROUTE_TAG_COLUMN = "stop_route_tag";
		public static final String LATITUDE_COLUMN = "stop_latitude";
		public static final String LONGITUDE_COLUMN = "stop_longitude";
		public static final String TITLE_COLUMN = "stop_title";
		/**
		 * The favorites fragment writes its descending list positions to this stop_order column
		 * through the favorite stop URI.
		 */
		public static final String ORDER_COLUMN = "stop_order";
		public static final String STOP_ID_COLUMN = "stop_id";
		/**
		 * The favorites fragment sets this to 0, together with stop_order, for each favorite the
		 * user removed.
		 */
		public static final String FAVORITE_COLUMN = "favorite";
		/**
		 * Shares the name direction_title with the direction table's title column; the favorites
		 * fragment reads a favorite's direction through it.
		 */
		public static final String FAVORITE_DIRECTION_TITLE = "direction_title";

		public static final String DEFAULT_SORT_ORDER = "modified DESC";
	}

	public static final class RouteTableMetaData implements BaseColumns {
		private RouteTableMetaData() {
			CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/routes");
		}

		public static final String TABLE_NAME = "route_table";
		public static Uri CONTENT_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.jalvenia.route";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.jalvenia.route";

		/**
		 * Columns from the database.
		 */
		public static final String ID_COLUMN = BaseColumns._ID;
		public static final String TAG_COLUMN = "tag";
		public static final String TITLE_COLUMN = "title";
		public static final String COLOR_COLUMN = "color";
		public static final String OPPOSITE_COLOR_COLUMN = "opposite_color";
		/**
		 * Four columns giving each route's latitude and longitude limits.
		 */
		public static final String MIN_LATITUDE_COLUMN = "min_latitude";
		public static final String MAX_LATITUDE_COLUMN = "max_latitude";
		public static final String MIN_LONGITUDE_COLUMN = "min_longitude";
		public static final String MAX_LONGITUDE_COLUMN = "max_longitude";

		public static final String DEFAULT_SORT_ORDER = "modified DESC";
	}
}
