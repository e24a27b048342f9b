/*
 * Result of checking for map updates: counts of changed nodes, ways and relations, bytes
 * downloaded, or a failure.
 */
package com.belverex;

public class CheckMapUpdateResponse {
    public Exception exception;
    public int numNodes, numWays, numRelations, downloadedBytes;
    public boolean completed;

    /**
     * A failure counts as completed with all counts zero, so hasChanges is false.
     */
    CheckMapUpdateResponse(Exception ex) {
        completed = true;
        exception = ex;
    }

    CheckMapUpdateResponse(int downloadedBytes_, int numNodes_, int numWays_, int numRelations_, boolean completed_) {
        completed = completed_;
        downloadedBytes = downloadedBytes_;
        numNodes = numNodes_;
        numWays = numWays_;
        numRelations = numRelations_;
    }

    /**
     * downloadedBytes plays no part in this test.
     */
    public boolean hasChanges() {
        return numNodes != 0 || numWays != 0 || numRelations != 0;
    }
}
