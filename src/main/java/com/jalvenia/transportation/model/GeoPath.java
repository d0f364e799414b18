/*
 * Wraps an ordered list of GeoPoint values forming one path; the setter keeps the caller's list
 * itself.
 */
package com.jalvenia.transportation.model;

import java.util.ArrayList;
import java.util.List;

public class GeoPath {

    private List<GeoPoint> mPath = new ArrayList<GeoPoint>();

    public List<GeoPoint> getGeoPath() {
        return mPath;
    }

    public void setGeoPath(List<GeoPoint> geoPath) {
        mPath = geoPath;
    }

}
