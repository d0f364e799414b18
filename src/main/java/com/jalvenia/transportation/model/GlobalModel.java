package com.jalvenia.transportation.model;

import android.location.Location;

import java.util.List;

/**
 * This is a global model object used to store application wide information, for example, the location of the last updated gps location.
 */
public class GlobalModel {
    public Location mNearestStopLocation;
    public List<Stop> mNearestStops;
}
