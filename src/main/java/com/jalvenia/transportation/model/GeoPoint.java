package com.jalvenia.transportation.model;

/**
 * One point of a route path, as the feed gives it: latitude and longitude kept as text.
 */
public class GeoPoint {

    private String mLatitude = "";

    private String mLongitude = "";

    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String longitude) {
        mLongitude = longitude;
    }

}
