package com.belverex;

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
        // The query text is URL-encoded. The format is inserted as given.
        return String.format("%s?q=%s&format=%s", url, URLEncoder.encode(textQuery), outputFormat);
    }
}
