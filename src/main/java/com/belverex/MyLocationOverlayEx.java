/*
 * Extends the library's my-location overlay so it can also draw a straight line from the current
 * fix to an optional destination point, labelled with the distance. Location updates go to the
 * superclass first and are then passed to an optional ILocationListener. A redraw is requested
 * whenever a destination is set. Move gestures are reported to an optional IEventListener without
 * consuming them. Single taps are hit-tested against the person icon around the current location.
 * draw paints the line and label, then calls super.draw so the icon ends up on top.
 */
package com.belverex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osmdroid.util.LocationUtils;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MyLocationOverlayEx extends MyLocationNewOverlay {

    public interface ILocationListener {
        void onLocationChanged(Location loc);
    }

    public interface IEventListener {
        void onTouchEvent();
    }

    Context context;
    @Nullable
    org.osmdroid.util.GeoPoint destinationPoint;
    /**
     * The path is drawn only while this is true and destinationPoint is non-null;
     * setDestinationPoint derives it from the point, and setShowPathToDestination sets it on its
     * own.
     */
    boolean showPathToDestination;
    Paint paint, strokePaint;
    MapView mapView;

    /**
     * Reused by onSingleTapUp for the projected tap and location, so a tap allocates only the
     * Rect.
     */
    private final Point mTouchScreenPoint = new Point();
    private final Point mItemPoint = new Point();
    private ILocationListener locationListener;
    private IEventListener eventListener;
    @NotNull
    Point myLocationPx = new Point();
    @NotNull
    Point destinationPointPx = new Point();

    public MyLocationOverlayEx(@NotNull Context context, MapView mapView,
                               @NotNull DisplayMetrics displayMetrics) {
        super(context, new GpsMyLocationProvider(context), mapView);
        this.context = context;
        this.mapView = mapView;

        // 16 dp scaled by the display density, e.g. 32 px at density 2.0; both text paints share
        // it so the outline lines up with the fill.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(textSize);
        paint.setShadowLayer(2.5f, 1.5f, 1.5f, Color.BLACK);

        // Gray outline text drawn under the green fill in draw so the label stays readable over
        // any map.
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setTextSize(textSize);
        strokePaint.setColor(Color.GRAY);
        strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);

        // Seeds a position before the provider's first update; the listener and destination are
        // still unset at this point, so only the superclass handling runs and no redraw is posted.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location loc = LocationUtils.getLastKnownLocation(lm);
        if (loc != null)
            onLocationChanged(loc, getMyLocationProvider());
    }


    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event, MapView mapView) {
        // Super runs first and its result is returned unchanged, so notifying the listener never
        // consumes the event; only ACTION_MOVE notifies it, not down or up.
        boolean superResult = super.onTouchEvent(event, mapView);
        if (event.getAction() == MotionEvent.ACTION_MOVE && eventListener != null) {
            eventListener.onTouchEvent();
        }
        return superResult;
    }

    @Override
    public boolean onSingleTapUp(@NotNull MotionEvent e, @NotNull MapView mapView) {
        // hit test: the tap counts if it lies within the person bitmap's size around the location
        final org.osmdroid.util.GeoPoint position = this.getMyLocation();
        if (position != null) {
            final MapView.Projection pj = mapView.getProjection();
            final int eventX = (int) e.getX();
            final int eventY = (int) e.getY();
            pj.fromMapPixels(eventX, eventY, mTouchScreenPoint);
            pj.toPixels(position, mItemPoint);
            // Example: with a 40x40 bitmap, a tap 15 px right of and 30 px above the location
            // gives (15, 30), which lies inside; an offset of exactly 40 falls outside because
            // Rect.contains excludes the right and bottom edges.
            Rect screenRect = new Rect(0, 0, mPersonBitmap.getWidth(), mPersonBitmap.getHeight());
            return screenRect.contains(Math.abs(mTouchScreenPoint.x - mItemPoint.x),
                    Math.abs(mTouchScreenPoint.y - mItemPoint.y));
        } else {
            return false;
        }

    }

    @Override
    public void onLocationChanged(Location location, IMyLocationProvider source) {
        // Super runs first so getMyLocation already holds the new fix when the listener and the
        // redraw read it. postInvalidate, unlike invalidate, may be called off the UI thread.
        super.onLocationChanged(location, source);
        if (locationListener != null) {
            locationListener.onLocationChanged(location);
        }
        if (destinationPoint != null && location != null) {
            mapView.postInvalidate();
        }
    }

    public void setDestinationPoint(@Nullable org.osmdroid.util.GeoPoint destinationPoint) {
        // A null point hides the path, and setting any point turns it back on even after
        // setShowPathToDestination(false).
        showPathToDestination = destinationPoint != null;
        this.destinationPoint = destinationPoint;
        mMapView.invalidate();
    }

    @Nullable
    public org.osmdroid.util.GeoPoint getDestinationPoint() {
        return destinationPoint;
    }

    public boolean hasDestinationPoint(@Nullable org.osmdroid.util.GeoPoint point) {
        // Compares by reference, so a different GeoPoint with the same coordinates gives false, as
        // does null on either side.
        return destinationPoint != null && point != null && destinationPoint == point;
    }

    public void setShowPathToDestination(boolean showPathToDestination) {
        this.showPathToDestination = showPathToDestination;
        mMapView.invalidate();
    }

    @Override
    public void draw(@NotNull Canvas c, @NotNull MapView mapView, boolean shadow) {

        // Path and label are drawn before super.draw so the person icon is painted over them.
        if (destinationPoint != null && showPathToDestination) {
            org.osmdroid.util.GeoPoint myLocation = getMyLocation();
            if (myLocation != null) {
                PathOverlayEx pathOverlay = new PathOverlayEx(Color.GREEN, context);
                pathOverlay.addPoint(myLocation);
                pathOverlay.addPoint(destinationPoint);
                pathOverlay.getPaint().setAntiAlias(true);
                // The same line is rendered twice, first gray with a shadow and then green without
                // one, so the green line looks outlined; the shadow has to be cleared before the
                // second pass or it would shadow the first.
                pathOverlay.getPaint().setColor(Color.GRAY);
                pathOverlay.getPaint().setShadowLayer(2.5f, 1.5f, 1.5f, Color.BLACK);
                pathOverlay.render(c, mapView, shadow);
                pathOverlay.getPaint().setColor(Color.GREEN);
                pathOverlay.getPaint().setShadowLayer(0, 0, 0, 0);
                pathOverlay.render(c, mapView, shadow);
                MapView.Projection pj = mapView.getProjection();
                pj.toPixels(getMyLocation(), myLocationPx);
                pj.toPixels(destinationPoint, destinationPointPx);
                // distanceTo gives metres, e.g. 1234 becomes "1234 meters". The label is centred
                // on the location by subtracting half its measured width and raised by one
                // person-bitmap height. The stroke is drawn before the fill so the fill sits on
                // top.
                int distance = (int) myLocation.distanceTo(destinationPoint);
                String text = String.format("%d meters", distance);
                float w = paint.measureText(text);
                c.drawText(text, myLocationPx.x - w / 2, myLocationPx.y - mPersonBitmap.getHeight(), strokePaint);
                c.drawText(text, myLocationPx.x - w / 2, myLocationPx.y - mPersonBitmap.getHeight(), paint);
            }
        }
        super.draw(c, mapView, shadow);
    }

    public ILocationListener getLocationListener() {
        return locationListener;
    }

    public void setLocationListener(ILocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public IEventListener getEventListener() {
        return eventListener;
    }

    public void setEventListener(IEventListener eventListener) {
        this.eventListener = eventListener;
    }
}
