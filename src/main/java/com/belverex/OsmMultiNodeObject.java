package com.belverex;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

/**
 * A tagged object made of a list of points, whose position is reported as its first point.
 */
public class OsmMultiNodeObject implements IOsmObject {
    @Nullable
    private ArrayList<GeoPoint> points = null;

    @Nullable
    OsmObjectInfo info = null;

    public OsmMultiNodeObject(ArrayList<GeoPoint> points, HashMap<String, String> tags) {
        super();
        this.points = points;
        info = new OsmObjectInfo(tags);
    }

    /**
     * Converts the first point's E6 latitude to degrees. A null or empty point list throws here,
     * and in getLon too.
     */
    @Override
    public double getLat() {
        return getPoints().get(0).latE6 / 1E6;
    }

    @Override
    public double getLon() {
        return getPoints().get(0).lonE6 / 1E6;
    }

    @Override
    @Nullable
    public OsmObjectInfo getInfo() {
        return info;
    }

    @Override public void setInfo(OsmObjectInfo info) {
        this.info = info;
    }


    @Nullable
    public ArrayList<GeoPoint> getPoints() {
        return points;
    }

}
