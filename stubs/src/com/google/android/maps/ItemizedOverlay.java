/*
 * Stand-in for the Maps v1 ItemizedOverlay (no map service here): draws its marker at each
 * item's projected point and turns a tap inside a marker into onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mPopulated = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Bounds the marker so that the middle of its bottom edge sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int width = d.getIntrinsicWidth();
		int height = d.getIntrinsicHeight();
		d.setBounds(-width / 2, -height, width - width / 2, 0);
		return d;
	}

	/** Reads the items through size() and createItem(int). */
	protected final void populate() {
		mPopulated.clear();
		int size = size();
		for (int i = 0; i < size; i++) {
			mPopulated.add(createItem(i));
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	public Item getItem(int i) {
		return mPopulated.get(i);
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** Draws the marker at each item (later items on top); the shadow pass draws nothing. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point point = new Point();
		for (Item item : mPopulated) {
			if (item == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			// This always draws the default marker; the real overlay draws an item's own marker
			// when it has one.
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/** Finds the topmost item whose marker holds the tapped pixel and hands it to onTap(index). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tapped = projection.toPixels(p, null);
		Point point = new Point();
		Rect bounds = new Rect();
		for (int i = mPopulated.size() - 1; i >= 0; i--) {
			Item item = mPopulated.get(i);
			if (item == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), point);
			bounds.set(mDefaultMarker.getBounds());
			bounds.offset(point.x, point.y);
			if (bounds.contains(tapped.x, tapped.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
