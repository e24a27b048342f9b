/*
 * Draws an osmdroid item overlay with no shadow pass. Each item's marker is placed at its
 * projected map-pixel position, drawn, and then given back its hotspot-relative bounds. The draw
 * loop hands every item to onDrawItem, which subclasses can override. After a frame, mRect holds
 * the relative bounds of item 0's marker.
 */
package com.belverex.org.osmdroid.views;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * osmdroid's ItemizedIconOverlay whose markers are drawn on the plain canvas through
 * onDrawItem, which leaves the drawn marker's bounds, relative to the item's point, in mRect.
 */
public class MyItemizedIconOverlay<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {
	protected final Rect mRect = new Rect();
	/**
	 * Reused for every item and frame, so no Point is allocated per item.
	 */
	private final Point mCurScreenCoords = new Point();

	public MyItemizedIconOverlay(List<Item> pList, Drawable pDefaultMarker,
			OnItemGestureListener<Item> pOnItemGestureListener, ResourceProxy pResourceProxy) {
		super(pList, pDefaultMarker, pOnItemGestureListener, pResourceProxy);
	}

	public MyItemizedIconOverlay(List<Item> pList,
			OnItemGestureListener<Item> pOnItemGestureListener, ResourceProxy pResourceProxy) {
		super(pList, pOnItemGestureListener, pResourceProxy);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn in the shadow pass, so each marker is drawn once per frame.
		if (shadow) {
			return;
		}
		MapView.Projection pj = mapView.getProjection();
		// The first item is drawn last, so it lies on top.
		for (int i = size() - 1; i >= 0; i--) {
			Item item = getItem(i);
			pj.toMapPixels(item.getPoint(), mCurScreenCoords);
			onDrawItem(canvas, item, mCurScreenCoords);
		}
	}

	protected void onDrawItem(Canvas canvas, Item item, Point curScreenCoords) {
		// State bits 0 ask for the marker with no focus flag set; items with no marker of their
		// own fall back to the overlay's default.
		Drawable marker = item.getMarker(0);
		if (marker == null) {
			marker = getDefaultMarker(0);
		}
		boundToHotspot(marker, item.getMarkerHotspot());
		// Saves the hotspot-relative bounds. For example, bounds (-10,-20,10,0) at point (100,200)
		// draw at (90,180,110,200).
		mRect.set(marker.getBounds());
		marker.setBounds(mRect.left + curScreenCoords.x, mRect.top + curScreenCoords.y,
				mRect.right + curScreenCoords.x, mRect.bottom + curScreenCoords.y);
		marker.draw(canvas);
		// Restores the relative bounds, because the same Drawable, such as the default marker, may
		// serve several items and each draw offsets from it.
		marker.setBounds(mRect);
	}
}
