/*
 * A node with a numeric id, built from degrees and stored as E6 values.
 */
package com.belverex;

import org.jetbrains.annotations.NotNull;

public class OsmObject extends OsmNodeObject {
    public long id;

    public OsmObject(long id, double lat, double lon, OsmObjectInfo objectInfo) {
        this.id = id;
        // The cast truncates toward zero: 1.2345678 becomes 1234567.
        setLatE6((long)(lat * 1E6));
        setLonE6((long)(lon * 1E6));
        this.info = objectInfo;
    }

    @NotNull
    public org.osmdroid.util.GeoPoint getPosition() {
        return new org.osmdroid.util.GeoPoint(getLat(), getLon());
    }
}
