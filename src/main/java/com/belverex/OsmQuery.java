/*
 * Holds a bounding box and options, and toString turns them into an Overpass API request URL for
 * one of two public interpreter endpoints. The setters only store values and nothing is built
 * until toString runs, so options can be changed in any order beforehand. The info level chooses
 * between a union of per-key node filters and a union of all nodes, relations and ways in the box.
 * The meta and quadtile flags then extend the final output statement.
 */
package com.belverex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

public class OsmQuery {
    public static final String HTTP_WWW_OVERPASS_API_DE_API_INTERPRETER = "http://www.overpass-api.de/api/interpreter";
    public static final String HTTP_OVERPASS_OSM_RAMBLER_RU_CGI_INTERPRETER = "http://overpass.osm.rambler.ru/cgi/interpreter";

    public enum InfoLevel {
        OnlyTaggedNodes,
        All
    }

    public enum Providers {
        OverPass_DE,
        Rambler_RU
    }

    /**
     * Box edges in decimal degrees. They are printed with four decimals in south, west, north,
     * east order, which is the order the Overpass bbox filter expects.
     */
    double west;
    double south;
    double north;
    double east;
    String outputFormat = "xml";
    boolean downloadMeta = true;
    @Nullable
    Date newerThan = null;
    private boolean orderByQuadtiles = false;
    private Providers provider = Providers.OverPass_DE;
    private InfoLevel infoLevel = InfoLevel.OnlyTaggedNodes;

    /**
     * Creates a query.
     * @param west Longitude of the left side of the box.
     * @param north Latitude of the top side of the box.
     * @param east Longitude of the right side of the box.
     * @param south Latitude of the bottom side of the box.
     */
    public OsmQuery(double west, double north, double east, double south) {
        this.west = west;
        this.south = south;
        this.north = north;
        this.east = east;
    }

    public void setNewerThan(Date time){
        this.newerThan = time;
    }

    public boolean isOrderByQuadtiles() {
        return orderByQuadtiles;
    }

    public void setOrderByQuadtiles(boolean orderByQuadtiles) {
        this.orderByQuadtiles = orderByQuadtiles;
    }

    public Providers getProvider() {
        return provider;
    }

    public void setProvider(Providers provider) {
        this.provider = provider;
    }

    public InfoLevel getInfoLevel() {
        return infoLevel;
    }

    public void setInfoLevel(InfoLevel infoLevel) {
        this.infoLevel = infoLevel;
    }

    @Nullable
    @Override
    public String toString() {
        String ret;
        String baseUrl = provider == Providers.OverPass_DE ? HTTP_WWW_OVERPASS_API_DE_API_INTERPRETER : HTTP_OVERPASS_OSM_RAMBLER_RU_CGI_INTERPRETER;

        if(infoLevel == InfoLevel.OnlyTaggedNodes){
            // Display names of the keys to filter on. Each becomes an OSM key by turning spaces
            // into underscores and lowercasing, so "Public Transport" yields public_transport.
            final String[] tagKeys = {"Aerialway","Aeroway","Amenity","Barrier","Boundary","Building","Craft","Emergency","Geological","Highway","Historic","Landuse","Leisure","Man Made","Military","Natural","Office","Place","Power","Public Transport","Railway","Religion","Route","Shop","Sport","Tourism","Waterway"};
            // Locale.US keeps the decimal separator a dot. With south 52.5, west 13.3, north 52.6
            // and east 13.4 this gives node(52.5000,13.3000,52.6000,13.4000).
            String coords = String.format(Locale.US, "node(%1$.4f,%2$.4f,%3$.4f,%4$.4f)", south, west, north, east);
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(baseUrl + "?data=[out:%s][timeout:3600];", outputFormat) + "(");
            for(String key : tagKeys){
                String osmKey = key.replace(" ", "_").toLowerCase();

                // Each key adds one node statement with a has-key filter, such as
                // node(...)["amenity"];, and the surrounding parentheses make the result their
                // union.
                sb.append(String.format("%s[\"%s\"];", coords, osmKey));
            }
            sb.append(")");
            ret = sb.toString();
        }
        else{
            String selectNodesInBox = String.format(Locale.US, "node(%1$.4f,%2$.4f,%3$.4f,%4$.4f)", south, west, north, east);
            String selectRelationsInBox = String.format(Locale.US, "relation(%1$.4f,%2$.4f,%3$.4f,%4$.4f)", south, west, north, east);
            String selectWaysInBox = String.format(Locale.US, "way(%1$.4f,%2$.4f,%3$.4f,%4$.4f)", south, west, north, east);
            if (this.newerThan != null){
                // The same timestamp filter is appended to all three selectors, so only elements
                // changed after newerThan are requested.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                // the trailing 'Z' marks the timestamp as UTC
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                selectNodesInBox += String.format("(newer:\"%s\")", sdf.format(this.newerThan));
                selectRelationsInBox += String.format("(newer:\"%s\")", sdf.format(this.newerThan));
                selectWaysInBox += String.format("(newer:\"%s\")", sdf.format(this.newerThan));
            }

            ret = String.format(baseUrl + "?data=[out:%s][timeout:3600];", outputFormat) + "("
                    + selectNodesInBox
                    + ";" + selectRelationsInBox
                    + ";" + selectWaysInBox
                    + ";)";
        }

        // %20 is a URL-encoded space, so the statement reads "out meta" or plain "out", with the
        // option "qt" for quadtile ordering.
        ret += (downloadMeta ? ";out%20meta" : ";out") + (orderByQuadtiles ? "%20qt;" : ";");

        return ret;
    }

    public void setOutputFormat(String o) {
        outputFormat = o;
    }

    public void setMeta(boolean bval){
        downloadMeta = bval;
    }
}
