package com.jalvenia.transportation.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws its points, in the order they were added, as one line on the map.
 */
public class PathOverlay extends Overlay {

    private final List<GeoPoint> mPoints = new ArrayList<GeoPoint>();

    private final Paint mPaint;

    public PathOverlay() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        mPaint.setColor(Color.argb(160, 0, 90, 200));
    }

    public void addGeoPoint(GeoPoint point) {
        mPoints.add(point);
    }

    public void removeAll() {
        mPoints.clear();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The line has no shadow, and one point makes no line.
        if (shadow || mPoints.size() < 2) {
            return;
        }
        Projection projection = mapView.getProjection();
        Path path = new Path();
        Point pixel = new Point();
        for (int i = 0; i < mPoints.size(); i++) {
            projection.toPixels(mPoints.get(i), pixel);
            if (i == 0) {
                path.moveTo(pixel.x, pixel.y);
            } else {
                path.lineTo(pixel.x, pixel.y);
            }
        }
        canvas.drawPath(path, mPaint);
    }
}
