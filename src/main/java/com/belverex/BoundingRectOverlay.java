/*
 * Draws a dashed gray rectangle on an osmdroid map and keeps the matching BoundingBox. The
 * constructor calls setBoundingRect, which builds the path and box on first use and rebuilds the
 * outline on later calls. draw only delegates to the path overlay.
 */
package com.belverex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;

import org.jetbrains.annotations.Nullable;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class BoundingRectOverlay extends Overlay {
    Context context;
    @Nullable
    PathOverlayEx pathOverlay = null;
    @Nullable BoundingBox boundingBox = null;

    /**
     * Arguments come in west, north, south, east order, which differs from both BoundingBox
     * constructors.
     */
    public BoundingRectOverlay(Context ctx, int westE6, int northE6, int southE6, int eastE6) {
        super(ctx);
        this.context = ctx;
        setBoundingRect(westE6, northE6, southE6, eastE6);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean b) {
        pathOverlay.render(canvas, mapView, b);
    }

    public void setBoundingRect(int westE6, int northE6, int southE6, int eastE6) {
        // The first call creates the path with a 10-on, 2-off dash and an empty box; later calls
        // reuse both and only clear the old points.
        if(pathOverlay == null) {
            pathOverlay = new PathOverlayEx(Color.GRAY, context);
            pathOverlay.getPaint().setPathEffect(new DashPathEffect(new float[] { 10, 2 }, 0));
            boundingBox = new BoundingBox();
        }
        else {
            pathOverlay.clearPath();
        }
        boundingBox.setWestE6(westE6);
        boundingBox.setNorthE6(northE6);
        boundingBox.setSouthE6(southE6);
        boundingBox.setEastE6(eastE6);
        // The osmdroid int GeoPoint takes latitude then longitude, in microdegrees.
        pathOverlay.addPoint(new org.osmdroid.util.GeoPoint(northE6, westE6));
        pathOverlay.addPoint(new org.osmdroid.util.GeoPoint(northE6, eastE6));
        pathOverlay.addPoint(new org.osmdroid.util.GeoPoint(southE6, eastE6));
        pathOverlay.addPoint(new org.osmdroid.util.GeoPoint(southE6, westE6));

        // Repeating the first corner closes the outline, giving five points.
        pathOverlay.addPoint(new org.osmdroid.util.GeoPoint(northE6, westE6));
    }

    /**
     * Returns the live box, so later setBoundingRect calls change the object callers hold.
     */
    @Nullable
    BoundingBox getBoundingBox() {
        return  boundingBox;
    }
}
