/*
 * Draws each map marker through the inherited overlay drawing, then writes the item's title beside
 * it: to the right of the marker bounds and centered on the marker's height. Both constructors
 * build the same two text paints, sized at 16 dp converted with the screen metrics. One is a gray
 * stroke pass; the other is a white bold fill with a black shadow. onDrawItem paints the outline
 * first and the fill over it, so the title reads as outlined white text on any map background.
 */
package com.belverex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.belverex.org.osmdroid.views.MyItemizedIconOverlay;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class ItemizedIconOverlayExt extends MyItemizedIconOverlay<OverlayItem> {
    /**
     * Fill paint for the title. Both constructors set it before any drawing, and onDrawItem relies
     * on it being non-null.
     */
    @Nullable Paint paint = null;
    @Nullable Paint strokePaint = null;

    public ItemizedIconOverlayExt(final List<OverlayItem> pList, final Drawable pDefaultMarker, final ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemGestureListener, final ResourceProxy pResourceProxy, final @NotNull DisplayMetrics metrics) {
        super(pList, pDefaultMarker, pOnItemGestureListener, pResourceProxy);
        // 16 dp converted to pixels for this screen, e.g. 32 px at a density of 2. Both paints
        // share the size so the outline lines up with the fill.
        float pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(pxSize);
        paint.setShadowLayer(2.5f, 1.5f, 1.5f, Color.BLACK);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setTextSize(pxSize);
        strokePaint.setColor(Color.GRAY);
        strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
    }

    public ItemizedIconOverlayExt(final List<OverlayItem> pList, final ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemGestureListener, final @NotNull ResourceProxy pResourceProxy, final @NotNull DisplayMetrics metrics) {
        super(pList, pOnItemGestureListener, pResourceProxy);

        float pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(pxSize);
        paint.setShadowLayer(2.5f, 1.5f, 1.5f, Color.BLACK);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setTextSize(pxSize);
        strokePaint.setColor(Color.GRAY);
        strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
    }

    @Override
    protected void onDrawItem(@NotNull Canvas canvas, @NotNull OverlayItem item, @NotNull Point curScreenCoords) {
        super.onDrawItem(canvas, item, curScreenCoords);
        // mRect, inherited from the overlay, is read as marker bounds relative to the item's
        // screen point, so the text starts at the marker's right edge and the center is half the
        // bounds' height above the point.
        int rightPos = curScreenCoords.x + mRect.right;
        int verticalCenterPos = curScreenCoords.y - ((mRect.bottom - mRect.top) / 2);
        // The baseline sits half of (ascent + descent) below the center, since ascent is negative.
        // With ascent -15 and descent 4, the baseline is 5.5 px below the center, which centers
        // the glyphs vertically.
        canvas.drawText(item.getTitle(), rightPos, verticalCenterPos - (strokePaint.descent() + strokePaint.ascent()) / 2, strokePaint);
        canvas.drawText(item.getTitle(), rightPos, verticalCenterPos - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
