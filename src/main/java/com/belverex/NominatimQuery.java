/*
 * Builds the Nominatim search URL from free text and an output format, which defaults to json;
 * toString produces the result.
 */
package com.belverex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NominatimQuery {
    final static String url = "http://nominatim.openstreetmap.org/search";

    String textQuery;
    String outputFormat="json";
    public NominatimQuery(String query){
        this.textQuery = query;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    @Override
    public String toString() {
        // The query text is URL-encoded as UTF-8. The format is inserted as given.
        try {
            // For "Main St" with the default format, the query part is q=Main+St&format=json,
            // because URLEncoder turns spaces into plus signs.
            return String.format("%s?q=%s&format=%s", url, URLEncoder.encode(textQuery, "UTF-8"), outputFormat);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to run.
            throw new AssertionError(e);
        }
    }
}
