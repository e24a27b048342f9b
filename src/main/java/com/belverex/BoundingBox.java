/*
 * Holds a geographic rectangle as four degree values and converts them to and from integer
 * microdegrees (degrees × 1e6). Equality, intersection and point containment all compare truncated
 * microdegree values, and the intersection and containment tests accept boxes whose north/south or
 * west/east pair is stored in either order. Static helpers turn a map tile's x, y and zoom into
 * its degree bounds.
 */
package com.belverex;

import org.jetbrains.annotations.NotNull;

class BoundingBox {
    double
        west,
        north,
        east,
        south;
    public BoundingBox(double w, double n, double e, double s) {
        west = w;
        north = n;
        east = e;
        south = s;
    }

    /**
     * Dividing by 1e6d forces floating-point division, so 12345678 becomes 12.345678 rather than
     * 12.
     */
    public BoundingBox(int wE6, int nE6, int eE6, int sE6) {
        west = wE6 / 1e6d;
        north = nE6 / 1e6d;
        east = eE6 / 1e6d;
        south = sE6 / 1e6d;
    }

    public BoundingBox() {}

    /**
     * The cast truncates toward zero, so 12.3456789 becomes 12345678 and -0.0000009 becomes 0.
     */
    int getNorthE6() {
        return (int)(north * 1e6d);
    }

    int getSouthE6() {
        return (int)(south * 1e6d);
    }

    int getWestE6() {
        return (int)(west * 1e6d);
    }

    int getEastE6() {
        return (int)(east * 1e6d);
    }

    void setNorthE6(int value) {
        north = value / 1e6d;
    }

    void setWestE6(int value) {
        west = value / 1e6d;
    }

    void setEastE6(int value) {
        east = value / 1e6d;
    }

    void setSouthE6(int value) {
        south = value / 1e6d;
    }

    @Override
    public boolean equals(Object aThat) {
        boolean isEqual = false;
        if (this == aThat) {
            isEqual = true;
        }  else if (aThat instanceof BoundingBox == false) {
            isEqual = false;
        } else {
            BoundingBox that = (BoundingBox)aThat;
            isEqual =
                    this.getWestE6() == that.getWestE6() &&
                            this.getNorthE6() == that.getNorthE6() &&
                            this.getSouthE6() == that.getSouthE6() &&
                            this.getEastE6() == that.getEastE6();
        }
        return isEqual;
    }

    public boolean intersects(@NotNull BoundingBox box) {
        double
            l1, r1,
            l2, r2,
            t1, b1,
            t2, b2;

        // Sorting each pair means a box with west greater than east is treated as its ordered
        // span, not as one crossing the antimeridian.
        l1 = Math.min(this.getWestE6(), this.getEastE6());
        r1 = Math.max(this.getWestE6(), this.getEastE6());
        l2 = Math.min(box.getWestE6(), box.getEastE6());
        r2 = Math.max(box.getWestE6(), box.getEastE6());

        // Strict comparisons make the test inclusive, so boxes sharing only an edge count as
        // intersecting.
        if(l1 > r2 || r1 < l2) {
            return false;
        }

        t1 = Math.min(this.getNorthE6(), this.getSouthE6());
        b1 = Math.max(this.getNorthE6(), this.getSouthE6());
        t2 = Math.min(box.getNorthE6(), box.getSouthE6());
        b2 = Math.max(box.getNorthE6(), box.getSouthE6());

        if(t1 > b2 || b1 < t2) {
            return false;
        }

        return true;
    }

    /**
     * Bounds are inclusive, and both branches normalize the order of each pair, e.g. north
     * 20000000 and south 10000000 accepts latE6 15000000, and so does the same box with north and
     * south swapped.
     */
    public boolean contains(long latE6, long lonE6) {
        long
                latNorth = this.getNorthE6(),
                latSouth = this.getSouthE6(),
                lonWest = this.getWestE6(),
                lonEast = this.getEastE6();

        if(latNorth > latSouth) {
            if(latE6 > latNorth || latE6 < latSouth)
                return false;
            if(lonWest > lonEast) {
                if(lonE6 > lonWest || lonE6 < lonEast)
                    return false;
            }
            else {
                if(lonE6 > lonEast || lonE6 < lonWest)
                    return false;
            }
        }
        else {
            if(latE6 > latSouth || latE6 < latNorth)
                return false;
            if(lonWest > lonEast) {
                if (lonE6 > lonWest || lonE6 < lonEast)
                    return false;
            }
            else {
                if(lonE6 > lonEast || lonE6 < lonWest)
                    return false;
            }
        }

        return true;
    }

    @NotNull
    static BoundingBox tile2boundingBox(final int x, final int y, final int zoom) {
        BoundingBox bb = new BoundingBox();
        bb.north = tile2lat(y, zoom);
        bb.south = tile2lat(y + 1, zoom);
        bb.west = tile2lon(x, zoom);
        bb.east = tile2lon(x + 1, zoom);
        return bb;
    }

    /**
     * At zoom z there are 2^z columns across 360 degrees, e.g. x 1 at z 1 gives 0 and x 0 gives
     * -180.
     */
    static double tile2lon(final int x, final int z) {
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    /**
     * Inverse Web Mercator projection: y 0 at z 0 gives n = π and about 85.0511 degrees, the
     * projection's northern limit.
     */
    static double tile2lat(final int y, final int z) {
        final double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
