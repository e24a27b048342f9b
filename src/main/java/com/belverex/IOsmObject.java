/*
 * Common view of an OSM element: its position and attached info.
 */
package com.belverex;

public interface IOsmObject {
    double getLat();
    double getLon();

    OsmObjectInfo getInfo();

    void setInfo(OsmObjectInfo serializedObjInfo);
}
