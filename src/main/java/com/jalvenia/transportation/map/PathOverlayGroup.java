/*
 * Holds child PathOverlay objects and draws each one, in the order added, with the same canvas,
 * map view and shadow flag.
 */
package com.jalvenia.transportation.map;

import android.graphics.Canvas;

import com.google.android.maps.MapView;

import java.util.ArrayList;

/**
 * 여러 개의 PathOverlay를 묶어서 한 번에 그린다.
 */
public class PathOverlayGroup extends PathOverlay {

    private ArrayList<PathOverlay> mChildren = new ArrayList<PathOverlay>();

    public void addPathOverlay(PathOverlay pathOverlay) {
        mChildren.add(pathOverlay);
    }

    /**
     * Only the children are drawn here, because the superclass draw is not called.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            for (PathOverlay path : mChildren) {
                    path.draw(canvas, mapView, shadow);
            }
    }

}
