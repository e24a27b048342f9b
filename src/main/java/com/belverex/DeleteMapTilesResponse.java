/*
 * Progress and result of tile deletion, with tile counts and the database size before and after
 * shrinking.
 */
package com.belverex;

public class DeleteMapTilesResponse extends AbstractProgressMessage {
    static final int COLLECTING_TILES = -1, SHRINKING_DB = -2;
    public int totalTilesDeleted, totalTilesToDelete;
    public long initialDbSize, afterShrinkDbSize;

    /**
     * Leaves state at the inherited Working, as the two-count constructor also does.
     */
    public DeleteMapTilesResponse(int total) {
        totalTilesToDelete = total;
    }

    public DeleteMapTilesResponse(int totalTilesDeleted, int totalTiles) {
        this.totalTilesDeleted = totalTilesDeleted;
        totalTilesToDelete = totalTiles;
    }

    /**
     * The state is taken as given, so only this form can report Completed or Aborted.
     */
    public DeleteMapTilesResponse(State completed, long elapsedTime, int totalDeleted, int totalToDelete, long initialSize, long sizeAfterShrink) {
        state = completed;
        this.elapsedTime = elapsedTime;
        totalTilesDeleted = totalDeleted;
        totalTilesToDelete = totalToDelete;
        initialDbSize = initialSize;
        afterShrinkDbSize = sizeAfterShrink;
    }

    /**
     * Always reports Error, and both database sizes stay zero.
     */
    public  DeleteMapTilesResponse(Exception ex, long elapsedTime, int totalDeleted, int totalToDelete) {
        state = State.Error;
        exception = ex;
        this.elapsedTime = elapsedTime;
        totalTilesDeleted = totalDeleted;
        totalTilesToDelete = totalToDelete;
    }
}
