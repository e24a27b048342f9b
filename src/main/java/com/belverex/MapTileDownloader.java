/*
 * Downloads one map tile as a Callable. call builds the tile's URL, hands the tile to an
 * ITileWriter, and fetches through FileDownloader unless the writer reports the tile already
 * present, retrying on IOException. The listener hears the outcome, except when the sleep between
 * attempts is interrupted: that ends call with an InterruptedException before any notification.
 * FileCacheTileWriter is a file-based writer that stores tiles in a zoom/x/y directory tree.
 */
package com.belverex;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MapTileDownloader implements Callable {

    public interface ITileDownloaderListener{
        void tileDownloadCompleted(Tile tile, boolean success);
    }

    public interface ITileWriter extends FileDownloader.IFileWriter {
        void setTile(Tile tile);
        boolean tileExists();
    }

    public static class FileCacheTileWriter extends FileDownloader.FileWriter implements ITileWriter {
        String downloadPath;

        public FileCacheTileWriter(String path)
        {
            this.downloadPath = path;
            // Normalizes the base path to end in a slash so the zoom directory is appended as a
            // child; a null path is left as is.
            if ((downloadPath != null) && !downloadPath.endsWith("/")) {
                downloadPath = downloadPath + "/";
            }
        }

        @Override
        public void setTile(@NotNull Tile tile) {
            // Creates each directory level with mkdir one step at a time, e.g. base/12, then
            // base/12/2150, ending at the file base/12/2150/1400.png.tile.
            String path = downloadPath;
            if (!new File(path).exists()) {
                new File(path).mkdir();
            }
            path += tile.zoom;
            if (!new File(path).exists()) {
                new File(path).mkdir();
            }
            path += "/" + tile.x;
            if (!new File(path).exists()) {
                new File(path).mkdir();
            }
            path += "/" + tile.y + ".png.tile";
            setFileName(path);
        }

        @Override
        public boolean tileExists() {
            File file = new File(getFileName());
            // A zero-length file counts as absent, so it gets downloaded again.
            return file.exists() && (file.length() != 0);
        }
    }

    final private Tile tile;
    ITileDownloaderListener listener;
    ITileWriter tileWriter;
    boolean forceDownload = false;

    MapTileDownloader(Tile tile, ITileWriter tileWriter, ITileDownloaderListener listener) {
        this.tile = tile;
        this.listener = listener;
        this.tileWriter = tileWriter;
    }

    public void setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
    }

    @Nullable
    public Object call() throws Exception {
        final String urlString = MapUtils.getTileUrl(tile.x, tile.y, tile.zoom);
        // up to three attempts, pausing after each failed one
        int countDown = 3;
        int interval = 200;
        boolean completed = false;
        while (countDown-- > 0) {
            // An interrupt ends the attempts with completed still false, so the listener is told
            // the tile failed.
            if (Thread.currentThread().isInterrupted()) {
                Log.d("OfflineMap", String.format("downloading tile '%s' interrupted\n", urlString));
                break;
            }
            try {
                tileWriter.setTile(tile);
                // forceDownload bypasses the existence check and refetches even a tile the writer
                // already has.
                if (forceDownload) {
                    new FileDownloader().downloadUrl(urlString, tileWriter);
                }
                else if (!tileWriter.tileExists()) {
                    new FileDownloader().downloadUrl(urlString, tileWriter);
                }
                completed = true;
                break;
            } catch(java.io.IOException e) {
                e.printStackTrace();
            }
            Thread.sleep(interval);
        }
        if (listener != null) {
            listener.tileDownloadCompleted(tile, completed);
        }
        return null;
    }
}
