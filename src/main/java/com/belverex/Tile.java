package com.belverex;

/**
 * A map tile: column x and row y (y grows southward) at a zoom level. Equal tiles share x, y and
 * zoom, so a HashSet holds each tile once.
 */
public class Tile {
    public int x;
    public int y;
    public int zoom;

    public Tile(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public static Tile fromCoordinates(double lat, double lon, int zoom) {
        return new Tile(MapUtils.toTileX(lon, zoom), MapUtils.toTileY(lat, zoom), zoom);
    }

    public static BoundingBox getBoundingBox(int x, int y, int zoom) {
        return BoundingBox.tile2boundingBox(x, y, zoom);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tile)) {
            return false;
        }
        Tile tile = (Tile) o;
        return x == tile.x && y == tile.y && zoom == tile.zoom;
    }

    @Override
    public int hashCode() {
        return (zoom * 31 + x) * 31 + y;
    }
}
