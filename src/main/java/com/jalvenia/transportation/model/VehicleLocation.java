/*
 * Public-field record of one vehicle's reported position, heading, route and direction, all as
 * unparsed strings.
 */
package com.jalvenia.transportation.model;

public class VehicleLocation {
	public String mVehicleID;
	public String mLatitude;
	public String mLongitude;
	public String mHeading;
	public String mRouteTag;
	public String mDirectionTag;
	public String mSecondsSinceReport;
	public String mPredictable;
}
