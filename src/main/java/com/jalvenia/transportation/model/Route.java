/*
 * Holds one route's data: identifying tag and title, two display colors, a bounding box kept as
 * text, its stops and directions, and its drawn paths. The string fields default to empty strings
 * and the stop and direction lists to empty lists. areOptionalFieldsPopulated decides from the
 * color alone whether the optional fields were filled.
 */
package com.jalvenia.transportation.model;

import java.util.ArrayList;
import java.util.List;

public class Route {

    private String mTag = "";
    private String mTitle = "";
    private String mColor = "";
    private String mOppositeColor = "";
    /**
     * The bounding box is stored as unparsed strings; callers must parse them before any numeric
     * comparison.
     */
    private String mMinLatitude = "";
    private String mMaxLatitude = "";
    private String mMinLongitude = "";
    private String mMaxLongitude = "";
    private List<Stop> mStops = new ArrayList<Stop>();
    private List<Direction> mDirections = new ArrayList<Direction>();
    /**
     * Left null, unlike the other lists, so getPaths returns null before setPaths is called.
     */
    private List<GeoPath> mPaths;
    
    /**
     * This method returns true if all the optional fields
     * have been populated. We can use a single field
     * such as mColor because if they are any empty strings
     * then it is assumed the other fields have been empty as well
     */
    public boolean areOptionalFieldsPopulated(){
        
        // Only the color is checked: empty color with filled bounds still reports false, and any
        // non-empty color, even with every other field empty, reports true. mColor must not be
        // null, since equals is called on it.
        if(mColor.equals("")){
            return false;
        }else{
            return true;
        }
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


    public String getColor() {
        return mColor;
    }


    public void setColor(String color) {
        mColor = color;
    }


    public String getOppositeColor() {
        return mOppositeColor;
    }


    public void setOppositeColor(String oppositeColor) {
        mOppositeColor = oppositeColor;
    }


    public String getMinLatitude() {
        return mMinLatitude;
    }


    public void setMinLatitude(String minLatitude) {
        mMinLatitude = minLatitude;
    }


    public String getMaxLatitude() {
        return mMaxLatitude;
    }


    public void setMaxLatitude(String maxLatitude) {
        mMaxLatitude = maxLatitude;
    }


    public String getMinLongitude() {
        return mMinLongitude;
    }


    public void setMinLongitude(String minLongitude) {
        mMinLongitude = minLongitude;
    }


    public String getMaxLongitude() {
        return mMaxLongitude;
    }


    public void setMaxLongitude(String maxLongitude) {
        mMaxLongitude = maxLongitude;
    }


    public List<Stop> getStops() {
        return mStops;
    }


    public void setStops(List<Stop> stops) {
        mStops = stops;
    }


    @Override
    public String toString() {
        // Prints only title and tag, e.g. [ title : Main St ] [ tag : 7 ]; colors, bounds, stops
        // and directions are left out.
        return "[ title : " + mTitle + " ] [ tag : " + mTag + " ]";
    }

    public List<Direction> getDirections() {
        return mDirections;
    }

    public void setDirections(List<Direction> directions) {
        mDirections = directions;
    }

    public List<GeoPath> getPaths() {
        return mPaths;
    }

    public void setPaths(List<GeoPath> paths) {
        mPaths = paths;
    }
}
