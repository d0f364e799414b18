package com.jalvenia.transportation.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.List;

/**
 * 다양한 종류의 오버레이 아이템을 관리할 때 따라야 하는 규칙들을 정해놓은 추상 클래스이다.
 */
public abstract class GenericItemizedOverlay<T> extends ItemizedOverlay<OverlayItem> {
    protected List<OverlayItem> mItems;
	/**
	 * 슈퍼클래스의 생성자를 호출한다..
	 * @param obj 
	 * 클라이언트 데이터.
	 * @param defaultMarker
	 * 마커로 사용될 이미지.
	 */
	public GenericItemizedOverlay(T obj, Drawable defaultMarker) {
		// boundCenterBottom places the bottom centre of the marker image on the item's point.
		super(boundCenterBottom(defaultMarker));
                
        // The list must exist before populate(), because populate calls size() and createItem(),
        // and subclasses answer those from mItems. Fields a subclass assigns after super() are
        // still unset at this point.
        mItems = createOverlayItemListFrom(obj);
                
        //refresh
        this.populate();
	}
        
    /**
     * 맵 시스템이 오버레이 아이템을 요청시 호출
     */
    @Override
    protected OverlayItem createItem(int i) {
        // This class reports no items by default. A subclass that stores items must override both
        // createItem and size.
        return null;
    }
        
    /**
     * 이 오버레이는 표시할 아이템의 개수를 반환한다.
     */
    @Override
    public int size() {
        return 0;
    }
    
    @Override
    protected boolean onTap(int index) {
    	return super.onTap(index);
    }



        
    /**
     * This methos creates individual Overlay items against the data passed by the
     * client  
     */
    protected abstract List<OverlayItem> createOverlayItemListFrom(T obj);

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
    }

}
