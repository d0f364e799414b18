package com.jalvenia.transportation;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.jalvenia.transportation.database.RouteProviderMetaData.DirectionTableMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.RoutePathMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.StopTableMetaData;
import com.jalvenia.transportation.map.CursorAsyncTask;
import com.jalvenia.transportation.map.PathOverlay;
import com.jalvenia.transportation.map.PathOverlayGroup;
import com.jalvenia.transportation.map.RoutePathAsyncTask;
import com.jalvenia.transportation.map.RouteStopsOverlay;
import com.jalvenia.transportation.map.VehicleLocationsOverlay;
import com.jalvenia.transportation.model.RoutePrediction;
import com.jalvenia.transportation.model.VehicleLocation;
import com.jalvenia.transportation.network.VehicleLocationLoader;
import com.jalvenia.transportation.util.PredictionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Map of one route direction around a stop: the direction's stops, the route path and the
 * vehicles running in that direction. Tapping a stop outlines it and shows its predictions.
 */
public class RouteMapActivity extends BaseActivity
{
  public static final String ROUTE_INTENT_EXTRA = "ROUTE_INTENT_EXTRA";
  public static final String DIRECTION_INTENT_EXTRA = "DIRECTION_INTENT_EXTRA";
  public static final String ROUTE_TITLE_INTENT_EXTRA = "ROUTE_TITLE_INTENT_EXTRA";
  public static final String STOP_TAG_INTENT_EXTRA = "STOP_TAG_INTENT_EXTRA";
  /** double[]{latitude, longitude} of the stop the map is centred on. */
  public static final String STOP_LOC_INTENT_EXTRA = "STOP_LOC_INTENT_EXTRA";

  private static final int ZOOM_LEVEL = 16;

  private String mRoute;

  private String mDirection;

  private MapView mMapView;

  private TextView mPredictionTv;

  private PathOverlayGroup mPathOverlayGroup;

  /** The outline RouteStopsOverlay draws around the tapped stop. */
  private PathOverlay mTargetStopPathOverlay;

  private RouteStopsOverlay mStopsOverlay;

