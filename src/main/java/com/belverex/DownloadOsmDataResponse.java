/*
 * Result of an OSM data download: state, elapsed time, failure, and the file name where the data
 * was stored.
 */
package com.belverex;

public class DownloadOsmDataResponse extends AbstractProgressMessage {
    public  String storageFileName;
    DownloadOsmDataResponse(State state, long elapsedTime, String storageFileName, Exception ex) {
        this.state = state;
        this.elapsedTime = elapsedTime;
        this.storageFileName = storageFileName;
        this.exception = ex;
    }
}
