/*
 * Turns a cursor of stop rows into StopOverlayItem markers and, when a marker is tapped, outlines
 * that stop with a small square and asks the hosting RouteMapActivity to fetch arrival predictions
 * for it. The base constructor builds the item list from the cursor and calls populate before this
 * class's own fields are set, so the list builder can rely only on its argument. The cursor is
 * closed once it has been read. The path overlay passed in receives the square's points, and the
 * map view is invalidated to show them.
 */
package com.jalvenia.transportation.map;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.jalvenia.transportation.PredictionAsyncTask;
import com.jalvenia.transportation.RouteMapActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * RouteMapActivity에서 각 경로의 정류장 마커를 표시한다.
 */
public class RouteStopsOverlay extends GenericItemizedOverlay<Cursor> {
	private static final String LOG_TAG = RouteStopsOverlay.class
			.getSimpleName();
	private AlertDialog mDialog;
	private Context mContext;
	private final PathOverlay mTargetStopPathOverlay;
	private MapView mMapView;

	/**
	 * The context must be a RouteMapActivity, because onTap casts it to one.
	 */
	public RouteStopsOverlay(Context context, Cursor cursor,
			Drawable defaultMarker, MapView view, PathOverlay targetStopOverlay) {
		super(cursor, defaultMarker);
		mContext = context;
		mTargetStopPathOverlay = targetStopOverlay;
		mMapView = view;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int size() {
		return mItems.size();
	}

	@Override
	protected List<OverlayItem> createOverlayItemListFrom(Cursor stopCursor) {

		/**
		 * 정류장의 개수만큼 리스트를 만든다.
		 */
		List<OverlayItem> items = new ArrayList<OverlayItem>();

		/**
		 * 쿼리에 결과값이 있는 지.
		 */
		if (stopCursor != null) {
			// An empty cursor skips the loop and yields an empty list, and a null cursor returns
			// an empty list without closing anything.
			if (stopCursor.moveToFirst()) {
				// Double.parseDouble throws if a coordinate column holds null or non-numeric text,
				// so every row needs both coordinates.
				do {
					/**
					 * 정류장의 위도와 경도 값을 전달받는다.
					 */
					double lat = Double.parseDouble(stopCursor.getString(
							stopCursor
									.getColumnIndex("stop_latitude")));
					double lon = Double.parseDouble(stopCursor.getString(
							stopCursor
									.getColumnIndex("stop_longitude")));
					/**
					 * stop_tag값과 정류장 이름을 가져온다.stop_tag는 정류장들 간의 고유한 태그를 가지고 있고, title은
					 * 단순 이름만을 가지고 있다.
					 */
					String title = stopCursor.getString(stopCursor
							.getColumnIndex("stop_title"));
					String stopTag = stopCursor.getString(stopCursor
							.getColumnIndex("stop_tag"));
					String route = stopCursor.getString(stopCursor
							.getColumnIndex("stop_route_tag"));
					String stopId = stopCursor.getString(stopCursor
							.getColumnIndex("stop_id"));

					// Degrees are scaled to microdegrees and truncated, e.g. a latitude of 37.5
					// becomes 37500000.
					GeoPoint point = new GeoPoint((int) (lat * 1E6),
							(int) (lon * 1E6));

					/**
					 * 오버레이 아이템을 만든다.
					 */
					OverlayItem item = new StopOverlayItem(point, title, title,
							route, stopTag, stopId);

					/**
					 * 리스트 목록에 오버레이 아이템을 추가한다.
					 */
					items.add(item);
				} while (stopCursor.moveToNext());
			}
			// The cursor is closed here, so the caller must not read it after constructing this
			// overlay.
			stopCursor.close();
		}

		return items;
	}

	@Override
	protected boolean onTap(int i) {

		// An out-of-range index does nothing, but the method still returns true.
		if (i < mItems.size()) {
			/**
			 * 마커를 클릭했을 때의 오버레이 아이템 정보를 가져오고 text 다이얼로그를 만들어준다.
			 */
			OverlayItem item = mItems.get(i);
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle(item.getTitle());
			// Clearing the shared path first removes the square around any stop tapped before.
			mTargetStopPathOverlay.removeAll();

			// 선택한 정류장 둘레에 사각형을 그린다
			float diff = 0.0005f;
			// The square's half-width is 0.0005 degrees, about 500 microdegrees. The five points
			// start at the corner with the lowest latitude and longitude, go round the square, and
			// end back at that corner so the path closes.
			mTargetStopPathOverlay.addGeoPoint(new GeoPoint(item.getPoint().getLatitudeE6() - (int) (diff * 1000000), item.getPoint().getLongitudeE6() - (int) (diff * 1000000)));
			mTargetStopPathOverlay.addGeoPoint(new GeoPoint(item.getPoint().getLatitudeE6() + (int) (diff * 1000000), item.getPoint().getLongitudeE6() - (int) (diff * 1000000)));
			mTargetStopPathOverlay.addGeoPoint(new GeoPoint(item.getPoint().getLatitudeE6() + (int) (diff * 1000000), item.getPoint().getLongitudeE6() + (int) (diff * 1000000)));
			mTargetStopPathOverlay.addGeoPoint(new GeoPoint(item.getPoint().getLatitudeE6() - (int) (diff * 1000000), item.getPoint().getLongitudeE6() + (int) (diff * 1000000)));
			mTargetStopPathOverlay.addGeoPoint(new GeoPoint(item.getPoint().getLatitudeE6() - (int) (diff * 1000000), item.getPoint().getLongitudeE6() - (int) (diff * 1000000)));

			// Invalidating makes the map view redraw so the new square appears.
			mMapView.invalidate();
			/**
			 * 도착 예측 요청에 필요한 정류장 정보를 넣어준다.
			 */
			Bundle args = new Bundle();

			// The casts below hold because createOverlayItemListFrom creates only StopOverlayItem
			// objects.
			args.putInt("LOADER_TYPE_ARGS_KEY", PredictionAsyncTask.LOAD_SINGLE_STOP);

			args.putString("STOP_TAG_ARG_KEY",
					((StopOverlayItem) item).mStopTag);

			args.putString("ROUTE_ARGS_KEY",
					((StopOverlayItem) item).mRoute);

			args.putString("STOP_ID_ARGS_KEY",
					((StopOverlayItem) item).mStopId);

			/**
			 * 정류장의 태그가 있을 때만 태그를 사용하도록 표시한다.
			 */
			if (((StopOverlayItem) item).mStopTag != null)
				args.putBoolean("USE_STOP_TAG_ARG_KEY", true);

			((RouteMapActivity) mContext).launchPredictionAsyncTask(args);

		}

		// Returning true marks every tap as handled.
		return true;
	}

	/**
	 * This acts only when mDialog has been set and is on screen.
	 */
	public void onActivityPaused() {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
	}

	/**
	 * 정류장의 태그 정보를 담고있는 오버레이 아이템이다.
	 */
	public static class StopOverlayItem extends OverlayItem {

		/**
		 * Route tag, stop tag and stop id are copied into the prediction request Bundle when this
		 * stop is tapped.
		 */
		public String mRoute;
		public String mStopTag;
		public String mStopId;

		public StopOverlayItem(GeoPoint point, String title, String snippet,
				String route, String stopTag, String stopId) {
			super(point, title, snippet);
			mRoute = route;
			mStopTag = stopTag;
			mStopId = stopId;
		}
	}
}
