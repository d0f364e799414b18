/*
 * Builds one marker per vehicle and draws each predictable vehicle as the marker bitmap rotated to
 * its heading and centred on its map position. The base constructor turns the list into
 * TaggableOverlayItem objects tagged with the VehicleLocation itself, and draw reads that tag
 * back.
 */
package com.jalvenia.transportation.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.jalvenia.transportation.model.VehicleLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the ItemizedOverlay displayed whenever it refreshes
 * bus/train locations
 */
public class VehicleLocationsOverlay extends
		GenericItemizedOverlay<List<VehicleLocation>> {
	private Drawable mDrawable;

	public VehicleLocationsOverlay(List<VehicleLocation> obj,
			Drawable defaultMarker) {
		// mDrawable is set after the base constructor has built the items, so item creation cannot
		// use it.
		super(obj, defaultMarker);
		mDrawable = defaultMarker;
	}

	@Override
	protected List<OverlayItem> createOverlayItemListFrom(
			List<VehicleLocation> vehicleList) {
		List<OverlayItem> result = new ArrayList<OverlayItem>();

		for (VehicleLocation v : vehicleList) {
			double lat = Double.parseDouble(v.mLatitude);
			double lon = Double.parseDouble(v.mLongitude);

			GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));

			TaggableOverlayItem overlayItem = new TaggableOverlayItem(point,
					v.mVehicleID, null);
			overlayItem.setTag(v);
			result.add(overlayItem);
		}
		return result;
	}

	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		for (OverlayItem v : mItems) {
			VehicleLocation vl = (VehicleLocation) ((TaggableOverlayItem) v)
					.getTag();

			String predictable = vl.mPredictable;
			// Vehicles whose predictable flag is not "true", or that have no direction tag, are
			// skipped, and without super.draw nothing is drawn for them.
			if ("true".equals(predictable) && vl.mDirectionTag != null) {
				int heading = Integer.parseInt(vl.mHeading);
				Matrix m = getRotationMatrixFor(heading);

				Projection projection = mapview.getProjection();
				Point point = new Point();
				projection.toPixels(v.getPoint(), point);
				// The marker must be a BitmapDrawable, or this cast fails.
				BitmapDrawable bitMapDrawable = (BitmapDrawable) mDrawable;
				Bitmap b = bitMapDrawable.getBitmap();
				Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
						b.getHeight(), m, false);

				// Rotation can change the bitmap's size, so centring uses the rotated bitmap: a
				// 20x40 bitmap turned 90 degrees becomes 40x20 and is drawn 20 pixels left of and
				// 10 above the point.
				canvas.drawBitmap(b2, point.x - (b2.getWidth() / 2),
						point.y - (b2.getHeight() / 2), null);
			}
		}
	}

	private Matrix getRotationMatrixFor(int heading) {
		Matrix m = new Matrix();
		m.setRotate(heading);
		return m;
	}
}
