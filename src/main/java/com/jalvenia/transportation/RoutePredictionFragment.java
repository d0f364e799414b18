/*
 * Shows arrival predictions for one route at one stop. onCreate reads the targets from the
 * fragment arguments. onActivityCreated sets the action bar title, wires the buttons, reads route
 * colors from the content provider and starts RoutePredictionLoader through the activity's
 * LoaderManager. onLoadFinished switches the main ViewFlipper to the prediction or error child,
 * puts the prediction for the target route in the top area and the rest in an expandable list, and
 * restarts the last-updated text. The refresh button, the retry button and the refresh menu item
 * all restart the loader with the same arguments. The toggle button and the expand and collapse
 * items move the switcher and keep mExpanded in step for the menu.
 */
package com.jalvenia.transportation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvenia.transportation.database.RouteProviderMetaData;
import com.jalvenia.transportation.model.RoutePrediction;
import com.jalvenia.transportation.network.RoutePredictionLoader;
import com.jalvenia.transportation.util.PredictionHelper;

import java.util.List;

public class RoutePredictionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<RoutePrediction>>{

    @SuppressWarnings("unused")
    private static final String LOG_TAG = RoutePredictionFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = "prediction";

    /**
     * Keys under which callers of newInstance put the targets. onCreate reads each one.
     */
    public final static String ROUTE_INTENT_EXTRA = "ROUTE_INTENT_EXTRA";
    public final static String STOP_ID_INTENT_EXTRA = "STOP_ID_INTENT_EXTRA";
    public static final String DIRECTION_INTENT_EXTRA = "DIRECTION_INTENT_EXTRA";
    public static final String ROUTE_COLOR_EXTRA = "ROUTE_COLOR_EXTRA";
    public static final String ROUTE_OPPOSITE_COLOR_EXTRA = "ROUTE_OPPOSITE_COLOR_EXTRA";
    public static final String ROUTE_STOP_TAG_EXTRA = "ROUTE_STOP_TAG_EXTRA";
    public static final String ROUTE_STOP_NAME_EXTRA = "ROUTE_STOP_NAME_EXTRA";

    /** amount of time to throttle the update (in milliseconds) */
    private static final int THROTTLE_PERIOD = 15000;

    /**
     * Bound to the looper of the thread that constructs the fragment. The last-updated runnable is
     * posted to it.
     */
    private final Handler mHandler = new Handler();
    private RefreshTextManager mRefreshTextRunnable;

    private LoaderManager mLoaderManager;

    /**
     * Target route, stop and display values copied from the arguments. The two colors may be
     * replaced by the content provider lookup in onActivityCreated.
     */
    private String mTargetRoute;
    private String mTargetStopId;
    private String mDirectionTitle;
    private String mTargetRouteColor;
    private String mTargetRouteOppositeColor;
    private String mTargetStopTag;
    private String mStopName;

    /**
     * True while the more-predictions switcher shows its second child. onCreateOptionsMenu uses it
     * to choose between the Expand and Collapse items.
     */
    private boolean mExpanded;

    private RoutePredictionLoader mPredictionLoader;

    private ActionBar mActionBar;

    private TextView mLastUpdatedTv;
    private ListView mMorePredictionListView;
    private ViewFlipper mMainViewFlipper;
    private ViewSwitcher mMorePredictionViewSwitcher;
    /**
     * Null when no prediction in the last load matched the target route.
     */
    private RoutePrediction mTargetPrediction;

    private PredictionAdapter mMorePredictionAdapter;

    private boolean mReloadInstanceState;

