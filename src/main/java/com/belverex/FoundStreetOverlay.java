/*
 * Draws a found street as a green polyline, with an optional label drawn over it. The static
 * factory builds the overlay from an OSM multi-node object's points.
 */
package com.belverex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class FoundStreetOverlay extends Overlay {
    PathOverlayEx mStreet;
    TextOverlay mStreetLabel;
    public FoundStreetOverlay(ArrayList<GeoPoint> points, Context ctx) {
        super(ctx);
        mStreet = new PathOverlayEx(Color.GREEN, ctx);
        // Copies each point's microdegree latitude and longitude into the path in list order.
        for(int i = 0; i < points.size(); ++i) {
            mStreet.addPoint(points.get(i).latE6, points.get(i).lonE6);
        }
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean b) {
        mStreet.render(canvas, mapView, b);
        // The label is drawn only when it has been set.
        if(mStreetLabel != null)
            mStreetLabel.draw(canvas, mapView, b);
    }

    public static FoundStreetOverlay FromMultiNodeObject(OsmMultiNodeObject object, Context context) {
        // Returns null for a null object or for fewer than two points, since a single point makes
        // no line.
        FoundStreetOverlay streetOverlay = null;
        if(object != null && object.getPoints().size() >= 2) {
            streetOverlay = new FoundStreetOverlay(object.getPoints(), context);
        }
        return streetOverlay;
    }
}
