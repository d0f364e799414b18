/*
 * Fetches arrival predictions for one stop or for a list of route and stop pairs, for use by a
 * support-library loader. The constructor fixes the target from the argument bundle.
 * onStartLoading allows a new load only when more than 15 seconds have passed since the last one
 * started; otherwise it redelivers the kept result. A load runs loadInBackground, which builds the
 * query with createPredictionCommand, fetches and parses it, and for multi-stop requests reorders
 * the result with sort. The last successful list is kept in mRoutePredictions for those
 * redeliveries.
 */
package com.jalvenia.transportation.network;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.jalvenia.transportation.R;
import com.jalvenia.transportation.model.RoutePrediction;
import com.jalvenia.transportation.network.parse.RoutePredictionParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads prediction for a specific set of routes at different stops.
 * 
 */
public class RoutePredictionLoader extends
		AsyncTaskLoader<List<RoutePrediction>> {
	private static final String LOG_TAG = RoutePredictionLoader.class
			.getSimpleName();

	/**
	 * Argument bundle keys; LOADER_TYPE_ARGS_KEY selects LOAD_SINGLE_STOP or LOAD_MULTI_STOP, and
	 * the other keys are read only for the matching type.
	 */
	public static final String LOADER_TYPE_ARGS_KEY = "LOADER_TYPE_ARGS_KEY";
	public static final String ROUTE_LIST_ARGS_KEY = "ROUTE_LIST_ARGS_KEY";
	public static final String STOP_TAG_LIST_ARGS_KEY = "STOP_TAG_LIST_ARGS_KEY";
	public static final String ROUTE_ARGS_KEY = "ROUTE_ARGS_KEY";
	public static final String STOP_ID_ARGS_KEY = "STOP_ID_ARGS_KEY";
	public static final String STOP_TAG_ARG_KEY = "STOP_TAG_ARG_KEY";
	public static final String USE_STOP_TAG_ARG_KEY = "USE_STOP_TAG_ARG_KEY";

	public static final int LOAD_SINGLE_STOP = 0;
	public static final int LOAD_MULTI_STOP = 1;
	/**
	 * Minimum time in ms, that Loader waits between performing loads
	 */
	private static final int MIN_TIME_BETWEEN_LOADS = 15000;

	private List<RoutePrediction> mRoutePredictions;
	/**
	 * Wall-clock time the last load was started; 0 means no load has started yet, which disables
	 * throttling.
	 */
	private long mLastLoadTime;
	private boolean mIsMultiStop;
	/**
	 * Parallel arrays for multi-stop loads: index i pairs the route at i with the stop tag at i.
	 */
	private String[] mTargetRouteList;
	private String[] mTargetStopTagList;
	private String mTargetRoute;
	private String mTargetStopId;
	private String mTargetStopTag;
	private boolean mUseStopTag;

	/**
	 * A missing loader type reads as 0, a single-stop load. For a single stop the stop tag is read
	 * only when USE_STOP_TAG_ARG_KEY is true; otherwise the stop id is used.
	 */
	public RoutePredictionLoader(Context context, Bundle args) {
		super(context);
		int loaderType = args.getInt(LOADER_TYPE_ARGS_KEY);
		switch (loaderType) {
		case LOAD_SINGLE_STOP:
			mIsMultiStop = false;
			mTargetRoute = args.getString(ROUTE_ARGS_KEY);
			mTargetStopId = args.getString(STOP_ID_ARGS_KEY);
			mUseStopTag = args.getBoolean(USE_STOP_TAG_ARG_KEY);
			if (mUseStopTag) {
				mTargetStopTag = args.getString(STOP_TAG_ARG_KEY);
			}
			break;
		case LOAD_MULTI_STOP:
			mIsMultiStop = true;
			mTargetRouteList = args.getStringArray(ROUTE_LIST_ARGS_KEY);
			mTargetStopTagList = args.getStringArray(STOP_TAG_LIST_ARGS_KEY);
			break;
		}
		mLastLoadTime = 0;
	}

	/**
	 * Example: a restart 10 s after the last load started redelivers the kept list, which is null
	 * if no load has succeeded yet; at 16 s a new load runs. The time is stamped before forceLoad,
	 * so a failed load also opens the 15-second window.
	 */
	@Override
	protected void onStartLoading() {
		Log.d(LOG_TAG, "onStartLoading()");
		// Check if last load time is long enough from now
		if (mLastLoadTime != 0
				&& (System.currentTimeMillis() - mLastLoadTime) <= MIN_TIME_BETWEEN_LOADS) {
			// Cannot perform load, just deliver old result
			deliverResult(mRoutePredictions);
		} else {
			// Notify load time and invoke Loader to process load
			mLastLoadTime = System.currentTimeMillis();
			forceLoad();
		}
	}

	@Override
	public List<RoutePrediction> loadInBackground() {
		Log.d(LOG_TAG, "loadInBackground()");
		// Creating correct command
		String agency = getContext().getString(R.string.agency);
		String cmd = createPredictionCommand(agency);
		// Fire up web module to retrieve data
		WebServiceModule netModule = new WebServiceModule(URI.create(cmd));
		// Predictions are requested without the gzip header, so the raw response stream is parsed.
		InputStream predictionInputStream = netModule.execute();
		String netStatus = netModule.getStatus();
		if (WebServiceModule.SUCCESS.equals(netStatus)) {
			RoutePredictionParser parser = new RoutePredictionParser(
					predictionInputStream);
			parser.parse();
			try {
				predictionInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String parseStatus = parser.getStatus();
			if ("success".equals(parseStatus)) {
				// Only a successful parse replaces the kept list; on failure the method returns
				// null, but mRoutePredictions keeps the previous result for throttled redelivery.
				mRoutePredictions = parser.getRoutePredictions();
				if (mIsMultiStop && mRoutePredictions != null) {
					mRoutePredictions = sort(mRoutePredictions);
				}
				Log.d(LOG_TAG, "returning predictions()");
				return mRoutePredictions;
			}
		}
		return null;
	}

	/**
	 * Reorders predictions to follow the requested pairs: for each index j it takes the first
	 * prediction whose stop tag and route tag both match pair j. Unmatched pairs are skipped and
	 * unrequested predictions dropped, so a request for (A,s1),(B,s2) with results
	 * (B,s2),(C,s3),(A,s1) yields (A,s1),(B,s2).
	 */
	private List<RoutePrediction> sort(List<RoutePrediction> predictions) {
		List<RoutePrediction> sortedList = new ArrayList<RoutePrediction>();
		for (int j = 0; j < mTargetStopTagList.length; j++) {
			for (int i = 0; i < predictions.size(); i++) {
				if (mTargetStopTagList[j].equals(predictions.get(i)
						.getStopTag())
						&& mTargetRouteList[j].equals(predictions.get(i)
								.getRouteTag())) {
					sortedList.add(predictions.get(i));
					break;
				}
			}
		}
		return sortedList;
	}

	/**
	 * For multiple stops each pair becomes a stops parameter of route, null and stop joined by
	 * %7C, the percent-encoded vertical bar. For example, routes [5, 38] with stops [12, 34] give
	 * stops=5%7Cnull%7C12&stops=38%7Cnull%7C34, and the index check keeps a trailing & off. A
	 * single stop is queried by encoded route and stop tag, or by stopId alone, which is appended
	 * unencoded.
	 */
	private String createPredictionCommand(String agency) {
		StringBuilder sb = new StringBuilder(
				"http://webservices.nextbus.com/service/publicXMLFeed");
		sb.append("?command=");
		String cmd;
		if (mIsMultiStop) {
			sb.append("predictionsForMultiStops");
			sb.append("&a=").append(agency).append("&");
			for (int i = 0; i < mTargetRouteList.length; i++) {
				sb.append("stops=").append(Uri.encode(mTargetRouteList[i]))
						.append("%7Cnull%7C")
						.append(Uri.encode(mTargetStopTagList[i]));
				if (i + 1 < mTargetRouteList.length) {
					sb.append("&");
				}
			}
			cmd = sb.toString();
		} else {
			if (mUseStopTag) {
				sb.append(RouteDataIntentService.NextBusMethods.ROUTE_PREDICTION);
				sb.append("&a=").append(agency);
				sb.append("&r=").append(Uri.encode(mTargetRoute));
				sb.append("&s=").append(Uri.encode(mTargetStopTag));
			} else {
				sb.append(RouteDataIntentService.NextBusMethods.ROUTE_PREDICTION);
				sb.append("&a=").append(agency);
				sb.append("&").append("stopId").append("=")
						.append(mTargetStopId);
			}
			cmd = sb.toString();
		}
		return cmd;
	}
}
