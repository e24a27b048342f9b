package com.belverex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * An osmdroid overlay that draws one text string at a geographic position on the map. Both the
 * text and the position must be set before the overlay is drawn.
 */
public class TextOverlay extends Overlay {
    private GeoPoint pos;
    private String text;
    private Paint paint = new Paint();

    public TextOverlay(Context ctx) {
        super(ctx);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Point tmppointPx = new Point();

        org.osmdroid.views.MapView.Projection pj = mapView.getProjection();

        // Projects the point to screen pixels on every draw, so the text follows panning and
        // zooming. The point is used as the left end of the text's baseline.
        pj.toPixels(pos, tmppointPx);
        canvas.drawText(text, tmppointPx.x, tmppointPx.y, paint);
    }

    public GeoPoint getPosition() {
        return pos;
    }

    /**
     * Takes coordinates in millionths of a degree; for example, 55750000 means 55.75°.
     */
    public void setPosition(int latE6, int lonE6) {
        pos = new GeoPoint(latE6, lonE6);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the live Paint, so callers set the text color and size through it.
     */
    public Paint getPaint() {
        return paint;
    }
}
