/*
 * Downloads many map tiles in parallel and reports progress. download builds one MapTileDownloader
 * per tile, each with its own writer from the factory, and registers itself as their listener.
 * startDownloadTasks then runs them all on a 10-thread pool and blocks until every task finishes.
 * Tasks report back through tileDownloadCompleted, which updates counters under this object's
 * lock. A timer reads those counters every second for onProgress, and onCompleted is sent once at
 * the end. Because startDownloadTasks blocks its caller, stop acts during a run only when called
 * from another thread or from the interrupt path.
 */
package com.belverex;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MapTilesDownloader implements MapTileDownloader.ITileDownloaderListener {
    static final String tag = "MapTilesDownloader";
    /**
     * Both counters are incremented by worker threads and read by the timer and the final report
     * under the lock on this object.
     */
    private int processedCounter = 0;
    private int downloadedCounter = 0;
    private int totalTiles = 0;
    private IMapDownloaderProgressListener progressListener;
    @Nullable Timer statusTimer = null;
    /**
     * Applies only to bounding-box downloads; the tile-set download always forces.
     */
    boolean forceDownload = false;
    @Nullable ExecutorService exec = null;
    ITileWriterFactory tileWriterFactory;

    public interface ITileWriterFactory {
        MapTileDownloader.ITileWriter create();
    }

    public interface IMapDownloaderProgressListener {
        void onProgress(int processed, int downloaded, int totalTiles);

        void onCompleted(int processed, int downloaded, int totalTiles, long timeMillis, boolean completed, Exception exception);
    }

    public MapTilesDownloader(ITileWriterFactory tileWriterFactory) {
        this.tileWriterFactory = tileWriterFactory;
    }

    public void setForceDownload(boolean force) {
        forceDownload = force;
    }

    /**
     * Asks the pool to finish and waits up to 5 seconds. If threads remain, it cancels the
     * progress timer and interrupts them with shutdownNow. An interrupt during the wait is also
     * treated as not stopped.
     */
    public void stop() {
        if (exec != null) {
            Log.d(tag, "Stopping map downloading");
            exec.shutdown();
            boolean shutdowned = false;
            try {
                shutdowned = exec.awaitTermination(5, TimeUnit.SECONDS);
                Log.d(tag, shutdowned ? "Threads were stopped successfully" : "Threads were not stopped, try to force threads stop");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!shutdowned) {
                if (statusTimer != null) {
                    statusTimer.cancel();
                    statusTimer = null;
                }
                Log.d(tag, "Shutdown executor service");
                exec.shutdownNow();
            }
        }
    }

    public void download(@NotNull HashSet<Tile> tiles) {
        List<Callable<MapTileDownloader>> tasks = new ArrayList<>();
        for (Tile tile : tiles) {
            // Each task gets its own writer because writers hold per-tile state, such as the
            // storage writer's buffer and cached existence flag.
            MapTileDownloader t = new MapTileDownloader(tile, tileWriterFactory.create(), this);
            // An explicit set of tiles is always refetched, ignoring the forceDownload field.
            t.setForceDownload(true);
            tasks.add(t);
        }
        startDownloadTasks(tasks);
    }

    public void download(double west, double north, double east, double south, int minZoom, int maxZoom) {
        List<Callable<MapTileDownloader>> tasks = new ArrayList<>();
        // The zoom range is inclusive at both ends. If minZoom is greater than maxZoom, no tasks
        // are made and onCompleted follows at once with a total of zero.
        for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
            List<Tile> tiles = MapUtils.tilesForBoundingBox(west, north, east, south, zoom);
            for (Tile tile : tiles) {
                MapTileDownloader t = new MapTileDownloader(tile, tileWriterFactory.create(), this);
                t.setForceDownload(forceDownload);
                tasks.add(t);
            }
        }

        startDownloadTasks(tasks);
    }

    private void startDownloadTasks(@NotNull List<Callable<MapTileDownloader>> tasks) {
        long timeStart = System.currentTimeMillis();
        Exception exception = null;
        boolean completed = false;

        // Counters restart at zero for each run, and a fresh pool replaces any earlier one; stop
        // then acts on the new pool.
        processedCounter = 0;
        downloadedCounter = 0;
        exec = Executors.newFixedThreadPool(10);

        setTotalTiles(tasks.size());
        // The size estimate assumes 3 to 40 KB per tile, so 100 tiles prints 300 - 4000 kilobytes.
        System.out.printf("downloading %d tiles, %d - %d kilobytes", tasks.size(), tasks.size() * 3, tasks.size() * 40);

        statusTimer = new Timer();
        // First report after one second, then every second. "failed" is processed minus
        // downloaded, e.g. 50 processed and 47 downloaded prints failed 3.
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                int processed;
                int downloaded;
                synchronized (MapTilesDownloader.this) {
                    processed = processedCounter;
                    downloaded = downloadedCounter;
                }
                System.out.printf("processed %d of %d, failed %d\n", processed, getTotalTiles(), processed - downloaded);
                if (progressListener != null) {
                    progressListener.onProgress(processed, downloaded, getTotalTiles());
                }
            }
        }, 1000, 1000);

        try {
            // invokeAll blocks until every task has finished or been cancelled. Exceptions inside
            // tasks do not surface here, since the returned futures are not read.
            exec.invokeAll(tasks);
            completed = true;
        } catch (RejectedExecutionException e) {
            exception = e;
        } catch (InterruptedException e) {
            // On interruption the pool is stopped through stop, and the thread's interrupt flag is
            // restored for the caller.
            exception = e;
            stop();
            Thread.currentThread().interrupt();
        } finally {
            Log.d(tag, "Map downloading stopped");
            if (statusTimer != null) {
                statusTimer.cancel();
            }
            // Lets the pool's threads end once their tasks are done.
            exec.shutdown();
            int processed;
            int downloaded;
            // Final counters are read under the same lock the workers used to update them.
            synchronized (MapTilesDownloader.this) {
                processed = processedCounter;
                downloaded = downloadedCounter;
            }
            if (progressListener != null) {
                progressListener.onCompleted(processed, downloaded, getTotalTiles(), System.currentTimeMillis() - timeStart, completed, exception);
            }
        }
    }

    @Override
    public void tileDownloadCompleted(Tile tile, boolean success) {
        synchronized (this) {
            // Every finished task counts as processed; only successes also count as downloaded.
            processedCounter++;
            if (success) {
                downloadedCounter++;
            }
        }
    }

    public int getTotalTiles() {
        return totalTiles;
    }

    public void setTotalTiles(int totalTiles) {
        this.totalTiles = totalTiles;
    }

    public IMapDownloaderProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(IMapDownloaderProgressListener listener) {

        progressListener = listener;
    }
}
