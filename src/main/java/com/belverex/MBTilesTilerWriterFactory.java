/*
 * Supplies tile writers that collect a downloaded tile's bytes in memory and then insert or update
 * that tile in an OsmTilesStorage. Each writer keeps its own tile, buffer and cached existence
 * result, so one writer serves one tile. write calls fill the buffer, and finalizeWrite hands it
 * to storage.
 */
package com.belverex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Tile writer factory backed by OsmTilesStorage. setStorage must be called before any writer
 * checks or stores a tile.
 */
public class MBTilesTilerWriterFactory implements MapTilesDownloader.ITileWriterFactory {
    OsmTilesStorage storage;

    public void setStorage(OsmTilesStorage storage) {
        this.storage = storage;
    }

    @Nullable
    @Override
    public MapTileDownloader.ITileWriter create() {
        return new MapTileDownloader.ITileWriter() {
            Tile tile;
            @Nullable ByteArrayOutputStream buffer = null;
            // tileExists asks storage once per writer and caches the answer, so the check in
            // finalizeWrite costs no second storage query.
            boolean tileExistenceChecked = false;
            boolean isTileExists = false;

            @Override
            public void setTile(Tile tile) {
                this.tile = tile;
            }

            @Override
            public boolean tileExists() {
                if (tileExistenceChecked) {
                    return isTileExists;
                }
                isTileExists = storage.tileExists(tile.x, tile.y, tile.zoom);
                tileExistenceChecked = true;
                return isTileExists;
            }

            @Override
            public void open() throws IOException {

            }

            @Override
            public void close() throws IOException {
                if (buffer != null) {
                    buffer = null;
                }
            }

            @Override
            public void write(byte[] bytes, int count) throws IOException {
                if (buffer == null) {
                    // The buffer is created lazily on the first write with a 64 KB starting
                    // capacity and grows as needed.
                    buffer = new ByteArrayOutputStream(64 * 1024);
                }
                buffer.write(bytes, 0, count);
            }

            @Override
            public void finalizeWrite() {
                // Chooses update or insert from the cached existence check, so a tile already
                // stored is replaced rather than added again.
                if (tileExists()) {
                    storage.updateTile(tile.x, tile.y, tile.zoom, buffer.toByteArray());
                } else {
                    storage.insertTile(tile.x, tile.y, tile.zoom, buffer.toByteArray());
                }
                // reset clears the contents but keeps the buffer allocated for further writes by
                // the same writer.
                buffer.reset();
            }
        };
    }
}
