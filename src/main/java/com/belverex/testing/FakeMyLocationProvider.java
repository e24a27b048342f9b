/*
 * Simulates a moving device for osmdroid's location overlay. A timer task walks a point diagonally
 * inside a bounding box, turning back at each edge, and passes every fix, with its bearing, to the
 * registered consumer. startLocationProvider must run before stopLocationProvider, which cancels
 * the timer it creates. The timer thread and callers of getLastKnownLocation share the same
 * position object.
 */
package com.belverex.testing;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.belverex.GeoPoint;

import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

public class FakeMyLocationProvider implements IMyLocationProvider, LocationListener {

    BoundingBoxE6 bbox;
    IMyLocationConsumer consumer;
    GeoPoint position;
    double dx; // step for x
    double dy; // step for y
    /**
     * Both flags start false, so the point first heads west and south.
     */
    boolean leftToRight; // movement in x axis (west-to-east or east-to-west)
    boolean topToBottom; // movement in y axis (latitude increasing or decreasing)
    Timer timer;

    /**
     * Fake location provider that moves back and forth inside the given bounding box, for debugging
     */
    public FakeMyLocationProvider(BoundingBoxE6 bbox) {
        this.bbox = bbox;
        this.position = new GeoPoint(bbox.getCenter().getLatitudeE6(), bbox.getCenter().getLongitudeE6());
        // The step is a hundredth of the distance from centre to east edge. For example, a centre
        // at 0 and an east edge at 1,000,000 give 10,000 per tick, so the edge is reached in about
        // 100 ticks (10 s). dy reuses the same value, so the path is diagonal.
        dx = Math.abs(position.lonE6 - bbox.getLonEastE6()) / 100;
        dy = dx;
    }

    @Override
    public boolean startLocationProvider(IMyLocationConsumer iMyLocationConsumer) {
        this.consumer = iMyLocationConsumer;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // save current position
                Location previous = new Location("Fake");
                previous.setLatitude(position.latE6 / 1E6);
                previous.setLongitude(position.lonE6 / 1E6);
                // get next position
                if (leftToRight) { // --->
                    position.lonE6 += dx;
                    // Direction flips only after the edge has been passed, so a fix can lie up to
                    // one step outside the box.
                    if (position.lonE6 > bbox.getLonEastE6()) {
                        leftToRight = !leftToRight;
                    }
                } else { // <---
                    position.lonE6 -= dx;
                    if (position.lonE6 < bbox.getLonWestE6()) {
                        leftToRight = !leftToRight;
                    }
                }
                if (topToBottom) {
                    position.latE6 += dy;
                    if (position.latE6 > bbox.getLatNorthE6()) {
                        topToBottom = !topToBottom;
                    }
                } else {
                    position.latE6 -= dy;
                    if (position.latE6 < bbox.getLatSouthE6()) {
                        topToBottom = !topToBottom;
                    }
                }
                // calculate bearing
                Location current = new Location("Fake");
                current.setLatitude(position.latE6 / 1E6);
                current.setLongitude(position.lonE6 / 1E6);
                // Bearing runs from the pre-step fix to the new one, so heading changes at each
                // turn.
                float bearing = previous.bearingTo(current);
                current.setBearing(bearing);
                // fire event
                onLocationChanged(current);
            }
        }, 0, 100);
        return true;
    }

    @Override
    public void stopLocationProvider() {
        timer.cancel();
        // A final fix without bearing is delivered before the consumer is cleared.
        Location location = new Location("Fake");
        location.setLatitude(position.latE6 / 1E6);
        location.setLongitude(position.lonE6 / 1E6);
        onLocationChanged(location);
        this.consumer = null;
    }

    @Override
    public Location getLastKnownLocation() {
        Location location = new Location("Fake");
        location.setLatitude(position.latE6 / 1E6);
        location.setLongitude(position.lonE6 / 1E6);
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Before start or after stop, fixes are dropped.
        if (consumer != null) {
            consumer.onLocationChanged(location, this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
