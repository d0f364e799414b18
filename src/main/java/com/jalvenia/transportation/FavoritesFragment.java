/*
 * Shows the user's favorite stops with live arrival predictions, plus a pager of favorite routes.
 * On resume it starts two cursor loaders, one over the favorite-stop table and one over favorite
 * routes with colors. When the stops arrive, their route tags, stop tags, colors and coordinates
 * are gathered into arrays, lists and a map, and the prediction loader is restarted with a
 * multi-stop request. The prediction result fills a list adapter and moves a four-page ViewFlipper
 * between progress, stop list, no-favorites and error pages. Tapping a prediction opens a
 * contextual action mode that starts the map, schedule or more-predictions screens. onPause
 * cancels handler work and destroys all three loaders, so each resume reloads from scratch.
 */
package com.jalvenia.transportation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.ActionMode.Callback;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.jalvenia.transportation.PredictionAdapter.RouteInfo;
import com.jalvenia.transportation.database.RouteProviderMetaData.FavoriteStopMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.RouteFavoriteMetaData;
import com.jalvenia.transportation.database.RouteProviderMetaData.StopTableMetaData;
import com.jalvenia.transportation.favorites.FavoritesActivity;
import com.jalvenia.transportation.model.RoutePrediction;
import com.jalvenia.transportation.network.RoutePredictionLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the LoaderCallbacks for the favorite-stop cursor itself, while the favorite-route and
 * prediction loaders have their own callback objects defined below.
 */
public class FavoritesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>{
    
    private static final String LOG_TAG = FavoritesFragment.class.getSimpleName();
    
    /**
     * Created with the fragment, so posted runnables run on that thread's looper. It carries the
     * delayed ad launch, the data refresh and the "last updated" text updates, and onPause removes
     * those from it.
     */
    private final Handler mHandler = new Handler();
   
    /**
     * Private preferences file named "prefs", assigned in onActivityCreated. The rate-me dialog
     * buttons write the user's answer into it.
     */
    private SharedPreferences mPrefs;
    
    /**
     * Holds four child pages whose indexes are given by FavoriteStopViewAnimatorHelper, so the
     * layout's child order must match those constants.
     */
    private ViewFlipper mViewFlipper;
    private ViewPager mViewPager;
    private ListView mFavoriteStopListView;
    private TextView mLastUpdatedTv;
    
    private SplitActionMode mSplitActionMode;
    private ActionMode mActionMode;

    /**
     * Upper bound, in milliseconds, for the "Less than 20 seconds ago" text in
     * UpdateRefreshTextRunnable; once 20000 ms have passed that runnable stops rescheduling
     * itself.
     */
    private static final int REFRESH_INTERVAL = 20000;
    /**
     * Passed to setUpdateThrottle on the prediction loader, so it delivers a reloaded result no
     * more than once per 15000 ms.
     */
    private static final int THROTTLE_TIME = 15000;
    
    /**
     * Built in onActivityCreated around mHandler and the "last updated" text view; after every
     * prediction load it is reset and reposted.
     */
    private RefreshTextManager mRefreshUpdateTextRunnable;
    
    private RoutePagerAdapter mPagerAdapter;
    private FavoriteRoutePagerAdapter mFavoritePagerAdapter;
    private PredictionAdapter mPredictionAdapter;
    
    /**
     * Created in onActivityCreated; it must exist before the favorites cursor finishes, because
     * onLoadFinished hands it to restartLoader.
     */
    private LoaderManager.LoaderCallbacks<List<RoutePrediction>> mPredictionLoaderCallbacks;
    
    /**
     * Parallel to mFavoriteRouteOppositeColor and to the route and stop arrays sent to the
     * prediction loader: entry i belongs to the i-th favorite row in cursor order. Both lists are
     * replaced on each favorites load.
     */
    private List<String> mFavoriteRouteColor;
    private List<String> mFavoriteRouteOppositeColor;
    
    /**
     * Maps a stop tag to a two-element list of latitude then longitude. It is recreated empty on
     * each resume, filled by the favorites load, and read by the Map action.
     */
    private Map<String, List<Double>> mStopLocations;
    
    /**
     * Posted 7 seconds after onResume when an ad is chosen, and removed again in onPause so it
     * cannot fire after the fragment leaves the screen.
     */
    private Runnable mLaunchAdRunnable = new Runnable() {
        @Override
        public void run() {
            loadInterstial();
        }
    };
    
