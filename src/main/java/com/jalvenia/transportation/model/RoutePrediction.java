/*
 * Groups the predictions for one route at one stop: agency, route, stop and direction labels plus
 * a list of single predictions. The other string fields start empty, but the direction title and
 * the prediction list start null until set, so callers reading them on an unfilled instance must
 * handle null.
 */
package com.jalvenia.transportation.model;

import java.util.List;

public class RoutePrediction {
    private String mAgencyTitle = "";
    private String mRouteTitle = "";
    private String mRouteTag = "";
    private String mStopTitle = "";
    private String mStopTag = "";
    private String mDirectionTitle;
    private List<SinglePrediction> mPredictionList;
    
    public String getAgencyTitle() {
        return mAgencyTitle;
    }
    public void setAgencyTitle(String agencyTitle) {
        this.mAgencyTitle = agencyTitle;
    }
    public String getRouteTitle() {
        return mRouteTitle;
    }
    public void setRouteTitle(String routeTitle) {
        this.mRouteTitle = routeTitle;
    }
    public String getRouteTag() {
        return mRouteTag;
    }
    public void setRouteTag(String routeTag) {
        this.mRouteTag = routeTag;
    }
    public String getStopTitle() {
        return mStopTitle;
    }
    public void setStopTitle(String stopTitle) {
        this.mStopTitle = stopTitle;
    }
    public String getStopTag() {
        return mStopTag;
    }
    public String getDirectionTitle() {
        return mDirectionTitle;
    }
    public void setDirectionTitle(String directionTitle) {
        this.mDirectionTitle = directionTitle;
    }
    public void setStopTag(String stopTag) {
        this.mStopTag = stopTag;
    }
    /**
     * Returns the stored list itself, not a copy; it is null unless setPredictionList has run.
     */
    public List<SinglePrediction> getPredictionList() {
        return mPredictionList;
    }
    public void setPredictionList(List<SinglePrediction> predictionList) {
        this.mPredictionList = predictionList;
    }
    
}
