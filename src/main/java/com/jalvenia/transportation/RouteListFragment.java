/*
 * Lets the user pick a route, a direction and a stop through three cascading spinners filled by
 * cursor loaders, then fetches and shows predicted arrival or departure times for the chosen stop.
 * Choosing a route reloads directions, and choosing a direction reloads stops and checks whether
 * that direction is a favorite. The stop loader selects the nearest stop, which triggers a
 * prediction load; each result then schedules a refresh on the handler. Favorite toggles collect
 * in maps and are written through the content resolver in onPause, where the spinner positions are
 * also saved to preferences for onResume to read back.
 */
package com.jalvenia.transportation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvenia.transportation.database.RouteProviderMetaData.DirectionTableMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.FavoriteStopMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.RouteFavoriteMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.RouteTableMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.StopTableMetaData;
import com.jalvenia.transportation.model.RoutePrediction;
import com.jalvenia.transportation.model.SharedModel;
import com.jalvenia.transportation.model.SinglePrediction;
import com.jalvenia.transportation.network.RoutePredictionLoader;
import com.jalvenia.transportation.util.LocationHelper;
import com.jalvenia.transportation.util.PredictionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteListFragment extends BaseFragment {

  public static final String FRAGMENT_TAG = "routes";

  private static final String LOG_TAG = RouteListFragment.class.getSimpleName();

  /**
   * Maximum number of prediction row views the LruCache keeps, keyed by their child position in
   * the container.
   */
  private static final int CACHE_SIZE = 10;

  private SharedPreferences mPrefs;

  private IcsSpinner mRouteSpinner;

  private IcsSpinner mDirectionSpinner;

  private TextView mPredictionHeader;

  private IcsSpinner mStopSpinner;

  private ViewGroup mPredictionContainer;

  /**
   * Route and direction the activity asks to preselect. It overrides the stored indexes in the
   * route and direction loader results, and it is cleared after the direction result so it applies
   * only once.
   */
  private SharedModel.Target mTarget;

  /**
   * Spinner positions are restored from preferences in onResume, saved in onPause, and updated on
   * every selection.
   */
  private int mRouteIndex;

  private int mDirectionIndex;

  private int mStopIndex;

  /**
   * Row views kept from the previous bind so getPredictionView can reuse them instead of inflating
   * again. The cache is emptied in onPause.
   */
  private LruCache<Integer, View> mViewCache;

  private ProgressDialog mProgressDialog;

  /**
   * Keyed by stop tag followed by route tag. Only the latest toggle for a stop is kept, and
   * updatePendingStopFavorites writes them all in onPause.
   */
  private Map<String, FavoriteStop> mPendingStopFavs;

  private CompoundButton mFavoriteStopBtn;

  private CompoundButton mFavoriteDirBtn;

  private String mTargetRoute;

  private String mTargetDirection;

  private String mTargetStopTag;

  /**
   * Stop location from LocationHelper for the selected stop, passed to the map screen.
   */
  private double[] mTargetStopLoc;

  private String mTargetRouteTitle;

  private View mRouteLoadProgress;

  private ActionMode mActionMode;

  /**
   * Keyed by route tag plus direction title. Each value is a two-element list of route tag and
   * direction title. The direction listener keeps a key in at most one of this map and the removal
   * map.
   */
  private Map<String, List<String>> mPendingAddDirFavorites;

  private Map<String, List<String>> mPendingRemoveDirFavorites;

  /**
   * Becomes true once a prediction result is bound, so that onResume knows to restart the refresh
   * cycle.
   */
  private boolean mRunningAutoRefresh;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The pending maps are created here, not in onCreateView, so unsaved favorite toggles persist
    // through view recreation until onPause flushes them.
    mViewCache = new LruCache<Integer, View>(CACHE_SIZE);
    mPendingAddDirFavorites = new HashMap<String, List<String>>();
    mPendingRemoveDirFavorites = new HashMap<String, List<String>>();
    mPendingStopFavs = new HashMap<String, FavoriteStop>();
    mPrefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.route_list, container, false);
    // The ad view is removed for the pro build flag or a premium purchase. The same two checks
    // suppress interstitials later.
    if (getResources().getBoolean(R.bool.IS_PRO)
        || isPremium()) {
      removeAdView((ViewGroup) view);
    }
    mPredictionContainer = (ViewGroup) view.findViewById(R.id.container);
    mPredictionHeader = (TextView) view.findViewById(R.id.prediction_header);

    mFavoriteStopBtn = (CompoundButton) view.findViewById(R.id.favorite_stop_button);
    mFavoriteStopBtn.setOnCheckedChangeListener(mStopFavoriteCheckListener);

    mFavoriteDirBtn = (CompoundButton) view.findViewById(R.id.favorite_direction_button);
    mFavoriteDirBtn.setOnCheckedChangeListener(mDirFavoriteCheckListener);

    mRouteSpinner = (IcsSpinner) view.findViewById(R.id.route_spinner);
    mRouteSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
        // Records the route and restarts the direction loader. Its result selects a direction,
        // which in turn continues the chain down to the stops.
        mRouteIndex = position;
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        String route = c.getString(c.getColumnIndex("tag"));
        mTargetRoute = route;
        mTargetRouteTitle = c.getString(c.getColumnIndex("title"));
        getLoaderManager().restartLoader(LoaderTracker.DIRECTION_CURSOR_LOADER, null, mCursorLoaderCallback);
      }

      @Override
      public void onNothingSelected(IcsAdapterView<?> parent) {}
    });

    mDirectionSpinner = (IcsSpinner) view.findViewById(R.id.direction_spinner);
    mDirectionSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
        mDirectionIndex = position;
        Cursor dirCursor = (Cursor) parent.getItemAtPosition(position);
        mTargetDirection = dirCursor.getString(dirCursor
            .getColumnIndex("direction_title"));
        getLoaderManager().restartLoader(LoaderTracker.STOP_CURSOR_LOADER, null,
            mCursorLoaderCallback);

        // Keyed by route tag plus direction title concatenated, the same key the direction
        // favorite listener uses. A pending add wins over the database, so the favorite direction
        // loader is skipped and the button shows the unsaved choice.
        if (mPendingAddDirFavorites.containsKey(mTargetRoute + mTargetDirection)) {
          Log.d(LOG_TAG, "setChecked from pending");
          mFavoriteDirBtn.setOnCheckedChangeListener(null);
          mFavoriteDirBtn.setChecked(true);
          mFavoriteDirBtn.setOnCheckedChangeListener(mDirFavoriteCheckListener);
        } else {
          getLoaderManager().restartLoader(LoaderTracker.FAVORITE_DIRECTION_CURSOR_LOADER, null, mCursorLoaderCallback);
        }
      }

      @Override
      public void onNothingSelected(IcsAdapterView<?> parent) {}
    });

    mStopSpinner = (IcsSpinner) view.findViewById(R.id.stop_spinner);
    mStopSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
      
        Log.d("ad-unit", "on item selected");
      
        // mFromUser is false only for the selection the stop loader makes itself. That call skips
        // enabling an ad but resets the flag, so later picks by the user set mShowAd.
        if (mFromUser) {
          mShowAd = true;
        }
        mFromUser = true;
        
        mStopIndex = position;
        Cursor c = ((Cursor) parent.getItemAtPosition(position));
        if (c != null) {
          String stopTag = c.getString(c.getColumnIndex("stop_tag"));
          mTargetStopTag = stopTag;

          // An unsaved toggle for this stop on this route takes priority over the favorite column
          // in the cursor. The listener stays attached here, so it records the same state again.
          if (mPendingStopFavs.containsKey(mTargetStopTag + mTargetRoute)) {
            mFavoriteStopBtn.setChecked(mPendingStopFavs.get(mTargetStopTag + mTargetRoute).mIsFavorite == 1);
          } else {
            int isFavorite = c.getInt(c.getColumnIndex("favorite"));
            // The listener is detached while the stored value is applied, so loading from the
            // database is not queued as a user change.
            mFavoriteStopBtn.setOnCheckedChangeListener(null);
            mFavoriteStopBtn.setChecked(isFavorite == 1);
            mFavoriteStopBtn.setOnCheckedChangeListener(mStopFavoriteCheckListener);
          }
          mTargetStopLoc = LocationHelper.getStopGeoLoc(c, position);
        }
        // Any existing action mode is finished before a new one starts, so only one is shown at a
        // time.
        removeActionModes();
        mActionMode = getSherlockActivity().startActionMode(new SplitActionMode());
        // Rows must be cached before removeAllViews runs, because after that the container has no
        // children to recycle.
        recyclePredictionViews();
        mPredictionContainer.removeAllViews();
        // restartLoader replaces any prediction request already in flight, so repeated calls here
        // and from the stop loader result leave only one load running.
        loadPrediction();
      }

      @Override
      public void onNothingSelected(IcsAdapterView<?> parent) {}
    });
    return view;
  }

  @Override
  @SuppressLint("NewApi")
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ActionBar actionBar = getSherlockActivity().getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(false);
    getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);
    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    // The progress view stays visible until bindPredictions hides it after the first prediction
    // result.
    mRouteLoadProgress = getView().findViewById(R.id.progress);
    mRouteLoadProgress.setVisibility(View.VISIBLE);

    mProgressDialog = new ProgressDialog(getActivity());
    mProgressDialog.setIndeterminate(true);
    mProgressDialog.setMessage("Loading...");

    // The route loader is registered on the activity's loader manager, while the other cursor
    // loaders use the fragment's. That is why onDestroy removes this one explicitly.
    getActivity().getSupportLoaderManager().initLoader(LoaderTracker.ROUTE_CURSOR_LOADER, null, mCursorLoaderCallback);
    getSherlockActivity().invalidateOptionsMenu();
  }

  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void onResume() {
    super.onResume();
    getSherlockActivity().invalidateOptionsMenu();

    // Defaults of 0 select the first row on a first run. The loader results compare these values
    // against their counts before selecting.
    mRouteIndex = mPrefs.getInt("PREFS_ROUTE_LIST_ROUTE_INDEX", 0);
    mDirectionIndex = mPrefs.getInt("PREFS_ROUTE_LIST_DIRECTION_INDEX", 0);
    mStopIndex = mPrefs.getInt("PREFS_ROUTE_LIST_STOP_INDEX", 0);
    mTarget = ((BusScheduleActivity) getActivity()).getFavoriteRouteTarget();

    if (mRunningAutoRefresh) {
      // Removing first makes sure that only one refresh callback is queued, whatever was left over
      // from before.
      mHandler.removeCallbacks(mAutoRefreshPredictions);
      mHandler.post(mAutoRefreshPredictions);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // A pending interstitial is cancelled so it cannot launch while the fragment is paused.
    mHandler.removeCallbacks(mLaunchAdRunnable);
    mViewCache.evictAll();

    mProgressDialog.hide();
    // Pending favorites are flushed while the fragment is still attached, because each write goes
    // through the activity's content resolver. Add and remove can run in either order, since a key
    // is never in both maps.
    insertPendingDirFavorites();
    updatePendingStopFavorites();
    removePendingDirectionUnfavorited();
    mHandler.removeCallbacks(mAutoRefreshPredictions);
    // commit writes synchronously, so the saved positions are in place before onResume reads them
    // again.
    mPrefs.edit()
        .putInt("PREFS_ROUTE_LIST_ROUTE_INDEX", mRouteIndex)
        .putInt("PREFS_ROUTE_LIST_DIRECTION_INDEX", mDirectionIndex)
        .putInt("PREFS_ROUTE_LIST_STOP_INDEX", mStopIndex)
        .commit();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Exceptions from dismissing the dialog are swallowed so teardown carries on to destroy the
    // route loader.
    try {
      mProgressDialog.dismiss();
    } catch (Exception e) {
    }
    // The route loader belongs to the activity's loader manager, not the fragment's, so it is
    // destroyed here explicitly.
    getActivity().getSupportLoaderManager().destroyLoader(LoaderTracker.ROUTE_CURSOR_LOADER);
    super.onDestroy();
  }

  /**
   * Issues one update per pending stop, matching rows on stop tag and route tag. When a stop is
   * unfavorited, its direction title is written as an empty string. For example, checking and then
   * unchecking stop X on route 5 leaves a single entry with favorite set to 0, so one update runs.
   */
  private void updatePendingStopFavorites() {
    if (!mPendingStopFavs.isEmpty()) {
      for (String key : mPendingStopFavs.keySet()) {
        FavoriteStop favoriteStop = mPendingStopFavs.get(key);
        StringBuilder sb = new StringBuilder();
        ContentValues values = new ContentValues();
        values.put("favorite", favoriteStop.mIsFavorite);
        if (favoriteStop.mIsFavorite == 1) {
          values.put("direction_title", favoriteStop.mDirection);
        } else {
          values.put("direction_title", "");
        }
        sb.append("stop_tag").append("=? AND ");
        sb.append("stop_route_tag").append("=?");
        String where = sb.toString();
        // The argument order must match the placeholders: stop tag first, then route tag.
        String[] whereArgs = new String[]{favoriteStop.mStopTag, favoriteStop.mRoute};
        getSherlockActivity().getContentResolver().update(FavoriteStopMetaData.CONTENT_URI, values,
                                                 where, whereArgs);
      }
      // The map is cleared after the writes so the next pause does not apply the same changes
      // again.
      mPendingStopFavs.clear();
    }
  }

  /**
   * Gathers every pending direction favorite into one array for a single bulkInsert call. Each row
   * gets a favorite_order of -1.
   */
  private void insertPendingDirFavorites() {
    if (!mPendingAddDirFavorites.isEmpty()) {
      Log.d(LOG_TAG, "inserting favorite directions");
      // The array is sized to the map, and the loop fills every slot because it iterates the same
      // map's values.
      ContentValues[] allFavorites = new ContentValues[mPendingAddDirFavorites.size()];
      int index = 0;
      for (List<String> tuple : mPendingAddDirFavorites.values()) {
        ContentValues favorite = new ContentValues();
        favorite.put("route_tag", tuple.get(0));
        favorite.put("direction_title", tuple.get(1));
        favorite.put("favorite_order", -1);
        allFavorites[index] = favorite;
        index++;
      }
      Uri uri = RouteFavoriteMetaData.CONTENT_URI;
      getActivity().getContentResolver().bulkInsert(uri, allFavorites);
      mPendingAddDirFavorites.clear();
    }
  }

  /**
   * Deletes each direction the user unfavorited. The two-element tuple supplies route tag then
   * direction title, in the same order as the placeholders.
   */
  private void removePendingDirectionUnfavorited() {
    if (!mPendingRemoveDirFavorites.isEmpty()) {
      for (List<String> tuple : mPendingRemoveDirFavorites.values()) {
        StringBuilder sb = new StringBuilder(128);
        sb.append("route_tag").append("=? AND ");
        sb.append("direction_title").append("=?");
        String where = sb.toString();
        getActivity().getContentResolver().delete(RouteFavoriteMetaData.CONTENT_URI, where,
                                                  tuple.toArray(new String[tuple.size()]));
      }
      mPendingRemoveDirFavorites.clear();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent intent = new Intent();
        intent.setClass(getActivity(), BusScheduleActivity.class);
        // CLEAR_TOP brings back an existing instance of the schedule activity by clearing the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  CompoundButton.OnCheckedChangeListener mStopFavoriteCheckListener =
      new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // A toggle made before the route, direction and stop are all known is ignored and never
      // recorded.
      if (mTargetStopTag != null && mTargetRoute != null && mTargetDirection != null) {
        FavoriteStop favorite = new FavoriteStop();
        favorite.mRoute = mTargetRoute;
        favorite.mDirection = mTargetDirection;
        favorite.mStopTag = mTargetStopTag;
        favorite.mIsFavorite = (isChecked ? 1 : 0);
        mPendingStopFavs.put(mTargetStopTag + mTargetRoute, favorite);
      }
    }
  };

  CompoundButton.OnCheckedChangeListener mDirFavoriteCheckListener =
      new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (mTargetRoute == null || mTargetDirection == null) {
        return;
      }
      ArrayList<String> favorite = new ArrayList<String>(2);
      favorite.add(mTargetRoute);
      favorite.add(mTargetDirection);
      String key = mTargetRoute + mTargetDirection;
      // Toggling moves the key between the two maps. For example, checking and then unchecking a
      // direction leaves only a removal entry, so onPause issues a delete and no insert.
      if (isChecked) {
        mPendingAddDirFavorites.put(key, favorite);
        mPendingRemoveDirFavorites.remove(key);
      } else {
        mPendingAddDirFavorites.remove(key);
        mPendingRemoveDirFavorites.put(key, favorite);
      }
    }
  };

  /**
   * Loaders: ROUTE_CURSOR_LOADER loads routes, DIRECTION_CURSOR_LOADER the directions of the
   * selected route, STOP_CURSOR_LOADER the stops of the selected direction, and
   * FAVORITE_DIRECTION_CURSOR_LOADER checks whether the selected route and direction are a
   * favorite. Selecting a route restarts the direction loader, and selecting a direction restarts
   * the stop loader and, unless there is a pending add, the favorite direction loader.
   */
  private LoaderManager.LoaderCallbacks<Cursor> mCursorLoaderCallback =
      new LoaderManager.LoaderCallbacks<Cursor>() {

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
      switch (loader.getId()) {
        case LoaderTracker.ROUTE_CURSOR_LOADER: {
          if (mTarget != null) {
            // A matching target route overrides the stored index. When nothing matches, index is
            // -1 and the stored value stays.
            int index = findRouteIndex(c, mTarget.mRouteTarget);
            if (index >= 0) {
              mRouteIndex = index;
            }
          }
          SimpleCursorAdapter cursorAdapter = new CustomCursorAdapter(getActivity(),
                                                                R.layout.spinner_cell,
                                                                c,
                                                                new String[] {"title"},
                                                                new int[] {R.id.tv_spinner}, 0);
          // Selecting a row fires the route listener, which starts the direction loader.
          mRouteSpinner.setAdapter(cursorAdapter);
          //Guard against a stored index that is beyond the loaded routes.
          if (mRouteIndex < cursorAdapter.getCount()) {
            mRouteSpinner.setSelection(mRouteIndex);
          }
          break;
        }
        case LoaderTracker.DIRECTION_CURSOR_LOADER: {
          if (mTarget != null) {
            // Matched against the direction_title column. The target is cleared below whether or
            // not a match is found.
            int index = findDirectionIndex(c, mTarget.mDirTarget);
            if (index >= 0) {
              mDirectionIndex = index;
            }
          }
          SimpleCursorAdapter directionAdapter = new CustomCursorAdapter(getActivity(),
                                                               R.layout.spinner_cell, c,
                                                               new String[] {"direction_title"},
                                                               new int[] {R.id.tv_spinner}, 0);
          mDirectionSpinner.setAdapter(directionAdapter);
          //Guard against a stored index that is beyond the loaded directions.
          if (mDirectionIndex < directionAdapter.getCount()) {
            mDirectionSpinner.setSelection(mDirectionIndex);
          }
          mTarget = null; //The target is only applied once.
          break;
        }
        case LoaderTracker.STOP_CURSOR_LOADER: {
          // The nearest stop to the last known location is preselected. LocationHelper decides the
          // index when no location is available.
          int closestStopIndex = LocationHelper.findClosestStopIndexIn(c, getActivity());
          SimpleCursorAdapter stopsAdapter = new CustomCursorAdapter(getActivity(), R.layout.spinner_cell,
                                                               c, new String[] {"stop_title"},
                                                               new int[] {R.id.tv_spinner} , 0);
          mStopSpinner.setAdapter(stopsAdapter);
          //This selection is not made by the user, so it must not qualify for an ad.
          mFromUser = false;
          mStopSpinner.setSelection(closestStopIndex);
          // The stop selection listener also loads predictions. Because restartLoader replaces the
          // earlier request, the duplicate call just restarts the same load.
          loadPrediction();
          break;
        }
        case LoaderTracker.FAVORITE_DIRECTION_CURSOR_LOADER: {
          // Any row in the result means the route and direction are a favorite. The listener is
          // detached so the loaded state is not recorded as a pending change.
          if (c != null && c.moveToFirst()) {
            mFavoriteDirBtn.setOnCheckedChangeListener(null);
            mFavoriteDirBtn.setChecked(true);
            mFavoriteDirBtn.setOnCheckedChangeListener(mDirFavoriteCheckListener);
          } else {
            mFavoriteDirBtn.setOnCheckedChangeListener(null);
            mFavoriteDirBtn.setChecked(false);
            mFavoriteDirBtn.setOnCheckedChangeListener(mDirFavoriteCheckListener);
          }
          break;
        }
        default:
      }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // Unknown ids return null. The prediction loader uses its own callbacks and never reaches
      // this method.
      Loader<Cursor> loader = null;
      switch (id) {
        case LoaderTracker.ROUTE_CURSOR_LOADER: {
          Uri contentUri = RouteTableMetaData.CONTENT_URI;
          loader = new CursorLoader(getActivity(), contentUri, null, null, null, null);
          break;
        }
        case LoaderTracker.FAVORITE_DIRECTION_CURSOR_LOADER: {
          Uri contentUri = RouteFavoriteMetaData.CONTENT_URI;
          StringBuilder sb = new StringBuilder(128);
          sb.append("route_tag").append("=? AND ");
          sb.append("direction_title").append("=?");
          // The arguments are read from the current selection when the loader is created, which is
          // why the selection listeners use restartLoader rather than initLoader.
          String[] selectionArgs = new String[] {mTargetRoute, mTargetDirection};
          loader = new CursorLoader(getActivity(), contentUri, RouteFavoriteMetaData.PROJECTION,
                                    sb.toString(), selectionArgs, null);
          break;
        }
        case LoaderTracker.DIRECTION_CURSOR_LOADER: {
          // The route tag becomes a path segment after routes/.
          Uri contentUri = Uri.withAppendedPath(DirectionTableMetaData.CONTENT_URI,
                                                "routes/" + mTargetRoute);
          loader = new CursorLoader(getActivity(), contentUri, null, null, null, null);
          break;
        }
        case LoaderTracker.STOP_CURSOR_LOADER: {
          // The direction and route are URI-encoded because direction titles can hold spaces or
          // slashes that would break the path. The direction loader appends the route tag
          // unencoded.
          Uri contentUri = Uri.withAppendedPath(StopTableMetaData.CONTENT_URI,
              "directions/" + Uri.encode(mTargetDirection) + "/routes/" + Uri.encode(mTargetRoute));
          loader = new CursorLoader(getActivity(), contentUri, null, null, null, null);
          break;
        }
      }
      return loader;
    }
  };

  /**
   * Runs a prediction load and reposts itself 15 seconds later. A result cancels that repost and
   * schedules a run 12 seconds after the result. For example, a run at 0 s queues 15 s; a result
   * at 1 s replaces it with 13 s. If loadPrediction skips the load, the 15-second repost keeps the
   * cycle going.
   */
  private Runnable mAutoRefreshPredictions = new Runnable() {
    @Override
    public void run() {
      mHandler.removeCallbacks(this);
      loadPrediction();
      mHandler.postDelayed(this, 15000L);
    }
  };

  private LoaderManager.LoaderCallbacks<List<RoutePrediction>> mPredictionLoaderCallback =
      new LoaderManager.LoaderCallbacks<List<RoutePrediction>>() {
    @Override
    public Loader<List<RoutePrediction>> onCreateLoader(int id, Bundle args) {
      return new RoutePredictionLoader(getSherlockActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<RoutePrediction>> l, List<RoutePrediction> predictions) {
      // Any queued refresh is cancelled first. A null result, or a fragment that is no longer
      // added, therefore leaves no refresh pending.
      mHandler.removeCallbacks(mAutoRefreshPredictions);
      if (predictions != null && isAdded()) {
        bindPredictions(predictions);
        mHandler.postDelayed(mAutoRefreshPredictions, 12000L);
        mRunningAutoRefresh = true;
        // While resumed and after a user stop pick, each result has a one-in-two chance of
        // qualifying. The ad is posted 3 seconds later, and only one can be queued because earlier
        // posts are removed.
        if (isResumed() && BusScheduleApplication.RANDOM.nextInt(2) == 0
            && mShowAd) {
          Log.d("ad-unit", "qualified!");
          mHandler.removeCallbacks(mLaunchAdRunnable);
          if (!getResources().getBoolean(R.bool.IS_PRO)
              && !isPremium()) {
            mHandler.postDelayed(mLaunchAdRunnable, 3000L);
          }
        } else {
          Log.d("ad-unit", "not qualified: ");
        }
      }
    }

    @Override
    public void onLoaderReset(Loader<List<RoutePrediction>> l) {
      // There is no relevant cleanup here
    }
  };

  private boolean loadPrediction() {
    Cursor routeCursor = (Cursor) mRouteSpinner.getSelectedItem();
    Cursor stopCursor = (Cursor) mStopSpinner.getSelectedItem();
    // Returns false without loading when either spinner has no selection or the fragment is not
    // resumed, for example on refreshes fired before onResume.
    if (routeCursor == null || stopCursor == null || !isResumed()) {
      return false;
    }
    String route = routeCursor.getString(routeCursor.getColumnIndex("tag"));
    String stopTag = stopCursor.getString(stopCursor.getColumnIndex("stop_tag"));
    String stopId = stopCursor.getString(stopCursor.getColumnIndex("stop_id"));
    Bundle args = new Bundle();
    args.putInt("LOADER_TYPE_ARGS_KEY", RoutePredictionLoader.LOAD_SINGLE_STOP);
    args.putString("ROUTE_ARGS_KEY", route);
    args.putString("STOP_ID_ARGS_KEY", stopId);
    // The stop tag is optional; the loader gets the route and stop id in every case.
    if (stopTag != null) {
      args.putBoolean("USE_STOP_TAG_ARG_KEY", true);
      args.putString("STOP_TAG_ARG_KEY", stopTag);
    }
    getLoaderManager().restartLoader(LoaderTracker.ROUTE_PREDICTION_LOADER, args, mPredictionLoaderCallback);
    return true;
  }

  @SuppressLint("NewApi")
  private void recyclePredictionViews() {
    if (mPredictionContainer.getChildCount() <= 0) {
      return;
    }
    // Each child is stored under its index, so cache key i maps to row i. Only the 10 most
    // recently used entries survive.
    for (int i = 0; i < mPredictionContainer.getChildCount(); i++) {
      View v = mPredictionContainer.getChildAt(i);
      mViewCache.put(i, v);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  private void bindPredictions(List<RoutePrediction> predictions) {
    List<SinglePrediction> singlePredictions;
    if (!predictions.isEmpty()) {
      // Only the first RoutePrediction in the list is shown, with its entries ordered by
      // PredictionHelper.
      singlePredictions = PredictionHelper.getSorted(predictions.get(0).getPredictionList());
    } else {
      singlePredictions = new ArrayList<SinglePrediction>();
    }
    recyclePredictionViews();
    mPredictionContainer.removeAllViews();
    mRouteLoadProgress.setVisibility(View.GONE);
    if (singlePredictions.size() == 0) {
      // With no predictions, a single row (reused from cache key 0 when available) shows a fixed
      // message, and the header is left unchanged.
      View v = getPredictionView(0);
      ((TextView) v.findViewById(R.id.prediction)).setText("No predictions at this time");
      mPredictionContainer.addView(v, 0);
    } else {
      for (int i = 0; i < singlePredictions.size() ; i++) {
        SinglePrediction prediction = singlePredictions.get(i);
        // The header follows the first prediction's departure flag, which the code compares
        // against the string "true".
        if (i == 0) {
          if ("true".equals(
                prediction.getIsDeparture())) {
            mPredictionHeader.setText(getString(R.string.departs_in_title));
          } else {
            mPredictionHeader.setText(getString(R.string.arrives_in_title));
          }
        }
        View v = getPredictionView(i);
        TextView predictionTv = (TextView) v.findViewById(R.id.prediction);
        int timeInSecs = Integer.parseInt(prediction.getSeconds());
        // Times under a minute show seconds, such as "45" followed by the plural for 45. At 60
        // seconds or more the minutes field and its plural are shown instead.
        if (timeInSecs < 60) {
          String text = getResources().getQuantityString(R.plurals.seconds, timeInSecs);
          predictionTv.setText(prediction.getSeconds() + " " + text);
        } else {
          String text = getResources().getQuantityString(R.plurals.minutes,
              Integer.parseInt(prediction.getMinutes()));
          predictionTv.setText(prediction.getMinutes() + " " + text);
        }
        mPredictionContainer.addView(v, i);

        // Applies only from Honeycomb MR1 onward, where setAlpha and animate exist. Each row fades
        // in more slowly than the one above: row 0 takes 500 ms and row 2 takes 900 ms.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
          predictionTv.setAlpha(0.0f);
          predictionTv.setScaleX(1.0f);
          predictionTv.setScaleY(1.0f);
          ViewPropertyAnimator animator = predictionTv.animate();
          animator.setDuration(500 + (i * 200));
          animator.alpha(1.0f);
          animator.scaleX(1.0f);
          animator.scaleY(1.0f);
        }
      }
    }
  }

  @Override
  protected String getInterstitialId() {
    // Supplies this screen's interstitial ad unit id from resources.
    return getString(R.string.routes_interstitial_ad_unit_id);
  }

  private int findRouteIndex(Cursor c, String route) {
    // A linear scan over the tag column. On a match the cursor is moved back to its first row
    // before returning, so the adapter gets it from the start. Returns -1 for an empty cursor or
    // when nothing matches.
    if (c.moveToFirst()) {
      do {
        if (c.getString(c.getColumnIndex("tag")).equals(route)) {
          int position = c.getPosition();
          c.moveToFirst(); //Reset Cursor Position.
          return position;
        }
      } while (c.moveToNext());
    }
    return -1;
  }

  /**
   * Works the same way as findRouteIndex, but on the direction_title column.
   */
  private int findDirectionIndex(Cursor c, String direction) {
    if (c.moveToFirst()) {
      do {
        if (c.getString(c.getColumnIndex("direction_title")).equals(direction)) {
          int position = c.getPosition();
          c.moveToFirst();
          return position;
        }
      } while (c.moveToNext());
    }
    return -1;
  }

  private View getPredictionView(int cacheKey) {
    View v = mViewCache.get(cacheKey);
    if (v == null) {
      // Views are inflated without being attached, because the caller adds them at a given
      // position.
      v = getLayoutInflater(null).inflate(R.layout.prediction_routes, mPredictionContainer, false);
    }
    return v;
  }

  /**
   * Finishes the current action mode if there is one. The reference is kept, and calling finish
   * again is what happens on the next stop selection.
   */
  public void removeActionModes() {
    if (mActionMode != null) {
      mActionMode.finish();
    }
  }

  //Returns the position of the stop nearest to the best known location, or 0 if none is known.
  protected int findClosestStopIndexIn(Cursor c) {
    int index = 0;
    // A starting distance of 1E9 meters, so the first stop with a known distance always becomes
    // the closest. Ties keep the earlier stop.
    float closestDistance = 1E09F;
    Location bestLocation = LocationHelper.getLocationHelper().getCurrentBestKnownLocation(getSherlockActivity());
    if (c != null && c.moveToFirst() && bestLocation != null) {
      do {
        float[] results = new float[3];
        // Coordinates are stored as strings and parsed here. distanceBetween writes the distance
        // in meters to results[0].
        double stopLat = Double.valueOf(c.getString(c.getColumnIndex("stop_latitude")));
        double stopLong = Double.valueOf(c.getString(c.getColumnIndex("stop_longitude")));
        Location.distanceBetween(bestLocation.getLatitude(), bestLocation.getLongitude(), stopLat, stopLong,
            results);
        float distance = results[0];
        if (distance < closestDistance) {
          index = c.getPosition();
          closestDistance = distance;
        }
      } while (c.moveToNext());
      // The cursor is rewound so the adapter that receives it starts at the first row.
      c.moveToFirst();
    }
    return index;
  }

  /**
   * Action bar mode that opens the map, the schedule or the shop for the current selection. It is
   * restarted on every stop selection.
   */
  private final class SplitActionMode implements ActionMode.Callback {

    public SplitActionMode() {}

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // The map screen receives the route, direction, title, stop tag and location of the current
      // selection.
      if (item.getItemId() == R.id.map_menu) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), RouteMapActivity.class);
        intent.putExtra("ROUTE_INTENT_EXTRA", mTargetRoute);
        intent.putExtra("DIRECTION_INTENT_EXTRA", mTargetDirection);
        intent.putExtra("ROUTE_TITLE_INTENT_EXTRA", mTargetRouteTitle);
        intent.putExtra("STOP_TAG_INTENT_EXTRA", mTargetStopTag);
        intent.putExtra("STOP_LOC_INTENT_EXTRA", mTargetStopLoc);
        startActivity(intent);
      } else if (item.getItemId() == R.id.schedule_menu) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ScheduleActivity.class);
        Bundle args = new Bundle();
        args.putString("route", mTargetRoute);
        intent.putExtras(args);
        startActivity(intent);
      } else if (item.getItemId() == R.id.shop_menu) {
        // The shop opens as a dialog fragment on top of this screen instead of as a new activity.
        BillingFragment f = new BillingFragment();
        f.show(getFragmentManager(), "Billing");
      }
      // Returns true for every item, including ids it does not handle.
      return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      mode.setTitle(mTargetRouteTitle);

      TypedValue mapValue = new TypedValue();
      // Icons are resolved from theme attributes, so they follow the active theme.
      getActivity().getTheme().resolveAttribute(R.attr.yourbus__ic_map, mapValue, true);
      menu.add(0, R.id.map_menu, 0, "Map")
        .setIcon(mapValue.resourceId)
        .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                              MenuItem.SHOW_AS_ACTION_WITH_TEXT);

      // The schedule item appears only when the schedule resource flag is set. The shop item
      // appears only when billing is supported and no premium purchase exists.
      if (getResources().getBoolean(R.bool.ENABLE_SCHEDULE)) {
        TypedValue scheduleValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.yourbus__ic_schedule, scheduleValue, true);
        menu.add(0, R.id.schedule_menu, 0, "Schedule")
          .setIcon(scheduleValue.resourceId)
          .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      }

      if (getResources().getBoolean(R.bool.BILLING_SUPPORTED) &&
          !isPremium()) {
        TypedValue shopValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.yourbus__ic_shop, shopValue, true);
        menu.add(0, R.id.shop_menu, 0, "Shop")
            .setIcon(shopValue.resourceId)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                                  MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      }
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {}

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false means the menu built in onCreateActionMode is never changed.
      return false;
    }
  };

  private class FavoriteStop {
    public String mRoute;
    public String mDirection;
    public String mStopTag;
    /**
     * 1 means favorite and 0 means not a favorite, matching the favorite column in the database.
     */
    public int mIsFavorite;
  }

  /**
   * Shows child 1 of each cell only in the dropdown list, not in the closed spinner. The
   * spinner_cell layout must therefore have at least two children.
   */
  public static class CustomCursorAdapter extends SimpleCursorAdapter {

    public CustomCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
        int flags) {
      super(context, layout, c, from, to, flags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = super.getView(position, convertView, parent);
      ((ViewGroup)view).getChildAt(1).setVisibility(View.INVISIBLE);
      return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View view = super.getDropDownView(position, convertView, parent);
      ((ViewGroup)view).getChildAt(1).setVisibility(View.VISIBLE);
      return view;
    }
  }

  /**
   * Set when the user picks a stop, and cleared once an interstitial has launched. Another ad
   * therefore requires another user selection.
   */
  private boolean mShowAd = false;
  private boolean mFromUser = true; //False when the stop selection is made by the data loader.

  private Runnable mLaunchAdRunnable = new Runnable() {
    @Override
    public void run() {
      // After this interstitial launches, later prediction results cannot qualify for an ad until
      // the user picks a stop again.
      loadInterstial();
      mShowAd = false;
    }
  };
}
