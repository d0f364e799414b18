/*
 * An OverlayItem that carries one arbitrary object, which is null until setTag stores one and
 * getTag reads it back.
 */
package com.jalvenia.transportation.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class TaggableOverlayItem extends OverlayItem {

	private Object mTag;
	
	public TaggableOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
	
	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

}
