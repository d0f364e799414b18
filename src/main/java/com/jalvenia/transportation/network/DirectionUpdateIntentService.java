package com.jalvenia.transportation.network;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.jalvenia.transportation.database.RouteDbManager;
import com.jalvenia.transportation.database.RouteProviderMetaData;
import com.jalvenia.transportation.model.Direction;
import com.jalvenia.transportation.model.Route;
import com.jalvenia.transportation.network.parse.RouteDirectionParser;

import java.io.InputStream;
import java.net.URI;

public class DirectionUpdateIntentService
		extends RouteDataIntentService {

	private static final String LOG_TAG = DirectionUpdateIntentService.class.getSimpleName();
	public static final int DIRECTION_UPDATE_METHOD = 3;
	public static final int SPECIFIC_DIRECTION_UPDATE_METHOD = 4;
	
	public DirectionUpdateIntentService() {
		this(DirectionUpdateIntentService.class.getSimpleName());
	}
	
	public DirectionUpdateIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();

		//Determine what type of pulling to do to display to the user
		int method = bundle.getInt(NextBusNetworkInfo.METHOD_PARAMETER_KEY);
		
		switch(method) {
			case DIRECTION_UPDATE_METHOD :
				handleDirectionUpdates(bundle); 
				break;
				
			case SPECIFIC_DIRECTION_UPDATE_METHOD :
				handleRouteDirectionUpdate(bundle); 
				break;
		}
	}
	
	//This method finds any routes in the database that still have incomplete direction information
	//and creates an update intent for each one of those 
	private void handleDirectionUpdates(Bundle bundle) {
		String agency = bundle.getString(NextBusNetworkInfo.AGENCY_PARAMETER_KEY);
		SharedPreferences prefs = this.getSharedPreferences("prefs", MODE_PRIVATE);
		
		String selection = "has_all_directions" + "=?";
		String[] selectionArgs = new String[]{"false"};
		
		//Fetch the routes that haven't gotten their directions updated
		Cursor startUpdateCursor = getContentResolver().query(RouteProviderMetaData.RouteStatsMetaData.CONTENT_URI,
											  null,
											  selection,
											  selectionArgs,
											  null);
		
		if(startUpdateCursor == null || !startUpdateCursor.moveToFirst()) {
			Log.d(LOG_TAG, "No directions to download");
			//Ok to set this to true, since we don't need to download any directions
			prefs.edit().putBoolean("PREFS_DIRECTION_UPDATED_KEY", true).commit();
			if(startUpdateCursor != null) {
				startUpdateCursor.close();
			}
			return;
		}
		
		if(startUpdateCursor.moveToFirst()) {
			do {
				//Build the intents bundle
				Bundle directionUpdateBundle = new Bundle();
				directionUpdateBundle.putInt(NextBusNetworkInfo.METHOD_PARAMETER_KEY, SPECIFIC_DIRECTION_UPDATE_METHOD);
				directionUpdateBundle.putString(NextBusNetworkInfo.ROUTE_PARAMETER_KEY, startUpdateCursor.getString(startUpdateCursor.getColumnIndex("route_tag")));
				directionUpdateBundle.putString(NextBusNetworkInfo.AGENCY_PARAMETER_KEY, agency);
				
				Intent intent = new Intent();
				
				intent.setClass(this, DirectionUpdateIntentService.class);
				intent.putExtras(directionUpdateBundle);
				
				startService(intent);
			} while(startUpdateCursor.moveToNext()); //Continue creating intents for each row in the database
		}
		startUpdateCursor.close();
	}
	
	//This method handles the update for a specific route
	private void handleRouteDirectionUpdate(Bundle bundle) {
		boolean success = false;
		
		String agency = bundle.getString(NextBusNetworkInfo.AGENCY_PARAMETER_KEY);
		String routeTag = bundle.getString(NextBusNetworkInfo.ROUTE_PARAMETER_KEY);
		Log.d(LOG_TAG, "handling route direction update for: [route: " + routeTag + "]");

		URI uri;
		StringBuilder buffer = new StringBuilder();

		//Add the command to the URI
		buffer.append("?command=");
		buffer.append(NextBusNetworkInfo.NextBusMethods.ROUTE_CONFIG);

		//Add the agency
		buffer.append("&a=");
		buffer.append(agency);

		//Encode the routeTag before it's appended
		routeTag = Uri.encode(routeTag);

		//Add the routeTag
		buffer.append("&r=");
		buffer.append(routeTag);

		//Set up our various config options
		buffer.append("&terse");
		buffer.append("&verbose");

		//Form the complete url
		uri = URI.create(NEXTBUS_URL_SERVER_PATH + buffer.toString());

		//Start the execution
		WebServiceModule module = new WebServiceModule(uri);
		InputStream data = module.execute(true);
		
		String status = module.getStatus();
	
		if("success".equals(status)) {
			RouteDirectionParser parser = new RouteDirectionParser(data);
			parser.parse();
			
			if("success".equals(parser.getStatus())) {
				success = true;
				Route route = parser.getRoute();
				
				if(success) {
					Log.d(LOG_TAG, "Success: writing direction updates to database");
					
					RouteDbManager dbManager = new RouteDbManager(this);
					dbManager.Open();
					
					//Loop through each direction to write them to the database
					for(Direction direction : route.getDirections()) {
						dbManager.insertDirection(direction, route.getTag());
					}
					
					Uri routeUri = Uri.withAppendedPath(RouteProviderMetaData.RouteStatsMetaData.CONTENT_URI, 
														route.getTag());
					
					ContentValues values = new ContentValues();
					values.put("has_all_directions", "true");
					getContentResolver().update(routeUri, values, null, null);
					
					dbManager.Close();
				}
			
				Log.d(LOG_TAG, "done");
			}
		}
	}
	
}
