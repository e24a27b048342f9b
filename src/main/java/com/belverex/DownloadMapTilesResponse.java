/*
 * Progress report for tile downloading, tagged with the phase that produced it: download, verify
 * or updated-tile download.
 */
package com.belverex;

public class DownloadMapTilesResponse extends AbstractProgressMessage {
    enum Type {
        DownloadingTiles,
        VerifyingTiles,
        DownloadingUpdatedTiles,
    }
    public int progress, downloaded, total;
    public Type type;

    /**
     * Intermediate report, so the state stays Working.
     */
    public DownloadMapTilesResponse(int progress, int downloaded, int total, Type type) {
        this.progress = progress;
        this.downloaded = downloaded;
        this.total = total;
        this.type = type;
    }

    /**
     * Final report: completed maps to Completed and anything else to Error, so this form never
     * yields Aborted.
     */
    public DownloadMapTilesResponse(int progress, int downloaded, int total, long time, boolean completed, Exception exception, Type type) {
        this.progress = progress;
        this.downloaded = downloaded;
        this.total = total;
        this.exception = exception;
        this.elapsedTime = time;
        this.state = completed? State.Completed: State.Error;
        this.type = type;
    }
}
