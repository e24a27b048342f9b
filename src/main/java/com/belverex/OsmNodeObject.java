package com.belverex;

import java.util.HashMap;

/**
 * A single tagged point that stores its coordinates as E6 integers, millionths of a degree, and
 * returns them in degrees.
 */
public class OsmNodeObject implements IOsmObject {
    protected long lat;
    protected long lon;
    protected OsmObjectInfo info;

    /**
     * Leaves both coordinates at 0 and info null, for subclasses that set them afterwards.
     */
    public OsmNodeObject() {

    }

    public OsmNodeObject(long lat, long lon, HashMap<String,String> objectTags) {
        this.lat = lat;
        this.lon = lon;
        info = new OsmObjectInfo(objectTags);
    }

    @Override
    public double getLat() {
        // Example: 52500000 gives 52.5.
        return lat / 1E6;
    }

    @Override
    public double getLon() {
        return lon / 1E6;
    }

    @Override
    public OsmObjectInfo getInfo() {
        return info;
    }

    @Override public void setInfo(OsmObjectInfo info) {
        this.info = info;
    }

    public long getLatE6() {
        return lat;
    }

    public void setLatE6(long latE6) {
        this.lat = latE6;
    }

    public long getLonE6() {
        return lon;
    }

    public void setLonE6(long lonE6) {
        this.lon = lonE6;
    }
}
