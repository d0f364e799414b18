/*
 * Shows the transit stops near the user in an expandable list, where each stop opens into one row
 * per route with its arrival or departure predictions. A location fix comes from a Play Services
 * LocationClient when Play Services is available and connects, and from LocationHelper otherwise.
 * The first fix becomes the active location and starts the stops loader. Its result is stored in
 * the application's global model, listed, and then passed to the predictions loader. Later fixes
 * far enough away start a passive stops load whose result is held back and offered through a
 * bottom bar until the user taps reload. A ViewFlipper switches between the list and an error
 * page, and the error page's retry button acts on the recorded ERROR_STATE.
 */
package com.jalvenia.transportation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.jalvenia.transportation.model.RoutePrediction;
import com.jalvenia.transportation.model.Stop;
import com.jalvenia.transportation.network.NearbyStopsLoader;
import com.jalvenia.transportation.network.RoutePredictionLoader;
import com.jalvenia.transportation.util.LocationHelper;
import com.jalvenia.transportation.util.PredictionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One instance serves as the LocationHelper listener (through betterLocationUpdate) and as both
 * Play Services callbacks, so onCreate can pass this twice when it builds the LocationClient.
 */
public class NearbyFragmentTab extends BaseFragment implements LocationHelper.LocHelperListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    
    private static final String LOG_TAG = NearbyFragmentTab.class.getSimpleName();
    /**
     * Bundle key for the Location handed to a stops loader; both stops callbacks read it back in
     * onCreateLoader.
     */
    private static final String LOADER_LOC_ARG = "location";
    /**
     * A distance in metres used three ways: saved stops are reused within it, fixes beyond it
     * start a passive load, and REQUEST uses it as its smallest displacement.
     */
    private static final int ONE_HUNDRED_METERS = 100;
    
    private ProgressBar mProgress;
    private ExpandableListView mStopsLv;
    private ExpandableNearbyAdapter mAdapter;
    /**
     * -1 means no position is saved. A refresh sets it, and every later prediction result scrolls
     * back to it because nothing resets it.
     */
    private int mSavedPosition = -1;
    /**
     * The location whose stops are on screen. While it is null, the next fix from either location
     * source starts the active stops loader instead of a passive one.
     */
    private Location mActiveLocation;
    /**
     * mFreshestLocation and mFreshestStops hold the last passive load. They replace the active
     * pair only when reload is tapped, or when retry finds them non-empty.
     */
    private Location mFreshestLocation;
    private Loader<List<Stop>> mActiveStopsLoader;
    private Loader<List<Stop>> mPassiveStopsLoader;
    private List<Stop> mFreshestStops;
    private View mBottomBar;
    /**
     * This is the same list object that is stored as the global model's mNearestStops, so clearing
     * it also empties the saved copy.
     */
    private List<Stop> mActiveStops;
    /**
     * True while location comes from LocationHelper. onPause then unregisters that listener, and
     * onResume keeps using it until onStop resets the flag.
     */
    private boolean mUsingLegacy = false;
    private ViewFlipper mFlipper;
    private TextView mErrorDetailTv;
    /**
     * Records why the error page is showing, so the retry button can redo the failed step.
     */
    private ERROR_STATE mErrorState;
    private Animation mSlideUpAnim;
    AlertDialog mInBetaDialog;
    
    /**
     * Posted with a delay in onResume and removed in onPause, so the interstitial fires only while
     * the tab stays resumed.
     */
    private Runnable mLaunchAdRunnable = new Runnable() {
        @Override
        public void run() {
            loadInterstial();
        }
    };
    /**
     * Handles the foreground stops load, whose result replaces what the list shows.
     */
    private LoaderManager.LoaderCallbacks<List<Stop>> mActiveStopsLoaderCallback
                                        = new LoaderManager.LoaderCallbacks<List<Stop>>() {
        public void onLoaderReset(Loader<List<Stop>> activeLoader) {
        }
        
        public void onLoadFinished(Loader<List<Stop>> activeLoader, List<Stop> activeStops) {
            // With no stops there is nothing to request predictions for, so the error page shows
            // instead. Views are touched only while the fragment is attached, because the load can
            // finish after it is detached.
            if (activeStops == null || activeStops.isEmpty()) {
                if (isAdded()) {
                    mProgress.setVisibility(View.INVISIBLE);
                    mErrorState = ERROR_STATE.NO_STOPS;
                    mErrorDetailTv.setText(getString(R.string.no_nearby_stops));
                    mFlipper.setDisplayedChild(LayoutPosition.ERROR);
                }
            } else {
                // Saved even when detached, so a later doPopulate within 100 m of this location
                // can reuse these stops without loading them again.
                BusScheduleApplication.getInstance().getGlobalModel().mNearestStopLocation = ((NearbyStopsLoader)activeLoader).getLocation();
                BusScheduleApplication.getInstance().getGlobalModel().mNearestStops = activeStops;
                
                mActiveStops = activeStops;
                if (isAdded()) {
                    mErrorState = ERROR_STATE.NONE;
                    mFlipper.setDisplayedChild(LayoutPosition.MAIN);
                    // The list is built before predictions are requested, so the prediction
                    // callback finds an adapter whose groups are already deduplicated by title.
                    populateStopsList(mActiveStops);
                    launchPredictionsLoader(mActiveStops);
                }
            }
        }
        
        public Loader<List<Stop>> onCreateLoader(int id, Bundle args) {
            // The location put into the bundle by whichever method restarted this loader.
            final Location location = (Location) args.getParcelable(LOADER_LOC_ARG);
            return new NearbyStopsLoader(getSherlockActivity(), location);
        }
    };
    
    /**
     * Handles the background stops load for a moved location. Its result is kept aside rather than
     * displayed.
     */
    private LoaderManager.LoaderCallbacks<List<Stop>> mPassiveStopsLoaderCallback
                            = new LoaderManager.LoaderCallbacks<List<Stop>>() {
        public void onLoaderReset(Loader<List<Stop>> passiveLoader) {
        }
        
        public void onLoadFinished(Loader<List<Stop>> passiveLoader, List<Stop> freshestStops) {
            mFreshestStops = freshestStops;
            Log.d(LOG_TAG, "we got a new series of fresh stop information for the user location");
            mFreshestLocation = ((NearbyStopsLoader)passiveLoader).getLocation();
            Log.d(LOG_TAG, mFreshestLocation.toString());
            // Resetting the finished loader makes isReset() true, which is what allows the next
            // far-away fix to start another passive load.
            passiveLoader.reset();
            // The bar is shown only over a working list, and only when hidden, so the slide-up
            // animation plays once per appearance.
            if (mErrorState == ERROR_STATE.NONE && mBottomBar.getVisibility() == View.GONE) {
                mBottomBar.setVisibility(View.VISIBLE);
                mBottomBar.startAnimation(mSlideUpAnim);
            }
        }
        
        public Loader<List<Stop>> onCreateLoader(int id, Bundle args) {
            final Location location = (Location) args.getParcelable(LOADER_LOC_ARG);
            // Only the passive loader id is served; any other id yields null, and the caller's
            // null check then skips forceLoad.
            switch(id) {
                case LoaderTracker.NEARBY_STOPS_PASSIVE_LOADER: {
                    return new NearbyStopsLoader(getActivity(), location);
                }
                default: return null;
            }
        }
    };
    
    /**
     * Promotes the passive result to active, mirrors it into the global model, and rebuilds the
     * list and predictions. mFreshestLocation keeps its value, so a later fix must also be over
     * 100 m from it before another passive load starts.
     */
    private View.OnClickListener mOnReloadButtonClicked = new View.OnClickListener() {
        
        public void onClick(View v) {
            mBottomBar.setVisibility(View.GONE);
            // With toRight false, the bar's exit animation slides it out to the left.
            mBottomBar.startAnimation(AnimationUtils.makeOutAnimation(getActivity(), false));
            
            mActiveStops = mFreshestStops;
            mActiveLocation = mFreshestLocation;
            
            BusScheduleApplication.getInstance().getGlobalModel().mNearestStopLocation = mActiveLocation;
            BusScheduleApplication.getInstance().getGlobalModel().mNearestStops = mActiveStops;
            
            populateStopsList(mActiveStops);
            launchPredictionsLoader(mActiveStops);
        }
    };
    
    /**
     * Asks for a high-accuracy fix every 5000 ms. Updates are delivered only after the device has
     * moved at least 100 m.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setSmallestDisplacement(ONE_HUNDRED_METERS);
    
    private LocationClient mLocationClient;
    
    /**
     * Chooses the retry step from mErrorState, then shows the list with the progress bar until the
     * reissued load reports back.
     */
    private View.OnClickListener mOnErrorRetryButtonClicked = new View.OnClickListener() {
        
        public void onClick(View v) {
            if (mErrorState == ERROR_STATE.NO_STOPS) {
                // A stored passive result is reused so that only predictions are requested. After
                // a failed prediction load both lists have been cleared, so this falls through to
                // refetching stops.
                if (mFreshestLocation != null && mFreshestStops != null && !mFreshestStops.isEmpty()) {
                    Log.d(LOG_TAG, "retry: loading predictions from freshest");
                    mActiveLocation = mFreshestLocation;
                    mActiveStops = mFreshestStops;
                    launchPredictionsLoader(mActiveStops);
                } else {
                    //retry the acquisition of stops.
                    Bundle args = new Bundle();
                    // Stops are refetched for the same active location that produced the error.
                    args.putParcelable(LOADER_LOC_ARG, mActiveLocation);
                    
                    // restartLoader builds the stops loader anew for this location, and forceLoad
                    // starts its fetch.
                    mActiveStopsLoader = getSherlockActivity().getSupportLoaderManager()
                        .restartLoader(LoaderTracker.NEARBY_STOPS_LOADER, args, mActiveStopsLoaderCallback);
                    
                    if (mActiveStopsLoader != null) {
                        Log.d(LOG_TAG, "retrying...load of stops");
                        mActiveStopsLoader.forceLoad();
                    }
                }
                
            } else if (mErrorState == ERROR_STATE.NO_PREDICTIONS) {
                Log.d(LOG_TAG, "retrying...no predictions");
                launchPredictionsLoader(mActiveStops);
                
            } else if (mErrorState == ERROR_STATE.NO_LOCATION) {
                Log.d(LOG_TAG, "retrying...retry location");
                // In this state doPopulate has left mActiveLocation null. The next
                // betterLocationUpdate therefore takes its first-fix branch and starts the stops
                // loader.
                LocationHelper.getLocationHelper().beginLocationUpdates(getActivity());
            }
            
            // Runs after every branch. A failing load flips the page back to the error view and
            // sets a new state.
            mProgress.setVisibility(View.VISIBLE);
            mErrorState = ERROR_STATE.NONE;
            mFlipper.setDisplayedChild(LayoutPosition.MAIN);
        }
    };
    
    /** 
     * A simple location listener for Google Play Services.
     */
    private LocationListener mLocationListener = new LocationListener() {

        // Play Services counterpart of betterLocationUpdate, with the same branching.
        public void onLocationChanged(Location location) {
            Log.d(LOG_TAG, "Play Services: new better location: " + location.toString());
            if (mActiveLocation != null) {
                Log.d(LOG_TAG, "Play Services: active location: " + mActiveLocation.toString());
            }
            
            // A first fix starts the active load. A later fix starts a passive load only when it
            // is over 100 m from the active location and from any freshest one, and no passive
            // load is pending. Example: active at A, with a fix 150 m away and no freshest
            // location, starts a load. A next fix 60 m past that load's location is within 100 m
            // of it and is ignored.
            if (mActiveLocation == null) {
                Log.d(LOG_TAG, "Play Services: updating active location");
                mActiveLocation = location;
                //fire loader for active loc
                Bundle args = new Bundle();
                args.putParcelable(LOADER_LOC_ARG, mActiveLocation);
                
                mActiveStopsLoader = getSherlockActivity().getSupportLoaderManager()
                    .restartLoader(LoaderTracker.NEARBY_STOPS_LOADER, args, mActiveStopsLoaderCallback);
                
                if (mActiveStopsLoader != null) {
                    mActiveStopsLoader.forceLoad();
                } else {
                    Log.d("nearby", "Play Services: No stops loader");
                }
                
            } else if (location.distanceTo(mActiveLocation) > ONE_HUNDRED_METERS
                    && (mFreshestLocation == null || location.distanceTo(mFreshestLocation) > ONE_HUNDRED_METERS)
                    && (mPassiveStopsLoader == null || mPassiveStopsLoader.isReset())) {
                //fire loader for passive loc.
                Bundle args = new Bundle();
                args.putParcelable(LOADER_LOC_ARG, location);
                
                // NEARBY_STOPS_PASSIVE_LOADER is the only id the passive callback builds a loader
                // for; any other id returns null from onCreateLoader.
                mPassiveStopsLoader = getLoaderManager()
                        .restartLoader(LoaderTracker.NEARBY_STOPS_PASSIVE_LOADER, args, mPassiveStopsLoaderCallback);

                // The loader is kept so its isReset() state can block overlapping passive loads.
                if (mPassiveStopsLoader != null) {
                    mPassiveStopsLoader.forceLoad();
                }
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        mSlideUpAnim = AnimationUtils.makeInChildBottomAnimation(getActivity());
        
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The beta notice appears only while this flag is unset in the activity's private
        // preferences.
        boolean inBetaShown = prefs.getBoolean("PREFS_NEARBY_BETA_POPUP_SHOWN_KEY", false);
        if (!inBetaShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Nearby Tab in Beta");
            builder.setMessage(getString(R.string.nearby_beta));
            mInBetaDialog = builder.create();
            mInBetaDialog.show();
            
            // The flag is committed right after the dialog shows, so the notice never appears
            // again, even if it is dismissed at once.
            prefs.edit().putBoolean("PREFS_NEARBY_BETA_POPUP_SHOWN_KEY", true).commit();
        }
        
        // Built here but connected in onStart and disconnected in onStop. Its outcome arrives at
        // onConnected or onConnectionFailed.
        mLocationClient = new LocationClient(getActivity(), this, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        if (isGooglePlayServicesAvailable()) {
            // Connecting is asynchronous. When Play Services is unavailable no connect happens,
            // and onResume takes the LocationHelper path.
            mLocationClient.connect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.nearby_layout, container, false);
        
        // Pro builds and premium users get the layout without its ad view.
        if (this.getResources().getBoolean(R.bool.IS_PRO) || isPremium()) {
            removeAdView((ViewGroup) v);
        }
        
        mStopsLv = (ExpandableListView) v.findViewById(R.id.lv_nearby);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        
        mBottomBar = v.findViewById(R.id.new_location_bar);
        
        Button reloadButton = (Button) v.findViewById(R.id.bt_reload);
        reloadButton.setOnClickListener(mOnReloadButtonClicked);
        
        mFlipper = (ViewFlipper) v.findViewById(R.id.main_flipper);
        
        mErrorDetailTv = (TextView) v.findViewById(R.id.error_detail);
        
        Button retryButton = (Button) v.findViewById(R.id.retry_bt);
        retryButton.setOnClickListener(mOnErrorRetryButtonClicked);
        
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Each resume starts from the list page with no error recorded.
        mErrorState = ERROR_STATE.NONE;
        mFlipper.setDisplayedChild(LayoutPosition.MAIN);
        
        Location location = null;
        
        // Without Play Services, or after its connection failed, location comes from
        // LocationHelper. mUsingLegacy makes onPause unregister that listener.
        if (mUsingLegacy || !isGooglePlayServicesAvailable()) {
            //fall back to LocationManager
            mUsingLegacy = true;
            location = acquireLegacyLocation();
            doPopulate(location);
        }
        
        //maybe enable ad timer
        if (BusScheduleApplication.RANDOM.nextInt(2) == 1 && !mAdShown) {
            // nextInt(2) returns 0 or 1, so roughly half the resumes without a shown ad schedule
            // one. Removing the callback first keeps repeated resumes from queuing two posts.
            mHandler.removeCallbacks(mLaunchAdRunnable);
            Log.d("ad-unit", "ad runnable set");
            
            //Only schedule the interstitial ad for non-pro, non-premium users.
            if (!this.getResources().getBoolean(R.bool.IS_PRO) && !isPremium()) {
                mHandler.postDelayed(mLaunchAdRunnable, 7000); //7 seconds from now
            }
        } else if (mAdShown) {
            // After an ad has been shown, this resume skips scheduling and clears the flag, so a
            // later resume can roll again.
            mAdShown = false;
        }
    }
    
    /**
     * Sets the active location and fills the list from the global model when possible; otherwise
     * it starts a fresh stops load.
     */
    private void doPopulate(Location acquiredLocation) {
        mActiveLocation = acquiredLocation;
        
        // A null fix means neither source had a location, so the NO_LOCATION error page tells
        // retry to restart location updates.
        if (mActiveLocation == null) {
            Log.d("nearby", "no locations to work with..");
            mErrorState = ERROR_STATE.NO_LOCATION;
            mFlipper.setDisplayedChild(LayoutPosition.ERROR);
            mErrorDetailTv.setText(getString(R.string.cant_load_nearby_stops));
            
        } else {
            Location savedLocation = BusScheduleApplication.getInstance().getGlobalModel().mNearestStopLocation;
            List<Stop> savedStops = BusScheduleApplication.getInstance().getGlobalModel().mNearestStops;
            
            //If we have location and stops info saved & fresh, populate from that.
            if (savedLocation != null
                 && savedLocation.distanceTo(mActiveLocation) <= ONE_HUNDRED_METERS
                 && savedStops != null
                 && !savedStops.isEmpty()) {
                // Example: saved stops fetched 80 m away pass the 100 m test. The saved location
                // then replaces the fix, so later distance checks measure from where those stops
                // were actually fetched.
                mActiveLocation = savedLocation;
                Log.d(LOG_TAG, "populating with saved stops info");
                mActiveStops = savedStops;
                populateStopsList(mActiveStops);
                launchPredictionsLoader(savedStops);
                
            } else {
                //fire loader for active loc
                Log.d(LOG_TAG, "fetching fresh nearby stops info");
                
                Bundle args = new Bundle();
                args.putParcelable(LOADER_LOC_ARG, mActiveLocation);
                
                // restartLoader replaces any earlier active load with one for this location, and
                // forceLoad starts its fetch.
                mActiveStopsLoader = getSherlockActivity().getSupportLoaderManager()
                    .restartLoader(LoaderTracker.NEARBY_STOPS_LOADER, args, mActiveStopsLoaderCallback);
                
                if (mActiveStopsLoader != null) {
                    mActiveStopsLoader.forceLoad();
                } else {
                    Log.d("nearby", "No locations");
                }
            }
        }
    }

    /**
     * Returns LocationHelper's best known location, which can be null. It registers this fragment
     * so later fixes arrive at betterLocationUpdate, and onPause undoes the registration.
     */
    private Location acquireLegacyLocation() {
        //For Best Location
        Location location = LocationHelper.getLocationHelper()
            .getCurrentBestKnownLocation(getActivity());
        
        //Register for subsequent location updates.
        LocationHelper.getLocationHelper().registerListener(this);
        LocationHelper.getLocationHelper().beginLocationUpdates(getActivity());
        return location;
    }
    
    /**
     * Removing the ad callback stops a pending interstitial from firing after the tab leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        //Cleanup your act!
        mHandler.removeCallbacks(mLaunchAdRunnable);
        
        // The beta dialog is dismissed here. Its preference flag is already set, so it does not
        // come back.
        if (mInBetaDialog != null && mInBetaDialog.isShowing()) {
            mInBetaDialog.dismiss();
        }
        
        super.onPause();
        
        // Only the LocationHelper path registered a listener, so only that path unregisters and
        // stops acquisition.
        if (mUsingLegacy) {
            LocationHelper.getLocationHelper().unregisterListener(this);
            LocationHelper.getLocationHelper().stopAcquiringLocation();
        }
    }

    @Override
    public void onStop() {
        // Disconnecting also ends the Play Services location updates requested in onConnected.
        // The fallback after a failed connection ends with it; onStart connects again.
        mLocationClient.disconnect();
        // Clearing the flag lets the next start try Play Services again before falling back.
        mUsingLegacy = false;
        super.onStop();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the refresh action with an icon taken from the activity's theme attribute.
        MenuItem refreshMenu = menu.add(Menu.NONE, R.id.refresh_menu, Menu.NONE, "Refresh")
                .setIcon(((BaseActivity)getActivity())
                        .getThemeResourceIdFromAttr(R.attr.yourbus__ic_refresh));
        refreshMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Refresh works only once stops exist. It rebuilds the list, keeps the scroll position and
        // reloads predictions; otherwise the base class handles the item.
        if (item.getItemId() == R.id.refresh_menu && mActiveStops != null) {
            mSavedPosition = mStopsLv.getFirstVisiblePosition();
            populateStopsList(mActiveStops);
            mStopsLv.setSelection(mSavedPosition);
            launchPredictionsLoader(mActiveStops);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Shows the progress bar until predictions arrive, and installs a new adapter with one group
     * per distinct stop title and no prediction map yet.
     */
    private void populateStopsList(List<Stop> stops) {
        mProgress.setVisibility(View.VISIBLE);
        
        mAdapter = new ExpandableNearbyAdapter(getActivity());
        
        // A LinkedHashMap keyed by title keeps each title's first position but the last stop seen
        // for it. Example: [A on route 1, B, A on route 2] becomes [A on route 2, B].
        LinkedHashMap<String, Stop> uniqueStops = new LinkedHashMap<String, Stop>();
        if (stops != null) {
            for (Stop s : stops) {
                uniqueStops.put(s.getTitle(), s);
            }   
        }
        
        mAdapter.setStopList(new ArrayList<Stop>(uniqueStops.values()));
        
        mStopsLv.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Sends every stop, duplicates by title included, as parallel arrays in which routes[i] and
     * tags[i] describe stops.get(i). A null or empty list shows the error page instead.
     */
    private void launchPredictionsLoader(List<Stop> stops) {
        if (stops != null && stops.size() > 0) {
            
            String[] routes = new String[stops.size()];
            String[] tags = new String[stops.size()];
            
            for (int i=0; i < stops.size(); i++) {
                routes[i] = stops.get(i).getRouteTag();
                tags[i] = stops.get(i).getTag();
            }
            
            Bundle args = new Bundle();
            args.putInt("LOADER_TYPE_ARGS_KEY", RoutePredictionLoader.LOAD_MULTI_STOP);
            args.putStringArray("ROUTE_LIST_ARGS_KEY", routes);
            args.putStringArray("STOP_TAG_LIST_ARGS_KEY", tags);
            
            // restartLoader throws away any running prediction load, so only the latest
            // stop set reports back.
            getSherlockActivity().getSupportLoaderManager().restartLoader(LoaderTracker.NEARBY_PREDICTIONS_LOADER, args, new LoaderManager.LoaderCallbacks<List<RoutePrediction>>(){
                @Override
                public Loader<List<RoutePrediction>> onCreateLoader(int id, Bundle args) { 
                    return new RoutePredictionLoader(getSherlockActivity(), args);
                }
    
                @Override
                public void onLoadFinished(Loader<List<RoutePrediction>> loader, List<RoutePrediction> data) {
                    if (isAdded()) {
                        
                        // A null result shows the error page and clears both stop lists, and with
                        // them the global model's list. As a result, retry and the next doPopulate
                        // both fetch stops anew.
                        if (data == null) {
                            mProgress.setVisibility(View.INVISIBLE);
                            Log.e(LOG_TAG, "no predictions to show");
                            mFlipper.setDisplayedChild(LayoutPosition.ERROR);
                            mErrorDetailTv.setText(getString(R.string.cant_load_prediction));
                            mErrorState = ERROR_STATE.NO_STOPS;
                            if (mActiveStops != null) {
                                mActiveStops.clear();
                            }
                            if (mFreshestStops != null) {
                                mFreshestStops.clear();
                            }
                        } else {
                            Log.d(LOG_TAG, "on prediction load finished");
                            
                            // Groups predictions by stop title, then by route tag. Example: (Main,
                            // 5), (Main, 5), (Main, 7) becomes {Main: {5: [p1, p2], 7: [p3]}}.
                            HashMap<String, HashMap<String, List<RoutePrediction>>> predictions = new HashMap<String, HashMap<String,List<RoutePrediction>>>();
                            for(RoutePrediction p: data) {
                                if (!predictions.containsKey(p.getStopTitle())) {
                                    HashMap<String, List<RoutePrediction>> predictionMap = new HashMap<String, List<RoutePrediction>>();
                                    predictions.put(p.getStopTitle(), predictionMap);
                                }
                                
                                HashMap<String, List<RoutePrediction>> routePredictionMap = predictions.get(p.getStopTitle());
                                
                                if (!routePredictionMap.containsKey(p.getRouteTag())) {
                                    List<RoutePrediction> routePredictions = new ArrayList<RoutePrediction>();
                                    routePredictionMap.put(p.getRouteTag(), routePredictions);
                                }
                                
                                List<RoutePrediction> predictionsList = routePredictionMap.get(p.getRouteTag());
                                predictionsList.add(p);
                            }
                            
                            // The adapter is null only if populateStopsList has not run. This path
                            // uses mActiveStops directly, without the title deduplication.
                            if (mAdapter == null) {
                                mAdapter = new ExpandableNearbyAdapter(getActivity());
                                mAdapter.setStopList(mActiveStops);
                                mStopsLv.setAdapter(mAdapter);
                            }
                            
                            mAdapter.setPredictionMap(predictions);
                            
                            mAdapter.notifyDataSetChanged();
                            
                            // Opens at most the first three groups, bounded by how many stop
                            // titles have predictions. Example: five stops with predictions for
                            // two titles opens groups 0 and 1.
                            for (int i = 0; i < Math.min(3, predictions.size()); i++) {
                                mStopsLv.expandGroup(i);
                            }
                            
                            if (mSavedPosition != -1) {
                                mStopsLv.setSelection(mSavedPosition);
                            }
                            
                            mProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                }
    
                @Override
                public void onLoaderReset(Loader<List<RoutePrediction>> loader) {
                }});
        } else {
            mProgress.setVisibility(View.INVISIBLE);
            mErrorDetailTv.setText(getString(R.string.cant_load_nearby_stops));
            mErrorState = ERROR_STATE.NO_STOPS;
            mFlipper.setDisplayedChild(LayoutPosition.ERROR);
        }
    }
    
    /**
     * Caches the route label and row container of a child view, so reused views skip findViewById.
     */
    private static class PredictionBodyViewHolder {
        public TextView mRouteTv;
        public LinearLayout mPredictionBody;
    }
    
    /**
     * Groups are stops and children are routes. A child's view lists one row for each prediction
     * in that route's list.
     */
    public static class ExpandableNearbyAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<Stop> mStopList;
        private HashMap<String, HashMap<String, List<RoutePrediction>>> mPredictions;
        /**
         * Per-title lists of route lists, built from mPredictions. Child order follows the
         * HashMap's iteration order of route tags, not any sorted order.
         */
        private HashMap<String, List<List<RoutePrediction>>> mStopPredictions;
        
        public ExpandableNearbyAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public int getGroupCount() {
            return mStopList == null ? 0 : mStopList.size();
        }
        
        /**
         * Once prediction data is set, a stop's children are the entries in mStopPredictions keyed
         * by its title. A stop with no predictions returned for its title has none.
         */
        public int getChildrenCount(int groupPosition) {
            int size = 0;
            // Reports no children until setPredictionMap has run. That is also what guarantees
            // mStopPredictions is non-null when it is read.
            if (mPredictions != null && mStopList != null && mStopList.get(groupPosition) != null) {
                String stop = mStopList.get(groupPosition).getTitle();
                List<List<RoutePrediction>> stopPredictions = mStopPredictions.get(stop);
                size = stopPredictions == null ? 0 : stopPredictions.size();
            }
            return size;
        }

        public void setStopList(List<Stop> list) {
            mStopList = list;
        }
        
        /**
         * Keeps the nested map and flattens each stop's route map into a list, so getChild can
         * index children by position.
         */
        public void setPredictionMap(HashMap<String, HashMap<String, List<RoutePrediction>>> predictions) {
            mPredictions = predictions;
            
            mStopPredictions = new HashMap<String, List<List<RoutePrediction>>>();
            for (String stop : mPredictions.keySet()) {
                
                HashMap<String, List<RoutePrediction>> routePredictions = predictions.get(stop);
                List<List<RoutePrediction>> destRoutePredictions = new ArrayList<List<RoutePrediction>>();
                for (String route : routePredictions.keySet()) {
                    destRoutePredictions.add(routePredictions.get(route));
                }
                
                mStopPredictions.put(stop, destRoutePredictions);
            }
        }
        
        public Object getGroup(int groupPosition) {
            return mStopList.get(groupPosition);
        }

        public Object getChild(int groupPosition, int childPosition) {
            // Looks up the child through the group's title, the same key getChildrenCount uses, so
            // the positions agree.
            return mStopPredictions.get(mStopList.get(groupPosition).getTitle()).get(childPosition);
        }

        /**
         * Ids are positions, and hasStableIds returns false to match.
         */
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Reuses convertView when the list supplies one; only the stop title is bound.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.nearby_stop_cell, parent, false);
            }
            
            Stop stop = mStopList.get(groupPosition);
            
            TextView stopTitleTv = (TextView) convertView.findViewById(R.id.tv_stop_title);
            stopTitleTv.setText(stop.getTitle());
            
            Log.d("nearby", "stop name: " + stop.getTitle());
            
            return convertView;
        }

        /**
         * Builds a route's rows from a pool. Rows taken from a reused view are detached and then
         * topped up by inflation. Example: a reused view with three rows for a route needing two
         * reuses two and drops one; one row for a route needing four inflates three.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            List<View> recycledPredictionCells = new ArrayList<View>();
            
            List<RoutePrediction> routePredictions = mStopPredictions.get(mStopList.get(groupPosition).getTitle())
                                                                             .get(childPosition);
            
            PredictionBodyViewHolder viewHolder;
            
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.nearby_stop_body, parent, false);
                viewHolder = new PredictionBodyViewHolder();
                viewHolder.mRouteTv = (TextView) convertView.findViewById(R.id.route);
                viewHolder.mPredictionBody = (LinearLayout) convertView.findViewById(R.id.ll_prediction_body);
                convertView.setTag(viewHolder);
                
            } else {
                viewHolder = (PredictionBodyViewHolder) convertView.getTag();
                
                for(int i = 0; i < viewHolder.mPredictionBody.getChildCount(); i++) {
                    recycledPredictionCells.add(viewHolder.mPredictionBody.getChildAt(i));
                }
                
                viewHolder.mPredictionBody.removeAllViews();
            }
            
            if (recycledPredictionCells.size() < routePredictions.size()) {
                //adjust recycle list size.
                int numToCreate = routePredictions.size() - recycledPredictionCells.size();
                for(int i = 0; i < numToCreate; i++) {
                    recycledPredictionCells.add(
                            mInflater.inflate(R.layout.nearby_prediction_cell,
                                    viewHolder.mPredictionBody, false));
                }
            }
            
            for(int i = 0; i < routePredictions.size(); i++) {
                ViewGroup predictionCellHolder = viewHolder.mPredictionBody;
                RoutePrediction prediction = routePredictions.get(i);
                
                // Every prediction in one child comes from the same route tag, so repeated writes
                // set the same label.
                viewHolder.mRouteTv.setText(prediction.getRouteTag());
                
                // Taking rows from the front of the pool hands out reused rows before newly
                // inflated ones.
                View predictionCell = recycledPredictionCells.remove(0);
                predictionCellHolder.addView(predictionCell);
                
                TextView directionTv = (TextView) predictionCell.findViewById(R.id.direction);
                directionTv.setText(prediction.getDirectionTitle());
                TextView predictionTv = (TextView) predictionCell.findViewById(R.id.prediction);
                predictionTv.setText(PredictionHelper.createPredictionStringFrom(prediction.getPredictionList()));
                TextView arrivesInTv = (TextView) predictionCell.findViewById(R.id.arrives_in_tv);
                // The label is chosen from the first prediction in the list only: departs when its
                // departure flag is the string "true", arrives otherwise, including when the list
                // is empty.
                if (prediction.getPredictionList().size() > 0
                        && "true".equals(prediction.getPredictionList().get(0).getIsDeparture())) {
                    arrivesInTv.setText(mContext.getString(R.string.departs_in_text));
                } else {
                    arrivesInTv.setText(mContext.getString(R.string.arrives_in_text));
                }
            }
            
            return convertView;
        }

        /**
         * Children only display data; they are not selectable.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
    
    /**
     * LocationHelper path, run after acquireLegacyLocation has registered this fragment. Its
     * branching and example match mLocationListener.
     */
    public void betterLocationUpdate(Location location) {
        Log.d(LOG_TAG, "new better location: " + location.toString());
        if (mActiveLocation != null) {
            Log.d(LOG_TAG, "active location: " + mActiveLocation.toString());
        }
        
        if (mActiveLocation == null) {
            Log.d(LOG_TAG, "updating active location");
            mActiveLocation = location;
            //fire loader for active loc
            Bundle args = new Bundle();
            args.putParcelable(LOADER_LOC_ARG, mActiveLocation);
            
            mActiveStopsLoader = getSherlockActivity().getSupportLoaderManager()
                    .restartLoader(LoaderTracker.NEARBY_STOPS_LOADER, args, mActiveStopsLoaderCallback);
            
            if (mActiveStopsLoader != null) {
                mActiveStopsLoader.forceLoad();
            } else {
                Log.d("nearby", "No stops loader");
            }
            
        } else if (location.distanceTo(mActiveLocation) > ONE_HUNDRED_METERS
                && (mFreshestLocation == null || location.distanceTo(mFreshestLocation) > ONE_HUNDRED_METERS)
                && (mPassiveStopsLoader == null || mPassiveStopsLoader.isReset())) {
            //fire loader for passive loc.
            Bundle args = new Bundle();
            args.putParcelable(LOADER_LOC_ARG, location);
            
            mPassiveStopsLoader = getLoaderManager()
                    .restartLoader(LoaderTracker.NEARBY_STOPS_PASSIVE_LOADER, args, mPassiveStopsLoaderCallback);

            if (mPassiveStopsLoader != null) {
                mPassiveStopsLoader.forceLoad();
            }
        }
    }
    
    /**
     * The states that decide the retry button's action: NO_STOPS refetches, NO_PREDICTIONS reloads
     * predictions, NO_LOCATION restarts updates, and NONE does nothing.
     */
    private enum ERROR_STATE {
        NONE,
        NO_LOCATION,
        NO_STOPS,
        NO_PREDICTIONS
    }
    
    /**
     * Child indexes in the ViewFlipper: the list page is 0 and the error page is 1.
     */
    private static interface LayoutPosition {
        static final int MAIN = 0;
        static final int ERROR = 1;
    }

    /**
     * Any status other than SUCCESS counts as unavailable, which sends onResume to the
     * LocationHelper path.
     */
    private boolean isGooglePlayServicesAvailable() {
        // Check that Google Play services is available
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == statusCode) {
            return true;
        // Google Play services was not available for some reason
        } else {
            return false;
        }
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(LOG_TAG, "Play Services, Location - onConnectionFailed()");
        
        //fall back to LocationManager
        mUsingLegacy = true;
        Location location = acquireLegacyLocation();
        doPopulate(location);
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        Log.d(LOG_TAG, "Play Services, Location - onConnected()");
        
        mLocationClient.requestLocationUpdates(REQUEST, mLocationListener);
        
        Location location = mLocationClient.getLastLocation();
        
        doPopulate(location);
    }

    @Override
    public void onDisconnected() {
        // Only logs; the reconnect comes from onStart.
        Log.d(LOG_TAG, "Play Services, Location - onDisconnected()");
    }

    @Override
    protected String getInterstitialId() {
        return getString(R.string.nearby_interstitial_ad_unit_id);
    }
}
