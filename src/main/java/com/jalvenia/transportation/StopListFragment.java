package com.jalvenia.transportation;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.jalvenia.transportation.database.RouteProviderMetaData;
import com.jalvenia.transportation.util.LocationHelper;

import java.util.Map;

/**
 * Lists the stops for one route and direction, scrolls to the stop nearest the device, and saves
 * favorite toggles when paused.
 */
public class StopListFragment extends BaseFragment
{
  
  public static final String DIRECTION_INTENT_EXTRA = "direction";
  
  public static final String ROUTE_TITLE_INTENT_EXTRA = "route_title";
  
  public static final String FRAGMENT_TAG = "stops";
  
  public static final String ROUTE_INTENT_EXTRA = "route";
  
  public static final String ROUTE_COLOR_EXTRA = "color";
  
  public static final String ROUTE_OPPOSITE_COLOR_EXTRA = "opposite_color";
  
  /**
   * Log tag
   */
  private static final String LOG_TAG = StopListFragment.class.getSimpleName();
  
  private ActionBar mActionBar;
  
  /**
   * String representations of the args passed to this fragment.
   */
  private String mDirection, mRoute, mColor, mOppositeColor, mRouteTitle;
  
  private boolean mReloadInstanceState;
  
  /**
   * Cursor that loads the stop list
   */
  private Cursor mStopCursor;
  
  /**
   * Observes changes to the database so that the list can be udpated
   */
  private StopContentObserver mStopContentObserver;
  
  private StopsCursorAdapter mAdapter;

  public static StopListFragment newInstance(Bundle args)
  {
    StopListFragment f = new StopListFragment();
    f.setArguments(args);
    return f;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    Bundle args = getArguments();

    mRoute = args.getString(ROUTE_INTENT_EXTRA);
    mDirection = args.getString(DIRECTION_INTENT_EXTRA);
    mColor = args.getString(ROUTE_COLOR_EXTRA);
    mOppositeColor = args.getString(ROUTE_OPPOSITE_COLOR_EXTRA);
    mRouteTitle = args.getString(ROUTE_TITLE_INTENT_EXTRA);

    Log.d(LOG_TAG, "reloadingInstanceState: [" + mRoute + ", " + mDirection + ", " + mColor + ", " + mOppositeColor
        + "]");
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    Log.d(LOG_TAG, "onActivityCreated");
    mActionBar = getSherlockActivity().getSupportActionBar();
    mActionBar.setDisplayHomeAsUpEnabled(true);
    mActionBar.setTitle(mRoute);
    mActionBar.setSubtitle(mDirection);
    // show the route and direction in the title views
    TextView tv = (TextView) getView().findViewById(R.id.action_bar_title_level_1);
    tv.setText(mRoute);
    TextView directionView = (TextView) getView().findViewById(R.id.action_bar_title_level_2);
    directionView.setText(mDirection);
    
    // query for the stops of this direction and route
    Uri contentUri = Uri.withAppendedPath(
        RouteProviderMetaData.StopTableMetaData.CONTENT_URI,
        "directions/" + Uri.encode(mDirection) + "/routes/" + Uri.encode(mRoute)
        );
    // get a cursor for the stops data; the one of an earlier view is closed first
    if (mStopCursor != null)
    {
      mStopCursor.close();
    }
    mStopCursor = getSherlockActivity().getContentResolver().query(
        contentUri, null, null, null, null);
    
    mStopContentObserver = new StopContentObserver(new Handler());
    // The observer and adapter both rely on this cursor; the last one is closed in onDestroy.
    mStopCursor.registerContentObserver(mStopContentObserver);
    
    // get the index of the closest stop
    int listStopIndex = findClosestStopIndexIn(mStopCursor);
    
    // get the listview
    ListView lv = (ListView) getView().findViewById(R.id.stops_listview);
    // apply an item click listener (to help go to predictions for stop)
    lv.setOnItemClickListener(onStopClickListener);
    // get an adapter that will display the list properly
    mAdapter = new StopsCursorAdapter(getSherlockActivity(), mStopCursor);
    // set the adapter on the listview
    lv.setAdapter(mAdapter);
    mAdapter.notifyDataSetChanged();
    // scroll to the closest stop
    lv.setSelection(listStopIndex);
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view;
    view = inflater.inflate(R.layout.stop_list, container, false);
    if (getResources().getBoolean(R.bool.IS_PRO) || isPremium())
    {
      removeAdView((ViewGroup) view);
    }
    return view;
  }
  