    /**
     * Shared by the refresh and retry buttons.
     */
    private OnClickListener mOnRetryOrRefreshListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mViewFlipper.setDisplayedChild(FavoriteStopViewAnimatorHelper.PROGRESS_LAYOUT_POSITION);
            // Shows the progress page before loading. If the favorites loader still exists,
            // initLoader reuses its cached result rather than querying again.
            getSherlockActivity().getSupportLoaderManager().initLoader(LoaderTracker.FAVORITE_LOADER, null, FavoritesFragment.this);
        } 
    };
    
    private Runnable mRefreshDataRunnable = new Runnable() {
        @Override
        public void run() {
            // Uses the same loader id as the retry button and the refresh menu item. Those three
            // paths all go through the favorites loader and then restart the prediction loader.
            getSherlockActivity().getSupportLoaderManager().initLoader(LoaderTracker.FAVORITE_LOADER, null, FavoritesFragment.this);
        }
    };
    
    private UpdateRefreshTextRunnable mUpdateTextRunnable = new UpdateRefreshTextRunnable();
    
    /**
     * Only one action mode is kept: any open one is finished before a new SplitActionMode is
     * started for the tapped row.
     */
    private OnItemClickListener mOnPredictionClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The list adapter is a PredictionAdapter whose items are RouteInfo objects; the route
            // name serves as both the route and the title of the action mode.
            RouteInfo routeInfo = (RouteInfo) parent.getAdapter().getItem(position);
            
            if (mActionMode != null) {
                mActionMode.finish();
            }
            
            mSplitActionMode = new SplitActionMode(routeInfo.routeName, routeInfo.routeName, routeInfo);
            mActionMode = getSherlockActivity().startActionMode(mSplitActionMode);
        }
    };
    
    public FavoritesFragment() {
        super();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MainFragment", "onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.main, container, false);
        
        // Pro builds and premium users get the ad view removed from the freshly inflated root
        // before it is returned.
        if (getResources().getBoolean(R.bool.IS_PRO) || isPremium()) {
            removeAdView((ViewGroup) view);
        } 
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(LOG_TAG, "onActivityCreated");

        mPrefs = getSherlockActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        
        // The check runs before isRateMePopup is read, so the dialog below depends on what the
        // check decides.
        BusScheduleApplication.getInstance().checkRateAppPopup();
        
        if (BusScheduleApplication.getInstance().isRateMePopup()) {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
            // Both the title and message resources are format strings that receive the app name.
            builder.setTitle(String.format(getString(R.string.rate_app_title), getString(R.string.app_name)) );
            builder.setMessage(String.format(getString(R.string.rate_app_message), getString(R.string.app_name)));
            builder.setPositiveButton(getString(R.string.rate_app_yes), new DialogInterface.OnClickListener() {
    
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FlurryAgent.logEvent("RateMe Positive");
                    // The market URI is built from this app's own package name, so the store
                    // listing opened is this app's.
                    String packageName = getSherlockActivity().getApplicationContext().getPackageName();
                    
                    BusScheduleApplication.getInstance().disableRateMePopup();
                    // Each button stores a different answer under the same key ("yes", "remind" or
                    // "never") and turns the popup off.
                    mPrefs.edit().putString("PREFS_USER_RATE_ME_RESP_KEY", "yes").commit();
                    
                    Intent intent = new Intent();  
                          intent.setAction(Intent.ACTION_VIEW);  
                          intent.setData(Uri.parse("market://details?id=" + packageName));  
                        startActivity(intent);
                    
                }
            });
                           
            builder.setNeutralButton(getString(R.string.rate_app_later), new DialogInterface.OnClickListener() {
    
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FlurryAgent.logEvent("RateMe Remind");
                    mPrefs.edit().putString("PREFS_USER_RATE_ME_RESP_KEY", "remind").commit();
                    // "Remind later" also records the current time in milliseconds, in a separate
                    // commit from the answer.
                    mPrefs.edit().putLong("PREFS_USER_REMIND_TIME_REC_KEY", System.currentTimeMillis()).commit();
                    BusScheduleApplication.getInstance().disableRateMePopup();
                }
            });
                           
            builder.setNegativeButton(getString(R.string.rate_app_no), new DialogInterface.OnClickListener() {
    
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FlurryAgent.logEvent("RateMe No");
                    mPrefs.edit().putString("PREFS_USER_RATE_ME_RESP_KEY", "never").commit();
                    BusScheduleApplication.getInstance().disableRateMePopup();
                }
            });
            
            FlurryAgent.logEvent("RateMe");
            builder.create().show();
        
        }
        
        
        
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        mLastUpdatedTv = (TextView) getView().findViewById(R.id.time_updated_tv);
        
        mRefreshUpdateTextRunnable = new RefreshTextManager(mHandler, mLastUpdatedTv);

        mViewFlipper = (ViewFlipper)getView().findViewById(R.id.main_flipper);

        mViewPager = (ViewPager)getView().findViewById(R.id.favorite_route_pager);
        
        mFavoriteStopListView = (ListView)getView().findViewById(R.id.favorite_stops_listview);
        // The prediction callbacks object is created here, before onResume starts the favorites
        // loader whose result is passed to it.
        mPredictionLoaderCallbacks = new PredictionLoaderCallbacks();
        mFavoriteStopListView.setOnItemClickListener(mOnPredictionClickListener);
        
        mPredictionAdapter = new PredictionAdapter(getSherlockActivity());
        mFavoriteStopListView.setAdapter(mPredictionAdapter);
        mPredictionAdapter.notifyDataSetChanged();
        
        Button bt = (Button) getView().findViewById(R.id.route_list_button);
        // Switches the host's action bar to its route tab, so this fragment relies on being hosted
        // by BusScheduleActivity.
        bt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BusScheduleActivity) getSherlockActivity()).getSupportActionBar()
                        .selectTab(((BusScheduleActivity) getSherlockActivity()).mSharedModel.mRouteTab);
            }
        });
                
        bt = (Button) getView().findViewById(R.id.favorite_list_button);
        bt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getSherlockActivity(), FavoritesActivity.class);
                startActivity(intent);
            }
        });
        
        // Refresh and retry behave the same: show progress and go through the favorites loader
        // again.
        bt = (Button) getView().findViewById(R.id.refresh_bt);
        bt.setOnClickListener(mOnRetryOrRefreshListener);

        bt = (Button) getView().findViewById(R.id.retry_bt);
        bt.setOnClickListener(mOnRetryOrRefreshListener);

        // Starts with no data; the favorite-route loader later hands it a cursor and makes the
        // pager section visible.
        mPagerAdapter = new RoutePagerAdapter(getSherlockActivity());
        mViewPager.setAdapter(mPagerAdapter);
        mPagerAdapter.notifyDataSetChanged();
               
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would not be called for this fragment and the
        // Edit and Refresh actions would not appear.
        setHasOptionsMenu(true);        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected String getInterstitialId() {
        return this.getString(R.string.favorites_interstitial_ad_unit_id);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh map each resume, so locations from favorites removed while the fragment was
        // paused do not stay in it.
        mStopLocations = new HashMap<String, List<Double>>();
        
        Log.d(LOG_TAG, "onResume()");
        
        // Progress is shown first; the favorites and prediction callbacks later switch to the
        // list, empty or error page.
        mViewFlipper.setDisplayedChild(FavoriteStopViewAnimatorHelper.PROGRESS_LAYOUT_POSITION);
        // initLoader keeps an existing favorites loader and its last result. This is safe here
        // only because onPause destroys all three loaders, so each resume starts a fresh query.
        getSherlockActivity().getSupportLoaderManager().initLoader(LoaderTracker.FAVORITE_LOADER, null, this);
        // Uses its own callback object, so its cursor never reaches this fragment's
        // onLoadFinished.
        getSherlockActivity().getSupportLoaderManager().initLoader(LoaderTracker.FAVORITE_ROUTE_LOADER, null, mFavoriteRouteLoaderCallback);
        
        
        // nextInt(3) returns 0, 1 or 2, so an ad is scheduled on roughly one resume in three while
        // mAdShown is false. If mAdShown is true, it is cleared instead, so the next resume can
        // roll again.
        if (BusScheduleApplication.RANDOM.nextInt(3) == 1 && !mAdShown) {
            
            // Removing first keeps at most one pending ad launch.
            mHandler.removeCallbacks(mLaunchAdRunnable);
            Log.d("ad-unit", "ad runnable set");
            
            if (!getResources().getBoolean(R.bool.IS_PRO) && !isPremium()) {
                // 7*1000 = 7000 ms after resume; only non-Pro, non-premium users get the post.
                mHandler.postDelayed(mLaunchAdRunnable, 7*1000);
            }
        } else if (mAdShown) {
            // reset boolean
            mAdShown = false;
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        mHandler.removeCallbacks(mLaunchAdRunnable);
        
        Log.d(LOG_TAG, "onPause()");
        
        mHandler.removeCallbacks(mRefreshDataRunnable);
        mHandler.removeCallbacks(mUpdateTextRunnable);

        // With the loaders destroyed, their cursors are released and the next onResume's
        // initLoader calls create new loaders instead of reusing old results.
        getSherlockActivity().getSupportLoaderManager().destroyLoader(LoaderTracker.FAVORITE_ROUTE_LOADER);
        getSherlockActivity().getSupportLoaderManager().destroyLoader(LoaderTracker.FAVORITE_LOADER);
        getSherlockActivity().getSupportLoaderManager().destroyLoader(LoaderTracker.PREDICTION_LOADER);
        
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for the two actions handled here; any other item is left to the
        // superclass.
        boolean	result = true;
        if (item.getItemId() == R.id.refresh_menu) {
            mViewFlipper.setDisplayedChild(FavoriteStopViewAnimatorHelper.PROGRESS_LAYOUT_POSITION);
            getSherlockActivity().getSupportLoaderManager().initLoader(LoaderTracker.FAVORITE_LOADER, null, this);
        } else if (item.getItemId() == R.id.edit_menu) {
            Intent intent = new Intent();
            intent.setClass(getSherlockActivity(), FavoritesActivity.class);
            startActivity(intent);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return	result;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both actions are built in code. Their icons come from theme attributes through
        // BaseActivity, so the host activity must be a BaseActivity.
        menu.add(0, R.id.edit_menu, 0, "Edit")
                .setIcon(((BaseActivity) getActivity()).getThemeResourceIdFromAttr(R.attr.yourbus__ic_edit)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.id.refresh_menu, 0, "Refresh")
                .setIcon(((BaseActivity) getActivity()).getThemeResourceIdFromAttr(R.attr.yourbus__ic_refresh)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    /**
     * Finds a pager page fragment by the tag the support FragmentPagerAdapter gives its pages; it
     * returns null if no page at that position has been added.
     */
    public Fragment getActiveFragment(ViewPager container, int position) {
        String name = makeFragmentName(container.getId(), position);
        return getSherlockActivity().getSupportFragmentManager().findFragmentByTag(name);
    }
    
    /**
     * For example, view id 5 and index 2 give "android:switcher:5:2".
     */
    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }
    
    /**
     * Only the two help button ids open a dialog; a click from any other view returns without
     * showing anything.
     */
    public void onHelpButtonClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        
        if (v.getId() == R.id.favorite_route_help_button) {

            builder.setTitle(R.string.favorite_route_help_title);
            builder.setMessage(R.string.favorite_route_help_message);

        }
        else if (v.getId() == R.id.favorite_stop_help_button) {

            builder.setTitle(R.string.favorite_stop_help_title);
            builder.setMessage(R.string.favorite_stop_help_message);

        } else {
            return;
        }
        
        builder.setIcon(getResources().getDrawable(R.drawable.help_browser_48x48));
        builder.setPositiveButton("OK", new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        builder.create().show();
    }

    /**
     * Creates the cursor loader for the favorite stops.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only FAVORITE_LOADER gets a loader. With null projection, selection and sort order it
        // reads every column of every favorite-stop row in the provider's default order. Any other
        // id yields null.
        CursorLoader  loader = null;
        Uri contentUri = null;
        
        switch (id)  {
        
        case LoaderTracker.FAVORITE_LOADER:

            contentUri = FavoriteStopMetaData.CONTENT_URI;
            loader = new CursorLoader(getSherlockActivity(), contentUri, null, null, null, null);
            return loader;
            
        default:
            loader = null;
        }
        return loader;
    }
    
    /**
     * Builds the map of favorite stop locations and starts the route prediction loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the favorites loader is handled here; the prediction and favorite route loaders
        // have their own callback objects, so any other id is ignored.
        switch (loader.getId())  {
        
        case LoaderTracker.FAVORITE_LOADER:
            // An empty favorites table shows the "no favorites" page and never starts the
            // prediction loader, so the progress page is left only through this branch or a
            // finished load.
            if (data.moveToFirst()) {
                Log.d(LOG_TAG, "favorites loaded");
                // Both arrays are sized from the row count. The loop advances with moveToNext, so
                // index i always equals the cursor position.
                String [] routes = new String[data.getCount()];
                String [] stops = new String[data.getCount()];
                mFavoriteRouteColor = new ArrayList<String>();
                mFavoriteRouteOppositeColor = new ArrayList<String>();
                for (int i = 0 ; i < data.getCount(); i++) {
                    routes[i] = data.getString(data.getColumnIndex("stop_route_tag"));
                    stops[i] = data.getString(data.getColumnIndex("stop_tag"));

                    // Coordinates are read as strings and parsed; a non-numeric value throws
                    // NumberFormatException and ends the load handling.
                    double lat = Double.parseDouble(data.getString(data.getColumnIndex("stop_latitude")));
                    double lon = Double.parseDouble(data.getString(data.getColumnIndex("stop_longitude")));
                    List<Double> stopLocation = new ArrayList<Double>(); 
                    stopLocation.add(lat);
                    stopLocation.add(lon);
                    // If two favorite rows share a stop tag, the later row's coordinates replace
                    // the earlier ones.
                    mStopLocations.put(stops[i], stopLocation);
                    
                    mFavoriteRouteColor.add(data.getString(data.getColumnIndex("color")));
                    mFavoriteRouteOppositeColor.add(data.getString(data.getColumnIndex("opposite_color")));
                    
                    data.moveToNext();
                }

                Bundle args = new Bundle();
                // routes[i] and stops[i] form one route/stop pair, so the loader receives two
                // arrays of equal length in cursor order.
                args.putInt("LOADER_TYPE_ARGS_KEY", RoutePredictionLoader.LOAD_MULTI_STOP);
                args.putStringArray("ROUTE_LIST_ARGS_KEY", routes);
                args.putStringArray("STOP_TAG_LIST_ARGS_KEY", stops);
                // restartLoader rather than initLoader, so a changed favorites list always starts
                // a new prediction request and discards any earlier one.
                getSherlockActivity().getSupportLoaderManager().restartLoader(LoaderTracker.PREDICTION_LOADER, args, mPredictionLoaderCallbacks);
            } else {
                mViewFlipper.setDisplayedChild(FavoriteStopViewAnimatorHelper.NO_FAVORITE_LAYOUT_POSITION);
                Log.d(LOG_TAG, "no favorites loaded");
            }
            break;
        
        }
    }
    
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    
    /**
     * Callback that loads the favorite routes with their colors into the pager.
     */
    private LoaderCallbacks<Cursor> mFavoriteRouteLoaderCallback = new LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            Uri contentUri = null;
            Loader<Cursor> loader = null;
            switch (id) {
            
            
            case LoaderTracker.FAVORITE_ROUTE_LOADER:
                // The "withcolor" path segment is appended to the route-favorites URI; any id
                // other than FAVORITE_ROUTE_LOADER returns null.
                contentUri = Uri.withAppendedPath(RouteFavoriteMetaData.CONTENT_URI, "withcolor");
                loader = new CursorLoader(getSherlockActivity(), contentUri, null, null, null, null);
                break;
            }
            return loader;
        }
        
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            
            View v = getView().findViewById(R.id.favorite_route_parent_layout);
            
            // A null or empty cursor hides the whole favorite-route section instead of showing an
            // empty pager.
            if (data != null && data.getCount() > 0) {
                v.setVisibility(View.VISIBLE);
                // The CursorLoader still owns this cursor and closes it when it is replaced or the
                // loader is destroyed; the adapter only reads it.
                mPagerAdapter.setFavoriteRouteCursor(data);
                mPagerAdapter.notifyDataSetChanged();
            } else {
                v.setVisibility(View.GONE);
                
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };
    
    private class PredictionLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<RoutePrediction>> {

        @Override
        public Loader<List<RoutePrediction>> onCreateLoader(int id, Bundle args) {
            AsyncTaskLoader<List<RoutePrediction>> loader = null;
            switch (id) {
            
            case LoaderTracker.PREDICTION_LOADER:
                // The args bundle from restartLoader, with the loader type and the route and stop
                // arrays, is handed to the loader unchanged.
                loader = new RoutePredictionLoader(getSherlockActivity(), args);
                loader.setUpdateThrottle(THROTTLE_TIME);
                break;
            }
            return loader;
        }
     
        @Override
        public void onLoadFinished(Loader<List<RoutePrediction>> loader, List<RoutePrediction> data) {
            
            // A null list means the load failed: show the error page with its message. Otherwise
            // show the stop list.
            if (data != null) {
                // The color lists come from the same favorites load that produced the stops in
                // this request, so their order matches the prediction rows.
                mPredictionAdapter.setList(data, mFavoriteRouteColor, mFavoriteRouteOppositeColor);
                mPredictionAdapter.notifyDataSetChanged();
                mViewFlipper.setDisplayedChild(FavoriteStopViewAnimatorHelper.FAVORITE_STOP_LAYOUT_POSITION);
            } else {
                // The error page's title is overwritten with the prediction-failure message before
                // it is shown.
                TextView tv = (TextView) getView().findViewById(R.id.error_title);
                tv.setText(getString(R.string.cant_load_prediction));
                mViewFlipper.setDisplayedChild(FavoriteStopViewAnimatorHelper.ERROR_LAYOUT_POSITION);
            }
            
            // Runs on success and failure alike. Callbacks are removed before posting, so only one
            // text-refresh chain is pending.
            mRefreshUpdateTextRunnable.resetUpdateTimer();
            mHandler.removeCallbacks(mRefreshUpdateTextRunnable);
            mHandler.post(mRefreshUpdateTextRunnable);

        }
        
        @Override
        public void onLoaderReset(Loader<List<RoutePrediction>> loader) {
        }
    }
         
    /**
     * Runnable to update the text that states how long ago the prediction were last updated
     *
     */
    private class UpdateRefreshTextRunnable implements Runnable {
        
        /**
         * Zero means no update time has been recorded yet; resetUpdateTimer restores this state.
         */
        private long lastUpdateTime = 0L;
        private long now;
        
        @Override
        public void run() {
            this.now = System.currentTimeMillis();
            // Trace: the first run sees 0, records now, shows "10 seconds" and reposts in 10 s. At
            // 10 s elapsed, 10000 falls in [10000, 20000), so it shows "20 seconds" and reposts
            // every 2 s. Once elapsed reaches 20000, neither branch acts and the chain stops. A
            // run with less than 10 s elapsed takes the else branch and restarts the clock.
            if (this.lastUpdateTime != 0L && ((this.now-this.lastUpdateTime) >= 10*1000)) {
                if (this.now-this.lastUpdateTime < REFRESH_INTERVAL) {
                    mLastUpdatedTv.setText("Less than " + 20 + " seconds ago");
                    mHandler.removeCallbacks(mUpdateTextRunnable);
                    mHandler.postDelayed(mUpdateTextRunnable, 2*1000);
                }
            } else {
                this.lastUpdateTime = System.currentTimeMillis();
                mLastUpdatedTv.setText("Less than " + 10 + " seconds ago");
                mHandler.removeCallbacks(mUpdateTextRunnable);
                mHandler.postDelayed(mUpdateTextRunnable, 10*1000); // Refresh the text every 10 sec.
            }
        }
        
        /**
         * Makes the next run take the else branch, restarting the count from the next run's time.
         */
        public void resetUpdateTimer() {
            this.lastUpdateTime = 0L;
        }
    }
    
    /**
     * Contextual action mode for one tapped prediction row. It keeps the route name, the title and
     * the RouteInfo, which carries the stop tag and direction the actions need.
     */
    private final class SplitActionMode implements Callback {

        private String mRoute;
        private PredictionAdapter.RouteInfo mRouteInfo;
        private String mRouteTitle;
        
        public SplitActionMode(String route, String title, PredictionAdapter.RouteInfo info) {
            this.mRoute = route;
            this.mRouteTitle = title;
            this.mRouteInfo = info;
        }
        
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            
            mode.setTitle(this.mRoute);
            
            menu.add(0, R.id.more_prediction_menu, 0, "More Predictions")
            .setIcon(((BaseActivity) getActivity()).getThemeResourceIdFromAttr(R.attr.yourbus__ic_download)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            
            menu.add(0, R.id.map_menu, 0, "Map")
                    .setIcon(((BaseActivity) getActivity()).getThemeResourceIdFromAttr(R.attr.yourbus__ic_map)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            
            // The Schedule action appears only when the ENABLE_SCHEDULE boolean resource is true.
            if (getResources().getBoolean(R.bool.ENABLE_SCHEDULE)) {
                menu.add(0, R.id.schedule_menu, 0, "Schedule")
                        .setIcon(((BaseActivity) getActivity()).getThemeResourceIdFromAttr(R.attr.yourbus__ic_schedule)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu built in onCreateActionMode is not changed
            // afterwards.
            return false;
        }
        
        
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.map_menu) {
                
                Intent intent = new Intent();
                intent.setClass(getActivity(), RouteMapActivity.class);
                
                Log.d(LOG_TAG, "mRouteInfo.stopTag " + mRouteInfo.stopTag);
                // The location comes from the map filled by the current resume's favorites load,
                // keyed by the row's stop tag.
                List<Double> stopLocation = mStopLocations.get(mRouteInfo.stopTag);
                // Packed as a two-element array, latitude first and then longitude, for the map
                // screen's extra.
                double [] loc = new double[]{stopLocation.get(0), stopLocation.get(1)};
                
                intent.putExtra("ROUTE_INTENT_EXTRA", this.mRoute);
                intent.putExtra("DIRECTION_INTENT_EXTRA", this.mRouteInfo.direction);
                intent.putExtra("ROUTE_TITLE_INTENT_EXTRA", this.mRouteTitle);
                intent.putExtra("STOP_LOC_INTENT_EXTRA", loc);
                startActivity(intent);
               
            } else if (item.getItemId() == R.id.schedule_menu) {
                
                Intent intent = new Intent();
                intent.setClass(getActivity(), ScheduleActivity.class);
                Bundle args = new Bundle();
                args.putString("route", this.mRoute);
                intent.putExtras(args);
                startActivity(intent);
                
            } else if (item.getItemId() == R.id.more_prediction_menu) {
                
                // The stop URI has the form "<stop tag>/routes/<route name>" under the stop table;
                // for example, stop tag 12 and route 5 give ".../12/routes/5".
                Uri stopUri = Uri.withAppendedPath(StopTableMetaData.CONTENT_URI, this.mRouteInfo.stopTag + "/routes/" + this.mRouteInfo.routeName);
                Cursor stopCursor = getSherlockActivity().getContentResolver().query(stopUri, null, null, null, null);
                // Only the first matching row is read.
                stopCursor.moveToFirst();
                String stopId = stopCursor.getString(stopCursor.getColumnIndex("stop_id"));
                String stopTag = null;
                // The stop tag is read only when stop_id is null or empty; in that case the flag
                // and the tag are added so the next screen can use the tag instead.
                if (stopId == null || "".equals(stopId)) {
                    stopTag = stopCursor.getString(stopCursor.getColumnIndex("stop_tag"));   
                }
                
                stopCursor.close();
                
                Bundle args = new Bundle();
                args.putInt("LOADER_TYPE_ARGS_KEY", RoutePredictionLoader.LOAD_SINGLE_STOP);
                args.putString("ROUTE_ARGS_KEY", this.mRouteInfo.routeName);
                args.putString("STOP_ID_ARGS_KEY", stopId);
                if (stopTag != null) {
                    args.putBoolean("USE_STOP_TAG_ARG_KEY", true);
                    args.putString("STOP_TAG_ARG_KEY", stopTag);
                }
                Intent intent = new Intent();
                intent.putExtras(args);
                intent.setClass(getSherlockActivity(), MoreRoutePredictionActivity.class);
                startActivity(intent);
                
            }

            // True is returned for every item, including ones not matched above.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            
            
        }
        
    }
    
    /**
     * Plain holder for one favorite route's order, route, direction title and its pair of colors;
     * the order field is package-private while the others are public.
     */
    public static class FavoriteRoute {
        
        int mFavoriteOrder;
        public String mRoute;
        public String mDirectionTitle;
        public String mColor;
        public String mOppositeColor;
        
    }
    
    /**
     * Child indexes of the main ViewFlipper.
     */
    interface FavoriteStopViewAnimatorHelper {
        
        int PROGRESS_LAYOUT_POSITION = 0;
        int FAVORITE_STOP_LAYOUT_POSITION = 1;
        int NO_FAVORITE_LAYOUT_POSITION = 2;
        int ERROR_LAYOUT_POSITION = 3;
        
    }
    
    /**
     * Lets the host close an open prediction action mode; this does nothing if no action mode has
     * been started.
     */
    public void removeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }
    
}
