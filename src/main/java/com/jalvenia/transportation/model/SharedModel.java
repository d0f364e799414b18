package com.jalvenia.transportation.model;

import com.actionbarsherlock.app.ActionBar;

/**
 * This model object is used to share data across activities that do not have an explicit dependency.
 * (eg: RouteTabFragment and RouteDetailActivity)
 */
public class SharedModel {

    /** When the RouteTabFragment launches a favorite route, it uses this object
     *  to tell the RouteDetailActivity which route to load on creation.
     */
    public static class Target {

        //If set, these properties are the specific route, direction and stop to initially launch
        //within the RouteDetailActivity
        public String mRouteTarget;
        public String mDirTarget;
        public String mStopTarget;
    }
    public Target mFavoriteRouteTarget;
    public ActionBar.Tab mFavoriteTab;
    public ActionBar.Tab mRouteTab;
    public ActionBar.Tab mNearbyTab;
}
