/*
 * Query string, target file name and temp-file flag for one OSM data download.
 */
package com.belverex;

public class DownloadOsmDataRequest {
    String queryString, fileName;
    boolean makeTemp;

    public DownloadOsmDataRequest(String queryString_, String fileName_, boolean makeTemp_) {
        queryString = queryString_;
        fileName = fileName_;
        makeTemp = makeTemp_;
    }
}
