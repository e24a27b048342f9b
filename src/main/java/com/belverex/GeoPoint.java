package com.belverex;

/**
 * An integer micro degrees point.
 *
 * The GeoPoint is represented with both latitude and longitude
 * multiplied by 1E6. This gives precision up to 10 cm, and
 * converts into an integer value.
 */
public class GeoPoint {
    /**
     * Constructs a new GeoPoint with the given coordinates.
     *
     * @param latitudeE6
     *            the latitude in microdegrees (degrees * 1E6).
     * @param longitudeE6
     *            the longitude in microdegrees (degrees * 1E6).
     */
    public GeoPoint(int latitudeE6, int longitudeE6) {
        // Values are stored unchecked. Valid latitude lies within ±90,000,000 and valid longitude
        // within ±180,000,000 microdegrees.
        latE6 = latitudeE6;
        lonE6 = longitudeE6;
    }

    /**
     * The latitude in microdegrees (degrees * 1E6).
     */
    public int latE6;

    /**
     * The longitude in microdegrees (degrees * 1E6).
     */
    public int lonE6;
}