  private AdapterView.OnItemClickListener onStopClickListener = new AdapterView.OnItemClickListener()
      {
    
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
          // The list position maps directly onto the cursor row, because the adapter is backed by
          // this same cursor.
          mStopCursor.moveToPosition(position);
          // obtain the id and title of the clicked item
          String stopId = mStopCursor.getString(mStopCursor
              .getColumnIndex("stop_id"));
          String stopName = mStopCursor.getString(mStopCursor
              .getColumnIndex("stop_title"));
          // only query for the stop tag if the stop id is not set
          String stopTag = null;
          // The stop tag is passed only when there is no stop id, so the prediction screen can use
          // the tag in that case.
          if (stopId == null || "".equals(stopId))
          {
            stopTag = mStopCursor.getString(mStopCursor
                .getColumnIndex("stop_tag"));
          }
          FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager()
              .beginTransaction();
          Bundle fragArgs = new Bundle();
          fragArgs.putString("ROUTE_INTENT_EXTRA", mRoute);
          fragArgs.putString("STOP_ID_INTENT_EXTRA", stopId);
          fragArgs.putString("DIRECTION_INTENT_EXTRA", mDirection);
          fragArgs.putString("ROUTE_COLOR_EXTRA", mColor);
          fragArgs.putString("ROUTE_OPPOSITE_COLOR_EXTRA", mOppositeColor);
          fragArgs.putString("ROUTE_STOP_NAME_EXTRA", stopName);
          if (stopTag != null)
          {
            fragArgs.putString("ROUTE_STOP_TAG_EXTRA", stopTag);
          }
          Fragment f = RoutePredictionFragment.newInstance(fragArgs);
          ft.replace(R.id.my_container, f, "prediction");
          // Added to the back stack so that Back returns to this stop list.
          ft.addToBackStack(StopListFragment.FRAGMENT_TAG);
          ft.commit();
        }
      };
      
      /**
       * Only stops whose favorite toggle was changed are written, using one update per stop keyed
       * by stop tag and route.
       */
      @Override
      public void onPause()
      {
        super.onPause();
        /**
         * Commit favorite stop info to database
         */
        Map<String, Integer> favorites = mAdapter.getFavoriteMap();
        int numFavorites = favorites.size();
        Log.d(LOG_TAG, "Number of favorites to commit: " + numFavorites);

        if (numFavorites > 0)
        {
          for (String stopTag : favorites.keySet())
          {
            StringBuilder sb = new StringBuilder();
            ContentValues values = new ContentValues();
            values.put("favorite",
                favorites.get(stopTag));
            // A favorite keeps this direction title; clearing it stores an empty direction title.
            if (favorites.get(stopTag) == 1)
            {
              values.put("direction_title",
                  mDirection);
            }
            else
            {
              values.put("direction_title", "");
            }
            String where = sb.append("stop_tag")
                .append("=? AND ").append("stop_route_tag")
                .append("=?").toString();
            String[] whereArgs = { stopTag, mRoute };
            getSherlockActivity().getContentResolver().update(
                RouteProviderMetaData.FavoriteStopMetaData.CONTENT_URI,
                values,
                where,
                whereArgs);
          }
        }
      }

  @Override
  public void onStop()
  {
    super.onStop();
  }


  /**
   * The cursor is closed here and not in onPause, because it is still needed when the fragment
   * resumes.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    if (mStopCursor != null)
    {
      mStopCursor.close();
    }
  }
  
  /**
   * Returns the index of the closest stop in the cursor and moves the cursor back to its first row.
   */
  protected int findClosestStopIndexIn(Cursor c)
  {
    int index = 0;
    double stopLat = 0, stopLong = 0;
    // The starting distance is large enough that the first stop with a known location always
    // becomes the closest.
    float distance = 0f, closestDistance = 1000000000f;
    
    Location bestLocation = LocationHelper.getLocationHelper().getCurrentBestKnownLocation(getSherlockActivity());
    
    // ensure we got something back
    if (c != null && c.moveToFirst())
    {
      // if a valid location is provided then try to find the closest stop
      // otherwise we'll just return the first stop in the list
      if (bestLocation != null)
      {
        do
        {
          float[] results = new float[3];
          // Coordinates are stored as strings; a value that is not numeric makes Double.valueOf
          // throw.
          stopLat = Double.valueOf(c.getString(c
              .getColumnIndex("stop_latitude")));
          stopLong = Double.valueOf(c.getString(c
              .getColumnIndex("stop_longitude")));
          Location.distanceBetween(bestLocation.getLatitude(),
              bestLocation.getLongitude(), stopLat, stopLong, results);
          distance = results[0];
          // Strict less-than means that, when two stops are at the same distance, the earlier row
          // wins.
          if (distance < closestDistance)
          {
            index = c.getPosition();
            closestDistance = distance;
          }
        }
        while (c.moveToNext());
        // The cursor is shared with the adapter, so it is moved back to the first row after the
        // scan.
        c.moveToFirst();
      }
    }
    
    return index;
  }
  
  private class StopContentObserver extends ContentObserver
  {
    
    public StopContentObserver(Handler handler)
    {
      super(handler);
    }
    
    @Override
    public void onChange(boolean selfChange)
    {
      super.onChange(selfChange);
      // A change in the observed data only triggers a redraw; the cursor itself is not requeried
      // here.
      mAdapter.notifyDataSetChanged();
    }
    
  }
  
}