  private PredictionAsyncTask mPredictionTask;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.route_map_activity);

    Intent intent = getIntent();
    mRoute = intent.getStringExtra(ROUTE_INTENT_EXTRA);
    mDirection = intent.getStringExtra(DIRECTION_INTENT_EXTRA);

    getSupportActionBar().setTitle(intent.getStringExtra(ROUTE_TITLE_INTENT_EXTRA));
    getSupportActionBar().setSubtitle(mDirection);

    mPredictionTv = (TextView) findViewById(R.id.map_prediction_tv);
    mMapView = (MapView) findViewById(R.id.map_view);
    mMapView.setBuiltInZoomControls(true);
    mMapView.getController().setZoom(ZOOM_LEVEL);
    double[] stopLoc = intent.getDoubleArrayExtra(STOP_LOC_INTENT_EXTRA);
    if (stopLoc != null)
    {
      mMapView.getController().setCenter(new GeoPoint((int) (stopLoc[0] * 1E6), (int) (stopLoc[1] * 1E6)));
    }

    // Bottom to top: the route path, the tapped-stop outline, the stops, then the vehicles.
    mPathOverlayGroup = new PathOverlayGroup();
    mTargetStopPathOverlay = new PathOverlay();
    mMapView.getOverlays().add(mPathOverlayGroup);
    mMapView.getOverlays().add(mTargetStopPathOverlay);

    loadStops();
    loadPath();
    loadVehicles();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    if (mStopsOverlay != null)
    {
      mStopsOverlay.onActivityPaused();
    }
  }

  /**
   * Loads the predictions of the stop the arguments name (the PredictionAsyncTask keys) and shows
   * them under the map.
   */
  public void launchPredictionAsyncTask(Bundle args)
  {
    // Only the last tapped stop's answer is shown.
    if (mPredictionTask != null)
    {
      mPredictionTask.cancel(true);
    }
    final String route = args.getString(PredictionAsyncTask.ROUTE_ARGS_KEY);
    mPredictionTv.setText(R.string.map_loading_prediction);
    mPredictionTask = new PredictionAsyncTask(this, args)
    {
      @Override
      protected void onPostExecute(List<RoutePrediction> predictions)
      {
        showPrediction(predictions, route);
      }
    };
    mPredictionTask.execute();
  }

  private void showPrediction(List<RoutePrediction> predictions, String route)
  {
    if (predictions == null || predictions.isEmpty())
    {
      mPredictionTv.setText(R.string.cant_load_prediction);
      return;
    }
    // A stop id request answers for every route at the stop; this map shows its own route.
    RoutePrediction prediction = predictions.get(0);
    for (RoutePrediction p : predictions)
    {
      if (p.getRouteTag().equals(route))
      {
        prediction = p;
        break;
      }
    }
    mPredictionTv.setText(prediction.getStopTitle() + "\n"
        + PredictionHelper.createPredictionStringFrom(prediction.getPredictionList()));
  }

  private void loadStops()
  {
    Uri stopsUri = Uri.withAppendedPath(StopTableMetaData.CONTENT_URI,
        "directions/" + Uri.encode(mDirection) + "/routes/" + Uri.encode(mRoute));
    CursorAsyncTask task = new CursorAsyncTask(getContentResolver(), stopsUri, null, null, null, null);
    task.setLoadFinishedCallback(new CursorAsyncTask.OnCursorLoadFinished()
    {
      @Override
      public void onCursorLoadFinished(Cursor cursor)
      {
        // The overlay reads and closes the cursor.
        mStopsOverlay = new RouteStopsOverlay(RouteMapActivity.this, cursor,
            getResources().getDrawable(R.drawable.stop_marker), mMapView, mTargetStopPathOverlay);
        mMapView.getOverlays().add(mMapView.getOverlays().indexOf(mTargetStopPathOverlay) + 1, mStopsOverlay);
        mMapView.invalidate();
      }
    });
    task.execute();
  }

  /**
   * The path rows come in the order they were stored; each path segment becomes one line.
   */
  private void loadPath()
  {
    RoutePathAsyncTask task = new RoutePathAsyncTask(this);
    task.setWorkFinishedCallback(new RoutePathAsyncTask.OnWorkLoadFinished()
    {
      @Override
      public void onPathLoadFinished(Cursor cursor)
      {
        if (cursor == null)
        {
          return;
        }
        String segmentId = null;
        PathOverlay segment = null;
        if (cursor.moveToFirst())
        {
          do
          {
            String rowSegmentId = cursor.getString(cursor.getColumnIndex(RoutePathMetaData.PATH_SEGMENT_ID_COLUMN));
            if (segment == null || !rowSegmentId.equals(segmentId))
            {
              segmentId = rowSegmentId;
              segment = new PathOverlay();
              mPathOverlayGroup.addPathOverlay(segment);
            }
            double lat = Double.parseDouble(cursor.getString(cursor.getColumnIndex(RoutePathMetaData.LATITUDE_COLUMN)));
            double lon = Double.parseDouble(cursor.getString(cursor.getColumnIndex(RoutePathMetaData.LONGITUDE_COLUMN)));
            segment.addGeoPoint(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
          } while (cursor.moveToNext());
        }
        cursor.close();
        mMapView.invalidate();
      }
    });
    task.execute(mRoute);
  }

  /**
   * Finds the tags of this direction, then loads the route's vehicles and keeps those running
   * under one of them.
   */
  private void loadVehicles()
  {
    CursorAsyncTask task = new CursorAsyncTask(getContentResolver(), DirectionTableMetaData.CONTENT_URI,
        new String[] { DirectionTableMetaData.TAG_COLUMN },
        DirectionTableMetaData.ROUTE_TAG_COLUMN + "=? AND " + DirectionTableMetaData.TITLE_COLUMN + "=?",
        new String[] { mRoute, mDirection }, null);
    task.setLoadFinishedCallback(new CursorAsyncTask.OnCursorLoadFinished()
    {
      @Override
      public void onCursorLoadFinished(Cursor cursor)
      {
        final Set<String> directionTags = new HashSet<String>();
        if (cursor != null)
        {
          if (cursor.moveToFirst())
          {
            do
            {
              directionTags.add(cursor.getString(0));
            } while (cursor.moveToNext());
          }
          cursor.close();
        }
        VehicleLocationLoader loader = new VehicleLocationLoader(getString(R.string.agency), mRoute, "0");
        loader.setLoadingFinishedHandle(new VehicleLocationLoader.OnVehicleLoadFinished()
        {
          @Override
          public void onVehicleLoadFinished(List<VehicleLocation> locations)
          {
            List<VehicleLocation> headingOurWay = new ArrayList<VehicleLocation>();
            for (VehicleLocation vehicle : locations)
            {
              if (directionTags.contains(vehicle.mDirectionTag))
              {
                headingOurWay.add(vehicle);
              }
            }
            mMapView.getOverlays().add(new VehicleLocationsOverlay(headingOurWay,
                getResources().getDrawable(R.drawable.vehicle_marker)));
            mMapView.invalidate();
          }
        });
        loader.execute();
      }
    });
    task.execute();
  }
}
