/*
 * Bundles one map download: an optional OSM data query, a tile request, tiles to refresh, the
 * target map file name and an update flag.
 */
package com.belverex;

import java.util.HashSet;

import org.jetbrains.annotations.Nullable;

public class DownloadMapRequest {
    public boolean updateMap;
    @Nullable
    public DownloadOsmDataRequest osmDataRequest;
    public DownloadMapTilesRequest tilesRequest;
    public HashSet<Tile> tilesToUpdate;
    public String mapFileName;
}
