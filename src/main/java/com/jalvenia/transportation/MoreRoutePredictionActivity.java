/*
 * Shows route predictions for the stops described by the launching intent's extras. onCreate
 * passes those extras to a loader created in PredictionLoaderCallbacks. Each finished load hides
 * the progress bar, restarts the "last updated" text and swaps in a new list adapter. The refresh
 * button restarts the same loader with the same extras. onStop destroys the loader, and only
 * onCreate and the refresh button create it again.
 */
package com.jalvenia.transportation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.jalvenia.transportation.billing.BillingManager;
import com.jalvenia.transportation.model.RoutePrediction;
import com.jalvenia.transportation.network.RoutePredictionLoader;

import java.util.List;

public class MoreRoutePredictionActivity extends BaseActivity
{
	public static final String LOG_TAG = MoreRoutePredictionActivity.class.getSimpleName();
	
	/**
	 * Passed to setUpdateThrottle, so the loader delivers at most one result every 15000 ms.
	 */
	public static final int THROTTLE_PERIOD = 15000;
	
	private TextView mLastUpdatedTv;
	private Button mRefreshButton;
	
	private ProgressBar mProgressBar;
	private ListView mMorePredictionListview;
	
	private PredictionAdapter mMorePredictionAdapter;
	
	private RefreshTextManager mRefreshTextUpdateRunnable;
	private final Handler mHandler = new Handler();
	
	private ActionBarManager mActionBarManager;
	
	private Bundle mPredictionArgs;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.more_predictions_layout);
		
    // The ad view is hidden in pro builds or after the ad-removal purchase; the null check lets
    // layouts without an adView still work.
    if(getResources().getBoolean(R.bool.IS_PRO) || BillingManager.hasPurchasedAdRemovePackage())
    {
      View v = findViewById(R.id.adView);
      if(v != null)
      {
        v.setVisibility(View.GONE);
      }
    }    
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		
		mLastUpdatedTv = (TextView) findViewById(R.id.time_updated_tv);
		
		mRefreshButton = (Button) findViewById(R.id.refresh_bt);
      
		// The listener uses mProgressBar and mMorePredictionListview, which are assigned further
		// down; that is fine because clicks can only arrive after onCreate returns.
		mRefreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mProgressBar.setVisibility(ProgressBar.VISIBLE);
	      mMorePredictionListview.setVisibility(ListView.GONE);
	      
	      
	      // launch loaders
	      getSupportLoaderManager().restartLoader(LoaderTracker.MORE_PREDICTION_LOADER, mPredictionArgs, new PredictionLoaderCallbacks());
			}
		});
		
		mRefreshTextUpdateRunnable = new RefreshTextManager(mHandler, mLastUpdatedTv);
		
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		
		mMorePredictionListview = (ListView) findViewById(R.id.listview);
		
		mMorePredictionAdapter = new PredictionAdapter(this);
		mMorePredictionListview.setAdapter(mMorePredictionAdapter);
		
		final Intent intent = getIntent();
  	// The same bundle is reused by every refresh, so all loads ask for the same stops.
  	mPredictionArgs = intent.getExtras();
  	// If the LoaderManager still holds a loader with this id, initLoader reuses it and its last
  	// result instead of starting a new load.
  	getSupportLoaderManager().initLoader(LoaderTracker.MORE_PREDICTION_LOADER, mPredictionArgs, new PredictionLoaderCallbacks());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		if(item.getItemId() == android.R.id.home)
		{
			final Intent intent = new Intent();
			intent.setClass(this, BusScheduleActivity.class);
			// CLEAR_TOP closes any activities above an existing BusScheduleActivity in the task
			// rather than stacking a new copy on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			consumed = true;
		}
		else
		{
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		getSupportLoaderManager().destroyLoader(LoaderTracker.MORE_PREDICTION_LOADER);
	}

	private class PredictionLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<RoutePrediction>>
	{
		@Override
    public Loader<List<RoutePrediction>> onCreateLoader(int id, Bundle args)
		{
			switch(id)
			{
				case LoaderTracker.MORE_PREDICTION_LOADER:
				{
					final AsyncTaskLoader<List<RoutePrediction>> loader = new RoutePredictionLoader(MoreRoutePredictionActivity.this, args);
					loader.setUpdateThrottle(THROTTLE_PERIOD);
					return loader;
				}
				default:
					// Only MORE_PREDICTION_LOADER is handled, so any other id passed to these
					// callbacks throws.
					throw new IllegalArgumentException("no such loader with id: " + id);		
			}
		}

		@Override
    public void onLoadFinished(Loader<List<RoutePrediction>> loader, List<RoutePrediction> data)
		{
			mProgressBar.setVisibility(ProgressBar.GONE);
      mMorePredictionListview.setVisibility(ListView.VISIBLE);
      
      // Existing posts are removed before posting, so repeated loads do not queue extra copies of
      // the runnable.
      mRefreshTextUpdateRunnable.resetUpdateTimer();
      mHandler.removeCallbacks(mRefreshTextUpdateRunnable);
      mHandler.post(mRefreshTextUpdateRunnable);
      
			// A null result leaves the earlier adapter and rows in place, though the progress bar
			// has already been hidden.
			if(data != null)
			{
				// Each result gets a new adapter instead of updating the old one.
				mMorePredictionAdapter = new PredictionAdapter(MoreRoutePredictionActivity.this);
				mMorePredictionAdapter.setList(data);
				mMorePredictionListview.setAdapter(mMorePredictionAdapter);
				mMorePredictionAdapter.notifyDataSetChanged();
			}
		}

		@Override
    public void onLoaderReset(Loader<List<RoutePrediction>> loader)
		{
		}
	}
}
