/*
 * Stand-in for the Maps v1 MapView (no map service, no tiles, no network here): a plain
 * view that fills a background, draws its overlays through an equirectangular projection
 * centred on the controller's centre and zoom, and offers a tap to its overlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int BACKGROUND = Color.rgb(0xE8, 0xE4, 0xDC);

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;

	/** At zoom level z the world's 360 degrees span 256 * 2^z pixels. */
	private final Projection mProjection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			GeoPoint center = mController.getCenter();
			double scale = pixelsPerDegree();
			out.x = (int) Math.round(getWidth() / 2.0
					+ (in.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * scale);
			out.y = (int) Math.round(getHeight() / 2.0
					- (in.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * scale);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			GeoPoint center = mController.getCenter();
			double scale = pixelsPerDegree();
			int lat = (int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) / scale * 1E6);
			int lon = (int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) / scale * 1E6);
			return new GeoPoint(lat, lon);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The API key is ignored; the real MapView needs it to fetch tiles.
	 */
	public MapView(Context context, String apiKey) {
		this(context, (AttributeSet) null);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public MapController getController() {
		return mController;
	}

	/** The stand-in has no zoom buttons, so there is nothing to show or hide. */
	public void setBuiltInZoomControls(boolean on) {
	}

	private double pixelsPerDegree() {
		return 256.0 * Math.pow(2, mController.getZoom()) / 360.0;
	}

	/**
	 * Children are never laid out here, unlike the real MapView, which places them by their
	 * MapView.LayoutParams.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}

	/** A touch that ends near where it began is a tap, offered to the top overlay first. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - mDownX) <= mTouchSlop
					&& Math.abs(event.getY() - mDownY) <= mTouchSlop) {
				GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
				List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
