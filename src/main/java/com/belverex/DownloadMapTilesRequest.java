/*
 * An area in degrees and a zoom range for a tile download, plus a force flag.
 */
package com.belverex;

public class DownloadMapTilesRequest {
    public double
            west,
            north,
            south,
            east;
    public int
            minZoom,
            maxZoom;
    public boolean forceDownload;

    /**
     * Arguments come in west, north, east, south order, unlike the field order.
     */
    public DownloadMapTilesRequest(double w, double n, double e, double s, int minZ, int maxZ, boolean forceDownload_) {
        west = w;
        north = n;
        south = s;
        east = e;

        minZoom = minZ;
        maxZoom = maxZ;
        forceDownload = forceDownload_;
    }
}