    /**
     * The args are stored with setArguments, so they come back when the fragment is recreated.
     * onCreate dereferences them, so args must not be null.
     */
    public static RoutePredictionFragment newInstance(Bundle args) {
        RoutePredictionFragment f = new RoutePredictionFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Reset on every create, to match a newly inflated switcher that shows its first child.
        mExpanded = false;

        Bundle args = getArguments();
        mTargetRoute = args.getString(RoutePredictionFragment.ROUTE_INTENT_EXTRA);
        mTargetStopId = args.getString(RoutePredictionFragment.STOP_ID_INTENT_EXTRA);
        mDirectionTitle = args.getString(RoutePredictionFragment.DIRECTION_INTENT_EXTRA);
        mTargetRouteColor = args.getString(RoutePredictionFragment.ROUTE_COLOR_EXTRA);
        mTargetRouteOppositeColor = args.getString(RoutePredictionFragment.ROUTE_OPPOSITE_COLOR_EXTRA);
        mTargetStopTag = args.getString(RoutePredictionFragment.ROUTE_STOP_TAG_EXTRA);
        mStopName = args.getString(RoutePredictionFragment.ROUTE_STOP_NAME_EXTRA);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing of this fragment's own is saved. After recreation the targets come from the
        // arguments again and mExpanded starts false.
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets up the action bar title, the views and their listeners, and starts
     * the prediction loader.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActionBar = getSherlockActivity().getSupportActionBar();

        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        StringBuilder sb = new StringBuilder(8);
        // For route "7" and direction "Outbound" the title is "7 - Outbound". The builder grows
        // past its initial capacity of 8 as needed.
        mActionBar.setTitle(sb.append(mTargetRoute).append(" - ").append(mDirectionTitle).toString());
        mActionBar.setSubtitle(mStopName);

        // Only the RefreshTextManager gets the view; the mLastUpdatedTv field is not set.
        TextView lastUpdatedTv = (TextView) getSherlockActivity().findViewById(R.id.time_updated_tv);
        mRefreshTextRunnable = new RefreshTextManager(mHandler, lastUpdatedTv);

        // Sends the same loader type, route, stop and optional stop tag as the initial load below,
        // so a retry asks for the same stop.
        Button retryButton = (Button)getSherlockActivity().findViewById(R.id.retry_bt);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // restart the prediction loader
                Bundle args = new Bundle();
                args.putInt("LOADER_TYPE_ARGS_KEY", RoutePredictionLoader.LOAD_SINGLE_STOP);
                args.putString("ROUTE_ARGS_KEY", mTargetRoute);
                args.putString("STOP_ID_ARGS_KEY", mTargetStopId);
                if (mTargetStopTag != null) {
                    args.putBoolean("USE_STOP_TAG_ARG_KEY", true);
                    args.putString("STOP_TAG_ARG_KEY", mTargetStopTag);
                }

                RoutePredictionFragment.this.getSherlockActivity().getSupportLoaderManager()
                                    .restartLoader(LoaderTracker.ROUTE_PREDICTION_LOADER, args, RoutePredictionFragment.this);

                // The progress child stays shown until onLoadFinished picks the prediction or
                // error child.
                mMainViewFlipper.setDisplayedChild(ViewFlipperHelper.PROGRESS_LAYOUT_POSITION);
            }
        });

        // The refresh button shares its listener with nothing else here, but that listener does
        // exactly what the retry handler does.
        Button button = (Button) getSherlockActivity().findViewById(R.id.refresh_bt);
        button.setOnClickListener(mOnRetryOrRefreshListener);

        // These views are assigned after the listeners that use them are attached. That order
        // works because the listeners only run on later clicks.
        mMainViewFlipper = (ViewFlipper) getSherlockActivity().findViewById(R.id.main_flipper);
        mMorePredictionViewSwitcher = (ViewSwitcher) getSherlockActivity().findViewById(R.id.more_prediction_switcher);
        mMorePredictionListView = (ListView) getSherlockActivity().findViewById(R.id.more_predictions_listview);

        ToggleButton bt = (ToggleButton) getSherlockActivity().findViewById(R.id.show_more_predictions_bt);
        bt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle flips between the two children, so this relies on the switcher
                // having exactly two. mExpanded and the menu follow the switcher.
                mMorePredictionViewSwitcher.showNext();
                mExpanded = !mExpanded;
                getSherlockActivity().invalidateOptionsMenu();
            }});

        // start the prediction loader
        Bundle args = new Bundle();
        args.putInt("LOADER_TYPE_ARGS_KEY", RoutePredictionLoader.LOAD_SINGLE_STOP);
        args.putString("ROUTE_ARGS_KEY", mTargetRoute);
        args.putString("STOP_ID_ARGS_KEY", mTargetStopId);
        // The stop tag is optional. Only when it is present is the loader flagged to use it.
        if (mTargetStopTag != null) {
            args.putBoolean("USE_STOP_TAG_ARG_KEY", true);
            args.putString("STOP_TAG_ARG_KEY", mTargetStopTag);
        }

        // When the provider has a row for the route, its colors replace those from the arguments.
        // Otherwise the argument colors are kept.
        Uri routeUri = Uri.withAppendedPath(RouteProviderMetaData.RouteTableMetaData.CONTENT_URI, mTargetRoute);
        Cursor c = getSherlockActivity().getContentResolver().query(routeUri, null, null, null, null);
        if (c.moveToFirst()) {
            mTargetRouteColor = c.getString(c.getColumnIndex("color"));
            mTargetRouteOppositeColor = c.getString(c.getColumnIndex("opposite_color"));
        }
        c.close();

        // initLoader reuses a prediction loader that already exists. The refresh paths use
        // restartLoader to force a new request.
        getSherlockActivity().getSupportLoaderManager().initLoader(LoaderTracker.ROUTE_PREDICTION_LOADER, args, this);
    }

    /**
     * Inflates the prediction layout and removes the ads for pro or premium users.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.prediction_layout, container, false );
        if (getResources().getBoolean(R.bool.IS_PRO) || this.isPremium()){
            removeAdView((ViewGroup) view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Destroys the prediction loader.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loader is torn down with the fragment's view, so no results arrive for a view that
        // is gone. It is created again in onActivityCreated, which runs with the next view.
        getSherlockActivity().getSupportLoaderManager().destroyLoader(LoaderTracker.ROUTE_PREDICTION_LOADER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Rebuilt each time invalidateOptionsMenu is called. Exactly one of Expand or Collapse is
        // added, depending on mExpanded.
        menu.add(0, R.id.refresh_menu, 0, "Refresh")
            .setIcon(R.drawable.ic_refresh)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        if (mExpanded)
            menu.add(0, R.id.collapse_menu, 0, "Collapse")
            .setIcon(R.drawable.ic_collapse)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        else
            menu.add(0, R.id.expand_menu, 0, "Expand")
             .setIcon(R.drawable.ic_expand)
             .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(0, R.id.map_menu, 0, "Map")
            .setIcon(R.drawable.ic_map)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // The expand and collapse items both call showNext, as the toggle button does, so
        // mExpanded and the switcher stay in step.
        if (item.getItemId() == R.id.expand_menu) {
            mMorePredictionViewSwitcher.showNext();
            mExpanded = true;
            getSherlockActivity().invalidateOptionsMenu();
            ret = true;
        } else if (item.getItemId() == R.id.collapse_menu) {
            mMorePredictionViewSwitcher.showNext();
            mExpanded = false;
            getSherlockActivity().invalidateOptionsMenu();
            ret = true;
        } else if (item.getItemId() == R.id.refresh_menu) {

            // restart the prediction loader
            Bundle args = new Bundle();
            args.putInt("LOADER_TYPE_ARGS_KEY", RoutePredictionLoader.LOAD_SINGLE_STOP);
            args.putString("ROUTE_ARGS_KEY", mTargetRoute);
            args.putString("STOP_ID_ARGS_KEY", mTargetStopId);
            if (mTargetStopTag != null) {
                args.putBoolean("USE_STOP_TAG_ARG_KEY", true);
                args.putString("STOP_TAG_ARG_KEY", mTargetStopTag);
            }

            // restartLoader replaces any running load with a new request for the same arguments,
            // unlike initLoader, which reuses the existing one.
            getSherlockActivity().getSupportLoaderManager().restartLoader(LoaderTracker.ROUTE_PREDICTION_LOADER, args, RoutePredictionFragment.this);

            mMainViewFlipper.setDisplayedChild(ViewFlipperHelper.PROGRESS_LAYOUT_POSITION);

            ret = true;

        } else {
            // Items handled neither here nor above, such as Map, go to the superclass.
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Shows a help dialog only for the prediction stop help button. Views with any other id do
     * nothing.
     */
    public void onHelpButtonClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        if (v.getId() == R.id.prediction_stop_help_button) {
            builder.setTitle(R.string.prediction_help_title);
            builder.setMessage(R.string.prediction_help_message);
            builder.setIcon(getResources().getDrawable(R.drawable.help_browser_48x48));

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Created during fragment construction, so it already exists when onActivityCreated attaches
     * it to the refresh button.
     */
    private View.OnClickListener mOnRetryOrRefreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // restart the prediction loader each time the button is pushed
            Bundle args = new Bundle();
            args.putInt("LOADER_TYPE_ARGS_KEY", RoutePredictionLoader.LOAD_SINGLE_STOP);
            args.putString("ROUTE_ARGS_KEY", mTargetRoute);
            args.putString("STOP_ID_ARGS_KEY", mTargetStopId);
            if (mTargetStopTag != null) {
                args.putBoolean("USE_STOP_TAG_ARG_KEY", true);
                args.putString("STOP_TAG_ARG_KEY", mTargetStopTag);
            }

            getSherlockActivity().getSupportLoaderManager()
                                    .restartLoader(LoaderTracker.ROUTE_PREDICTION_LOADER, args, RoutePredictionFragment.this);

            mMainViewFlipper.setDisplayedChild(ViewFlipperHelper.PROGRESS_LAYOUT_POSITION);
        }
    };

    @Override
    public Loader<List<RoutePrediction>> onCreateLoader(int id, Bundle args) {
        switch (id) {

            // The prediction loader is the only loader this fragment runs. Any other id is a
            // programming error.
            case LoaderTracker.ROUTE_PREDICTION_LOADER:
                AsyncTaskLoader<List<RoutePrediction>> loader = new RoutePredictionLoader(getSherlockActivity(), args);
                // The loader waits at least THROTTLE_PERIOD, 15 seconds, after a load completes
                // before scheduling another.
                loader.setUpdateThrottle(THROTTLE_PERIOD);
                return loader;

            default:
                throw new IllegalArgumentException("no such loader with id: " + id);

        }
    }

    @Override
    public void onLoadFinished(Loader<List<RoutePrediction>> loader, List<RoutePrediction> data) {
        // A null result means the load failed. The error child is shown and the list is not
        // touched.
        if (data == null) {
            mMainViewFlipper.setDisplayedChild(ViewFlipperHelper.ERROR_LAYOUT_POSITION);

            TextView tv = (TextView) getView().findViewById(R.id.error_title);
            tv.setText(getString(R.string.cant_load_prediction));
            return;
        } else {
            mMainViewFlipper.setDisplayedChild(ViewFlipperHelper.PREDICTION_LAYOUT_POSITION);
        }

        // With no match the result is null and binding is skipped, so the top area keeps whatever
        // it showed before.
        mTargetPrediction = findTargetPrediction(data);

        bindTargetPredictionInfoToView(mTargetPrediction);

        // This changes the delivered list in place, so the target route is not listed again under
        // the expanded predictions.
        data.remove(mTargetPrediction);

        // A new adapter is built for every load, which replaces the previous list contents.
        mMorePredictionAdapter = new PredictionAdapter(getSherlockActivity());
        mMorePredictionAdapter.setList(data);
        mMorePredictionListView.setAdapter(mMorePredictionAdapter);
        mMorePredictionAdapter.notifyDataSetChanged();

        TextView tv = (TextView) getView().findViewById(R.id.no_expanded_predictions_message);
        // If no other routes remain, a message that names the stop is shown instead of an empty
        // list.
        if (mMorePredictionAdapter.getCount() > 0)
            tv.setVisibility(View.GONE);
        else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(getString(R.string.no_expanded_prediction_message, mStopName));
        }

        // The timer is reset and pending posts are removed before posting. This way the
        // last-updated text starts from this load and the runnable is not queued twice.
        mRefreshTextRunnable.resetUpdateTimer();
        mHandler.removeCallbacks(mRefreshTextRunnable);
        mHandler.post(mRefreshTextRunnable);
    }

    @Override
    public void onLoaderReset(Loader<List<RoutePrediction>> loader) {
    }

    /**
     * The loop does not stop at the first match, so the last match wins. For routes [7, 12, 7] and
     * target 7 the third entry is returned. If nothing matches it returns null. mTargetRoute must
     * not be null.
     */
    public RoutePrediction findTargetPrediction(List<RoutePrediction> predictionList) {
        RoutePrediction targetPrediction = null;
        for (RoutePrediction prediction : predictionList) {
            if (mTargetRoute.equals(prediction.getRouteTag()))
                targetPrediction = prediction;
        }
        return targetPrediction;
    }

    private void bindTargetPredictionInfoToView(RoutePrediction prediction) {
        if (prediction != null) {
            TextView tv = (TextView) getSherlockActivity().findViewById(R.id.route);
            tv.setText(prediction.getRouteTag());
            // The color strings must be hex digits without '#' for Color.parseColor to accept
            // them.
            tv.setTextColor(Color.parseColor("#" + mTargetRouteOppositeColor));
            tv.setBackgroundColor(Color.parseColor("#" + mTargetRouteColor));

            TextView tv1 = (TextView) getSherlockActivity().findViewById(R.id.direction);
            tv1.setText(prediction.getDirectionTitle());

            TextView tv2 = (TextView) getSherlockActivity().findViewById(R.id.stop);
            tv2.setText(prediction.getStopTitle());

            TextView tv3 = (TextView) getSherlockActivity().findViewById(R.id.prediction);
            tv3.setText(PredictionHelper.createPredictionStringFrom(prediction.getPredictionList()));

            TextView tv4 = (TextView) getSherlockActivity().findViewById(R.id.arrives_in_tv);
            // The label says "departs" only when the first prediction's isDeparture is the string
            // "true". An empty prediction list or any other value gives "arrives".
            if (prediction.getPredictionList().size() > 0 && "true".equals(prediction.getPredictionList().get(0).getIsDeparture())) {
                tv4.setText(getString(R.string.departs_in_text));
            } else {
                tv4.setText(getString(R.string.arrives_in_text));
            }
        }
    }

    /**
     * Child indexes of main_flipper. They must match the order of that flipper's children in the
     * layout.
     */
    interface ViewFlipperHelper {
        public static final int PROGRESS_LAYOUT_POSITION = 0;
        public static final int PREDICTION_LAYOUT_POSITION = 1;
        public static final int ERROR_LAYOUT_POSITION = 2;
    }
}
