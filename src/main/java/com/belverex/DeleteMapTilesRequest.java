/*
 * Describes which tiles to delete: integer bounds, a zoom level and whether to shrink the database
 * afterward.
 */
package com.belverex;

public class DeleteMapTilesRequest {
    int
        north,
        south,
        west,
        east,
        zoomLevel;
    boolean shrinkDatabase;

    /**
     * Arguments come in west, north, east, south order.
     */
    public DeleteMapTilesRequest(int lonWestE6, int latNorthE6, int lonEastE6, int latSouthE6, int zoom, boolean shrink) {
        west = lonWestE6;
        north = latNorthE6;
        east = lonEastE6;
        south = latSouthE6;
        zoomLevel = zoom;
        shrinkDatabase = shrink;
    }
}
