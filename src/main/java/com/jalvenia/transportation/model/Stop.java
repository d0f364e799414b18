/*
 * Describes one transit stop; Gson SerializedName keys let JSON objects with route_tag, stop_tag,
 * stop_name, lat, lon and stop_id fill its fields directly. Coordinates stay as strings, while
 * stop order and favorite are ints that default to 0 and carry no SerializedName key.
 */
package com.jalvenia.transportation.model;

import com.google.gson.annotations.SerializedName;

public class Stop {
	
	/**
	 * The only field with neither an empty-string default nor a setter, so it is null unless the
	 * JSON supplies route_tag.
	 */
	@SerializedName("route_tag")
    private String mRouteTag;
	
	@SerializedName("stop_tag")
	private String mTag = "";
    
	@SerializedName("stop_name")
    private String mTitle = "";
    
	@SerializedName("lat")
    private String mLatitude = "";
    
	@SerializedName("lon")
    private String mLongitude = "";
    
	@SerializedName("stop_id")
    private String mStopId = "";
	
	private int mStopOrder = 0;
	/**
	 * Kept as an int rather than a boolean; nothing here limits its range.
	 */
	private int mFavorite = 0;
    
    public String getRouteTag() {
		return mRouteTag;
	}

	public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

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
        this.mLongitude = longitude;
    }

    public String getStopId() {
        return mStopId;
    }

    public void setStopId(String stopId) {
        this.mStopId = stopId;
    }

    @Override
    public String toString() {
        // The route tag, stop order and favorite value are left out of this text.
        StringBuilder buffer = new StringBuilder();
        buffer.append("[ tag : " + mTag + " ] ");
        buffer.append("[ title : " + mTitle +" ]");
        buffer.append("[ latitude : " + mLatitude + " ]");
        buffer.append("[ longitutde : " + mLongitude + " ]");
        buffer.append("[ stopId : " + mStopId + " ]");
        return buffer.toString();
    }

	public int getStopOrder() {
		return mStopOrder;
	}

	public void setStopOrder(int stopOrder) {
		this.mStopOrder = stopOrder;
	}

	public int getFavorite() {
		return mFavorite;
	}

	public void setFavorite(int favoriteStatus) {
		this.mFavorite = favoriteStatus;
	}
	
}
