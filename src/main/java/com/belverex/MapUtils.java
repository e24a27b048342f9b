/*
 * Converts longitude and latitude to slippy-map tile numbers with the Web Mercator formulas and
 * builds tile URLs on the OpenStreetMap tile server. It also counts or lists the tiles covering a
 * bounding box at one zoom or over a zoom range. The box methods take the north-west corner as the
 * top-left tile and the south-east corner as the bottom-right tile, both inclusive.
 */
package com.belverex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MapUtils {
    @NotNull
    public static String getTileNumber(final double lat, final double lon, final int zoom) {
        int xtile = (int) Math.floor((180 + lon) / 360 * (1 << zoom));
        int ytile = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom));
        return ("" + zoom + "/" + xtile + "/" + ytile);
    }

    @NotNull
    public static String getTileUrl(final double lat, final double lon, final int zoom) {
        return "http://tile.openstreetmap.org/" + getTileNumber(lat, lon, zoom) + ".png";
    }

    /**
     * The world spans 2^zoom tiles per axis, and longitude -180 maps to column 0. For example, lon
     * 0 at zoom 1 gives floor(180 / 360 * 2) = 1.
     */
    public static int toTileX(double lon, int zoom) {
        return (int) Math.floor((180 + lon) / 360 * (1 << zoom));
    }

    /**
     * Mercator row counted from the north. For example, lat 0 at zoom 1 gives log(tan 0 + 1 / cos
     * 0) = 0, so floor((1 - 0) / 2 * 2) = 1.
     */
    public static int toTileY(double lat, int zoom) {
        return (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom));
    }

    @NotNull
    public static String getTileUrl(final int x, final int y, final int zoom) {
        return "http://tile.openstreetmap.org/" + zoom + "/" + x + "/" + y + ".png";
    }

    public static int countTilesForBoundingBox(double west, double north, double east, double south, int zoom) {
        final int leftTile = toTileX(west, zoom);
        final int topTile = toTileY(north, zoom);
        final int rightTile = toTileX(east, zoom);
        final int bottomTile = toTileY(south, zoom);
        // Bounds are inclusive, so a box from tile 0 to 1 on both axes counts (1 + 1) * (1 + 1) =
        // 4. The result holds only when west lies left of east and north above south.
        int dx = rightTile - leftTile;
        int dy = bottomTile - topTile;
        return (dx+1)*(dy+1);
    }

    public static int countTilesForBoundingBox(@NotNull BoundingBox area, int minZoom, int maxZoom) {
        return countTilesForBoundingBox(area.west, area.north, area.east, area.south, minZoom, maxZoom);
    }

    public static int countTilesForBoundingBox(double west, double north, double east, double south, int minZoom, int maxZoom) {
        int count = 0;
        for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
            count += countTilesForBoundingBox(west, north, east, south, zoom);
        }
        return count;
    }

    @NotNull
    public static List<Tile> tilesForBoundingBox(double west, double north, final double east, final double south, final int zoom) {
        final int leftTile = toTileX(west, zoom);
        final int topTile = toTileY(north, zoom);
        final int rightTile = toTileX(east, zoom);
        final int bottomTile = toTileY(south, zoom);
        int dx = rightTile - leftTile;
        int dy = bottomTile - topTile;
        // Capacity matches the count formula. Tiles are added column by column, with y varying
        // fastest.
        final List<Tile> urlList = new ArrayList<Tile>((dx+1)*(dy+1));
        for (int x = leftTile; x <= rightTile; x++)
            for (int y = topTile; y <= bottomTile; y++) {
                urlList.add(new Tile(x, y, zoom));
            }
        return urlList;
    }
}
