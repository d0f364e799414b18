/*
 * Fetches vehicle positions for one route on an AsyncTask and hands the list to a listener on the
 * main thread. doInBackground builds the vehicleLocations query from the agency, route and time
 * given to the constructor, fetches it without gzip and parses it. onPostExecute then passes the
 * result to the handle set through setLoadingFinishedHandle.
 */
package com.jalvenia.transportation.network;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.jalvenia.transportation.model.VehicleLocation;
import com.jalvenia.transportation.network.parse.VehicleLocationParser;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads bus locations for a specific route.
 * 
 */
public class VehicleLocationLoader extends
		AsyncTask<Void, Void, List<VehicleLocation>> {
	/**
	 * Callback invoked from onPostExecute, so it runs on the main thread.
	 */
	public interface OnVehicleLoadFinished {
		void onVehicleLoadFinished(List<VehicleLocation> locations);
	}

	private static final String LOG_TAG = VehicleLocationLoader.class
			.getSimpleName();

	private String mAgency;
	private String mRoute;
	private String mTime;
	private boolean mLoadSuccess;
	private OnVehicleLoadFinished mLoadingFinishedHandle;

	public VehicleLocationLoader(String agency, String route, String time) {
		super();
		mAgency = agency;
		mRoute = route;
		mTime = time;
		mLoadSuccess = false;
	}

	/**
	 * A network or parse failure returns the empty list created up front rather than null, and
	 * mLoadSuccess records which outcome occurred. The route is percent-encoded; agency and time
	 * are appended as given.
	 */
	@Override
	protected List<VehicleLocation> doInBackground(Void... params) {
		List<VehicleLocation> vehicleLocations = new ArrayList<VehicleLocation>();
		StringBuilder sb = new StringBuilder(
				"http://webservices.nextbus.com/service/publicXMLFeed");
		sb.append("?command=").append("vehicleLocations");
		sb.append("&a=").append(mAgency);
		sb.append("&r=").append(Uri.encode(mRoute));
		sb.append("&t=").append(mTime);
		WebServiceModule webServiceConnector = new WebServiceModule(
				URI.create(sb.toString()));
		InputStream xmlFeedInputStream = webServiceConnector.execute();
		if (!WebServiceModule.SUCCESS.equals(webServiceConnector.getStatus())) {
			Log.d(LOG_TAG, "Error while downloading feed");
			mLoadSuccess = false;
			return vehicleLocations;
		}
		VehicleLocationParser parser = new VehicleLocationParser(
				xmlFeedInputStream);
		parser.parse();
		if (!"success".equals(parser.getStatus())) {
			mLoadSuccess = false;
			return vehicleLocations;
		}
		vehicleLocations = parser.getVehicleLocations();
		mLoadSuccess = true;
		return vehicleLocations;
	}

	/**
	 * If no handle is set by the time the task finishes, the result is discarded.
	 */
	@Override
	protected void onPostExecute(List<VehicleLocation> result) {
		super.onPostExecute(result);
		if (mLoadingFinishedHandle != null) {
			mLoadingFinishedHandle.onVehicleLoadFinished(result);
		}
	}
	
	public void setLoadingFinishedHandle(OnVehicleLoadFinished loadingFinishedHandle) {
		this.mLoadingFinishedHandle = loadingFinishedHandle;
	}
}
