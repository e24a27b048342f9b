/*
 * Runs offline-map work on background threads for one bound client: the incoming handler reads a
 * request code, starts a deletion thread or a download thread, and every progress or result
 * message goes back through sendToApp to whichever Messenger registered last. The download thread
 * runs up to four phases in order: first-time tile download, import of OSM search data into a new
 * database, tile verification, and forced download of changed tiles. It checks for interruption
 * between phases. Stop requests interrupt the stored thread reference, and a download stop also
 * stops the shared tile downloader. Both workers rely on the tiles storage that onCreate sets up.
 */
package com.belverex;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bound service that runs tile deletion and map downloads on worker threads and reports progress
 * to one client through Messengers. Requests use the MSG_ codes here, and replies use the codes
 * that OfflineMap declares.
 */
public class OfflineMapService extends Service {

    /**
     * Request codes are carried in Message.what and tested in one if/else chain in handleMessage,
     * so any other code is ignored without a reply.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_DELETE_TILES = 5;
    public static final int MSG_STOP_DELETE_TILES = 6;
    public static final int MSG_DOWNLOAD_MAP = 10;
    public static final int MSG_STOP_DOWNLOAD_MAP = 11;

    /**
     * Reply target taken from msg.replyTo on MSG_REGISTER_CLIENT. Only one client is held, so a
     * later registration replaces the earlier one, and while this is null sendToApp drops every
     * message.
     */
    @Nullable
    Messenger mClient = null;
    /**
     * Shared with the downloader below; it only receives the tiles storage in onCreate, so tile
     * downloads depend on onCreate having run.
     */
    @NotNull
    MBTilesTilerWriterFactory tileWriterFactory = new MBTilesTilerWriterFactory();
    /**
     * One downloader instance serves all three tile phases. Each phase therefore replaces its
     * progress listener and force flag before calling download, and MSG_STOP_DOWNLOAD_MAP calls
     * stop on this same instance.
     */
    @NotNull
    MapTilesDownloader mapTilesDownloader = new MapTilesDownloader(tileWriterFactory);
    /**
     * Filled in onCreate from OsmTilesStorage.getInstance and used by the delete worker without a
     * null check.
     */
    @Nullable
    OsmTilesStorage osmTilesStorage = null;

    @Nullable
    Thread convertingThread = null;
    /**
     * Each MSG_DOWNLOAD_MAP replaces this with its new worker, and MSG_STOP_DOWNLOAD_MAP
     * interrupts whatever this holds and then clears it to null.
     */
    @Nullable
    Thread downloadMapThread = null;
    /**
     * Replaced by each MSG_DELETE_TILES and cleared by MSG_STOP_DELETE_TILES after interrupting
     * it.
     */
    @Nullable
    Thread deleteTilesThread = null;

    /**
     * onBind hands out this Messenger's binder. The no-argument Handler binds to the looper of the
     * thread that builds the service, so requests are handled there and the long work is moved to
     * separate threads.
     */
    @NotNull
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Dispatches on msg.what. The delete and download branches cast msg.obj to
     * DeleteMapTilesRequest or DownloadMapRequest, so a sender must put the matching object there.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(@NotNull Message msg) {

            // Deletion branch: starts a worker that reports collection, per-bulk progress,
            // optional shrinking and a final result.
            if(msg.what == MSG_DELETE_TILES) {

                // Held in a final local so the worker's anonymous Runnable can read its bounds,
                // zoom and shrink flag.
                final DeleteMapTilesRequest request = (DeleteMapTilesRequest)msg.obj;

                deleteTilesThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Counters are one-element arrays because the anonymous listener must
                        // update them, and anonymous classes can only capture final locals.
                        final int[] totalTilesToDelete = new int[1];
                        final int[] deletedTiles = new int[1];
                        long sizeBeforeDelete = 0;
                        long sizeAfterDelete = 0;
                        // Start time used for the elapsed milliseconds in both the success and the
                        // error TILES_REMOVAL_FINISHED messages.
                        long start = System.currentTimeMillis();

                        try {
                            // The size is read from the file behind the writable database.
                            // File.length gives 0 when the file does not exist.
                            File f = new File(osmTilesStorage.getWritableDatabase().getPath());
                            // Both sizes start equal, and only the vacuum branch measures again,
                            // so without shrinkDatabase the reported after-size equals the
                            // before-size.
                            sizeBeforeDelete = sizeAfterDelete = f.length();
                            // The listener is set on the shared storage before deleteTiles so the
                            // callbacks below feed this request's counters. A later request
                            // replaces it.
                            osmTilesStorage.setOnDeleteTilesListener(new OsmTilesStorage.OnDeleteTilesListener() {
                                @Override
                                public void onCollectedTilesToDelete(int tilesToDelete) {
                                    // The total is kept so that each later bulk message can report
                                    // deleted against total.
                                    totalTilesToDelete[0] = tilesToDelete;
                                    // Delete progress goes to the app under
                                    // TILES_REMOVAL_PROGRESS_UPDATED. The final result is sent
                                    // under TILES_REMOVAL_FINISHED, on success and on failure.
                                    sendToApp(Message.obtain(null,
                                            OfflineMap.TILES_REMOVAL_PROGRESS_UPDATED,
                                            new DeleteMapTilesResponse(totalTilesToDelete[0])));
                                }

                                @Override
                                public void onDeletedBulk(int deleted) {
                                    // Bulk counts add up. With a total of 1000 and bulks of 500
                                    // then 300, the app receives 500/1000 and then 800/1000.
                                    deletedTiles[0] += deleted;

                                    sendToApp(Message.obtain(null,
                                            OfflineMap.TILES_REMOVAL_PROGRESS_UPDATED,
                                            new DeleteMapTilesResponse(deletedTiles[0], totalTilesToDelete[0])));
                                }
                            });

                            // COLLECTING_TILES is sent before deletion begins, and SHRINKING_DB
                            // before the vacuum.
                            sendToApp(Message.obtain(null,
                                        OfflineMap.TILES_REMOVAL_PROGRESS_UPDATED,
                                        new DeleteMapTilesResponse(DeleteMapTilesResponse.COLLECTING_TILES)));

                            // Blocks this worker until the storage finishes. This method itself
                            // reads the interrupt flag only when it builds the final message.
                            osmTilesStorage.deleteTiles(request.west,
                                                        request.north,
                                                        request.east,
                                                        request.south,
                                                        request.zoomLevel);
                            // Shrinking is optional because only the vacuum reduces the file size
                            // that the final message reports.
                            if(request.shrinkDatabase) {
                                sendToApp(Message.obtain(null,
                                        OfflineMap.TILES_REMOVAL_PROGRESS_UPDATED,
                                        new DeleteMapTilesResponse(DeleteMapTilesResponse.SHRINKING_DB)));

                                // After the vacuum the path is read again and the file
                                // re-measured, since the vacuum is what changes its length.
                                osmTilesStorage.vacuum();
                                f = new File(osmTilesStorage.getWritableDatabase().getPath());
                                sizeAfterDelete = f.length();
                            }
                            // Aborted or Completed depends only on the interrupt flag at this
                            // point. The counts are whatever the listener accumulated, so an
                            // aborted run reports partial numbers.
                            sendToApp(Message.obtain(null,
                                    OfflineMap.TILES_REMOVAL_FINISHED,
                                    new DeleteMapTilesResponse(
                                    Thread.currentThread().isInterrupted() ?
                                            AbstractProgressMessage.State.Aborted :
                                            AbstractProgressMessage.State.Completed,
                                    System.currentTimeMillis() - start,
                                    deletedTiles[0],
                                    totalTilesToDelete[0],
                                    sizeBeforeDelete,
                                    sizeAfterDelete
                            )));

                        } catch(Exception ex) {
                            // Any exception ends the worker with the error variant, carrying the
                            // elapsed time and the counts reached so far but no file sizes.
                            Log.e("OfflineMap", String.format("error during deleting tiles: %s", ex.getMessage()));
                            sendToApp(Message.obtain(null,
                                    OfflineMap.TILES_REMOVAL_FINISHED,
                                    new DeleteMapTilesResponse(ex,
                                            System.currentTimeMillis() - start,
                                            deletedTiles[0],
                                            totalTilesToDelete[0])));
                        }

                    }
                });

                // The handler returns at once. All further reporting for this request comes from
                // the worker.
                deleteTilesThread.start();

            } else if(msg.what == MSG_STOP_DELETE_TILES) {

                // A stop interrupts the current delete worker and drops the reference, so a second
                // stop does nothing. The worker sees the interrupt only where the storage or the
                // final state check reads it.
                if(deleteTilesThread != null) {
                    deleteTilesThread.interrupt();
                    deleteTilesThread = null;
                }

            } else if(msg.what == MSG_DOWNLOAD_MAP) {

                // Either sub-request may be null. Each phase tests its own request, so a download
                // can cover only tiles, only search data, or both.
                final DownloadMapRequest request = (DownloadMapRequest)msg.obj;
                final DownloadMapTilesRequest downloadTilesRequest = request.tilesRequest;
                final DownloadOsmDataRequest downloadOsmDataRequest = request.osmDataRequest;

                // An anonymous Thread subclass, so every isInterrupted call below reads this
                // worker's own interrupt flag.
                downloadMapThread = new Thread() {
                    public void run() {
                        try {
                            // Phase one runs only for a fresh download. With updateMap the same
                            // tiles request is used later by the verifying phase instead.
                            if(downloadTilesRequest != null && !request.updateMap) {
                                Log.d("OfflineMap", "Downloading map tiles");
                                // A zero-progress message typed DownloadingTiles tells the app
                                // that this phase has started before any tile arrives.
                                sendToApp(Message.obtain(null,
                                        OfflineMap.DOWNLOAD_MAP_TILES_PROGRESS_UPDATED,
                                        new DownloadMapTilesResponse(0, 0, 0, DownloadMapTilesResponse.Type.DownloadingTiles)));

                                // The listener is replaced in each phase so that progress and
                                // finished messages carry that phase's Type.
                                mapTilesDownloader.setProgressListener(new MapTilesDownloader.IMapDownloaderProgressListener() {
                                    @Override
                                    public void onProgress(int progress, int downloadedTiles, int totalTiles) {
                                        sendToApp(Message.obtain(null,
                                                OfflineMap.DOWNLOAD_MAP_TILES_PROGRESS_UPDATED,
                                                new DownloadMapTilesResponse(
                                                        progress, downloadedTiles, totalTiles,
                                                        DownloadMapTilesResponse.Type.DownloadingTiles)));
                                    }

                                    @Override
                                    public void onCompleted(int progress, int downloadedTiles, int totalTiles, long delta,
                                                            boolean completed, @Nullable Exception error) {
                                        sendToApp(Message.obtain(null,
                                                OfflineMap.MAP_TILES_DOWNLOAD_FINISHED,
                                                new DownloadMapTilesResponse(
                                                        progress, downloadedTiles, totalTiles, delta,
                                                        completed, error,
                                                        DownloadMapTilesResponse.Type.DownloadingTiles)));
                                    }
                                });

                                // The force flag comes from the request here. Because the
                                // downloader keeps its flag between calls, the later phases set it
                                // explicitly.
                                mapTilesDownloader.setForceDownload(downloadTilesRequest.forceDownload);
                                // Blocks until the downloader finishes or MSG_STOP_DOWNLOAD_MAP
                                // calls stop on it from the handler thread.
                                mapTilesDownloader.download(downloadTilesRequest.west,
                                            downloadTilesRequest.north,
                                            downloadTilesRequest.east,
                                            downloadTilesRequest.south,
                                            downloadTilesRequest.minZoom,
                                            downloadTilesRequest.maxZoom);
                            }
                            // Phases are separated by interrupt checks so a stop between phases
                            // skips every later phase. Returning still runs the outer finally,
                            // which sends the final MAP_DOWNLOAD_FINISHED.
                            if(isInterrupted()) {
                                return;
                            }
                            // Phase two streams OSM JSON from a URL into a new data storage, then
                            // builds its indexes.
                            if(downloadOsmDataRequest != null) {
                                Log.d("OfflineMap", "Downloading search data");

                                // These locals are declared outside the try so the finally block
                                // can close them, clean up files and report the outcome.
                                HttpURLConnection urlConnection = null;
                                BufferedInputStream bis = null;
                                // Stays false unless the index step finishes without interruption,
                                // so every early exit is reported as Error or Aborted.
                                boolean result = false;
                                OsmDataStorage newOsmDataStorage = null;
                                ProgressInputStreamWatcher newOsmDataStorageWatcher = null;
                                Exception error = null;
                                long t = System.currentTimeMillis();
                                // Any failure, IO or not, is caught here and reported as the error.
                                try {
                                    // The query string is used as the complete download URL.
                                    URL url = new URL(downloadOsmDataRequest.queryString);
                                    URLConnection connection = url.openConnection();
                                    // Only an HTTP connection is kept for the disconnect in
                                    // finally. Other connection types are read the same way but
                                    // never disconnected.
                                    if(connection instanceof HttpURLConnection) {
                                        urlConnection = (HttpURLConnection) connection;
                                    }

                                    // Sent with arg1 and arg2 both 0 before the stream opens.
                                    // Later messages use arg2 -1 for byte progress and arg2 -6 for
                                    // the index steps, so arg2 tells the stages apart.
                                    sendToApp(Message.obtain(null, OfflineMap.DOWNLOAD_OSM_DATA_PROGRESS_UPDATED, 0, 0));
                                    bis = new BufferedInputStream(connection.getInputStream());

                                    // Returning here still runs the finally block. With no storage
                                    // created yet, it deletes any temp file and reports Aborted.
                                    if(isInterrupted()) {
                                        return;
                                    }

                                    // With makeTemp the data goes to fileName plus ".tmp", so an
                                    // existing file under fileName stays untouched until the
                                    // rename after a successful import.
                                    newOsmDataStorage = new OsmDataStorage(getApplicationContext(),
                                            downloadOsmDataRequest.makeTemp ?
                                                    downloadOsmDataRequest.fileName + ".tmp" :
                                                    downloadOsmDataRequest.fileName);
                                    // A final copy lets the parser callbacks insert into the
                                    // storage.
                                    final OsmDataStorage newOsmDataStorageFinal = newOsmDataStorage;

                                    // The parser reads from the progress stream, and the watcher
                                    // is given that same stream, so bytes consumed by parsing
                                    // drive the progress messages.
                                    ProgressInputStream pis = new ProgressInputStream(bis);
                                    newOsmDataStorageWatcher = new ProgressInputStreamWatcher(pis);
                                    newOsmDataStorageWatcher.setListener(new ProgressInputStreamWatcher.IProgressListener() {
                                        @Override
                                        public void onProgress(int progress) {
                                            // notify app: bytes read so far
                                            sendToApp(Message.obtain(null, OfflineMap.DOWNLOAD_OSM_DATA_PROGRESS_UPDATED, progress, -1));
                                        }
                                    });

                                    // Opens the bulk insert that continueBulk extends and that
                                    // endBulk in finally closes on every path.
                                    newOsmDataStorage.beginBulk();

                                    // One counter is shared by all three callbacks, so nodes, ways
                                    // and relations count toward the same 20000 limit.
                                    final int[] count = new int[1];
                                    newOsmDataStorageWatcher.start();

                                    OsmJsonStreamParser parser = new OsmJsonStreamParser();
                                    parser.setHandler(new OsmJsonStreamParser.Handler() {
                                        @Override
                                        public boolean onNode(long id, double lat, double lon, Map<String, String> tags) {
                                            newOsmDataStorageFinal.insertNode(id, lat, lon, tags);
                                            // If the stream holds 15000 nodes and then 5000 ways,
                                            // the counter reaches 20000 on the 5000th way,
                                            // continueBulk runs, and counting restarts at 0.
                                            if(++count[0] == 20000) {
                                                count[0] = 0;
                                                newOsmDataStorageFinal.continueBulk();
                                            }
                                            // Once the worker is interrupted this returns false,
                                            // and that value goes back to the parser after every
                                            // object.
                                            return !isInterrupted();
                                        }

                                        @Override
                                        public boolean onWay(long id, List<Long> nodes, Map<String, String> tags) {
                                            newOsmDataStorageFinal.insertWay(id, nodes, tags);
                                            if(++count[0] == 20000) {
                                                count[0] = 0;
                                                newOsmDataStorageFinal.continueBulk();
                                            }
                                            return !isInterrupted();
                                        }

                                        @Override
                                        public boolean onRelation(long id, ArrayList<OsmJsonStreamParser.RelationMember> members, Map<String, String> tags) {
                                            newOsmDataStorageFinal.insertRelation(id, members, tags);
                                            if(++count[0] == 20000) {
                                                count[0] = 0;
                                                newOsmDataStorageFinal.continueBulk();
                                            }
                                            return !isInterrupted();
                                        }
                                    });
                                    // Blocks while the whole response is parsed and inserted
                                    // through the callbacks above.
                                    parser.parse(pis);
                                    // Stopped here on success and again in finally, which covers
                                    // the exception paths.
                                    newOsmDataStorageWatcher.stop();

                                    // The indexes are created after the bulk load, so the inserts
                                    // do not update them row by row. "if not exists" lets them run
                                    // against a database that already has them.
                                    String[] indexScript = new String[] {
                                            "CREATE INDEX if not exists \"ix_node_lat_lon\" ON \"Node\" (\"lat\" , \"lon\" );\n",
                                            "CREATE INDEX if not exists \"ix_waynodes_nodeid\" ON \"WayNodes\" (\"nodeId\" );\n",
                                            "CREATE INDEX if not exists \"ix_relationways_wayid\" ON \"RelationWays\" (\"wayId\" );\n",
                                            "CREATE INDEX if not exists \"ix_relationnodes_nodeid\" ON \"RelationNodes\" (\"nodeId\" );\n",
                                            "CREATE UNIQUE INDEX if not exists \"ux_object_id_type\" ON \"Object\" (\"id\" , \"type\" );\n",
                                            "CREATE UNIQUE INDEX if not exists \"ux_tagsofobject_objectid_objecttype_tagname\" ON \"TagsOfObject\" (\"objectId\" , \"objectType\" , \"tagName\" );\n" };
                                    // Each step's message is sent before its statement runs. The
                                    // third statement, with i equal to 2, is announced as arg1 -2
                                    // and arg2 -6.
                                    for(int i = 0; i< indexScript.length; i++) {
                                        sendToApp(Message.obtain(null, OfflineMap.DOWNLOAD_OSM_DATA_PROGRESS_UPDATED, -i, -indexScript.length));
                                        newOsmDataStorage.getWritableDatabase().execSQL(indexScript[i]);
                                    }
                                    // An interrupt that arrives while the indexes are built still
                                    // turns the result into a failure.
                                    result = !isInterrupted();

                                } catch (InterruptedIOException ex) {
                                    // Interrupted IO gets its own log message only. Both catch
                                    // blocks store the exception, and the interrupt flag, not the
                                    // exception type, decides whether the outcome is Aborted.
                                    error = ex;
                                    Log.e("OfflineMap", String.format("downloading osm data interrupted: %s", ex.getMessage()));

                                } catch (Exception ex) {
                                    error = ex;
                                    Log.e("OfflineMap", String.format("downloading osm data failed: %s", ex.getMessage()));

                                } finally {

                                    // The watcher is stopped on every path, including failures
                                    // before parsing started.
                                    if(newOsmDataStorageWatcher != null) {
                                        newOsmDataStorageWatcher.stop();
                                    }

                                    // endBulk runs even after a failure or abort, so rows inserted
                                    // before the failure are committed. An error here is only
                                    // logged and does not change result.
                                    if(newOsmDataStorage != null) {
                                        try {
                                            newOsmDataStorage.endBulk(); // to commit transaction
                                        } catch(Exception ex) {
                                            Log.e("OfflineMap", String.format("couldn't finish bulk insertion: %s", ex.getMessage()));
                                        }
                                    }

                                    // Closed after endBulk so the bulk work is finished before the
                                    // storage is released.
                                    if(newOsmDataStorage != null) {
                                        newOsmDataStorage.close();
                                    }

                                    // The interrupt flag chooses the outcome. Without an
                                    // interrupt, the temp file is swapped in or discarded and
                                    // Completed or Error is sent.
                                    if(!isInterrupted()) {
                                        if(downloadOsmDataRequest.makeTemp) {
                                            if (result) {
                                                File f = new File(downloadOsmDataRequest.fileName + ".tmp");
                                                File f_orig = new File(downloadOsmDataRequest.fileName);
                                                try {
                                                    // The original is deleted before the rename.
                                                    // renameTo reports failure by returning false, which
                                                    // becomes result and is reported as Error, with
                                                    // error left as it was.
                                                    if (f_orig.exists()) {
                                                        f_orig.delete();
                                                    }
                                                    result = f.renameTo(f_orig);
                                                } catch (Exception ex) {
                                                    result = false;
                                                    error = ex;
                                                    Log.e("OfflineMap", String.format("couldn't rename temporary map: %s", ex.getMessage()));
                                                }
                                            } else {
                                                try {
                                                    // A failed import with makeTemp removes only the
                                                    // temp file, so the earlier map under fileName
                                                    // survives.
                                                    new File(downloadOsmDataRequest.fileName + ".tmp").delete();
                                                } catch (Exception ex) {
                                                    Log.e("OfflineMap", String.format("couldn't delete aborted map: %s", ex.getMessage()));
                                                }
                                            }
                                        }

                                        // The elapsed time is measured from t, taken before the
                                        // connection was opened, so it includes the network time.
                                        sendToApp(Message.obtain(null,
                                                OfflineMap.OSM_DATA_DOWNLOAD_FINISHED,
                                                new DownloadOsmDataResponse(
                                                        result ?
                                                                AbstractProgressMessage.State.Completed :
                                                                AbstractProgressMessage.State.Error,
                                                        System.currentTimeMillis() - t,
                                                        downloadOsmDataRequest.fileName,
                                                        error)));

                                    } else {
                                        // On interrupt only the temp file is removed. Without
                                        // makeTemp the partly written file under fileName is left
                                        // in place.
                                        try {
                                            if (downloadOsmDataRequest.makeTemp) {
                                                new File(downloadOsmDataRequest.fileName + ".tmp").delete();
                                            }
                                        } catch (Exception ex) {
                                            Log.e("OfflineMap", String.format("couldn't delete aborted map: %s", ex.getMessage()));
                                        }

                                        sendToApp(Message.obtain(null,
                                                OfflineMap.OSM_DATA_DOWNLOAD_FINISHED,
                                                new DownloadOsmDataResponse(
                                                        AbstractProgressMessage.State.Aborted,
                                                        System.currentTimeMillis() - t,
                                                        downloadOsmDataRequest.fileName,
                                                        error)));
                                    }

                                    // The stream and the HTTP connection are released after the
                                    // finished message has been sent, on every path through this
                                    // block.
                                    if (bis != null) {
                                        try {
                                            bis.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (urlConnection != null) {
                                        urlConnection.disconnect();
                                    }
                                }
                            }
                            // Checked again so that a stop during the search-data phase skips both
                            // tile phases that follow.
                            if(isInterrupted()) {
                                return;
                            }
                            // Phase three re-runs the original tiles request as a verification
                            // pass, but only for map updates.
                            if(downloadTilesRequest != null && request.updateMap) {
                                Log.d("OfflineMap", "Verifying map tiles");
                                sendToApp(Message.obtain(null,
                                        OfflineMap.DOWNLOAD_MAP_TILES_PROGRESS_UPDATED,
                                        new DownloadMapTilesResponse(0, 0, 0, DownloadMapTilesResponse.Type.VerifyingTiles)));

                                mapTilesDownloader.setProgressListener(new MapTilesDownloader.IMapDownloaderProgressListener() {
                                    @Override
                                    public void onProgress(int progress, int downloadedTiles, int totalTiles) {
                                        sendToApp(Message.obtain(null,
                                                OfflineMap.DOWNLOAD_MAP_TILES_PROGRESS_UPDATED,
                                                new DownloadMapTilesResponse(
                                                        progress, downloadedTiles, totalTiles,
                                                        DownloadMapTilesResponse.Type.VerifyingTiles)));
                                    }

                                    @Override
                                    public void onCompleted(int progress, int downloadedTiles, int totalTiles, long delta,
                                                            boolean completed, @Nullable Exception error) {
                                        sendToApp(Message.obtain(null,
                                                OfflineMap.MAP_TILES_DOWNLOAD_FINISHED,
                                                new DownloadMapTilesResponse(
                                                        progress, downloadedTiles, totalTiles, delta,
                                                        completed, error,
                                                        DownloadMapTilesResponse.Type.VerifyingTiles)));
                                    }
                                });

                                // Unlike the first phase, this phase always uses false, whatever
                                // the request's forceDownload value.
                                mapTilesDownloader.setForceDownload(false);
                                mapTilesDownloader.download(downloadTilesRequest.west,
                                        downloadTilesRequest.north,
                                        downloadTilesRequest.east,
                                        downloadTilesRequest.south,
                                        downloadTilesRequest.minZoom,
                                        downloadTilesRequest.maxZoom);
                            }
                            if(isInterrupted()) {
                                return;
                            }
                            // Phase four needs updateMap and a non-empty tilesToUpdate. A null or
                            // empty list skips it.
                            if(request.updateMap && request.tilesToUpdate != null && request.tilesToUpdate.size() != 0) {
                                Log.d("OfflineMap", "Downloading changed tiles");
                                sendToApp(Message.obtain(null,
                                        OfflineMap.DOWNLOAD_MAP_TILES_PROGRESS_UPDATED,
                                        new DownloadMapTilesResponse(0, 0, 0, DownloadMapTilesResponse.Type.DownloadingUpdatedTiles)));

                                mapTilesDownloader.setProgressListener(new MapTilesDownloader.IMapDownloaderProgressListener() {
                                    @Override
                                    public void onProgress(int progress, int downloadedTiles, int totalTiles) {
                                        sendToApp(Message.obtain(null,
                                                OfflineMap.DOWNLOAD_MAP_TILES_PROGRESS_UPDATED,
                                                new DownloadMapTilesResponse(
                                                        progress, downloadedTiles, totalTiles,
                                                        DownloadMapTilesResponse.Type.DownloadingUpdatedTiles)));
                                    }

                                    @Override
                                    public void onCompleted(int progress, int downloadedTiles, int totalTiles, long delta,
                                                            boolean completed, @Nullable Exception error) {
                                        sendToApp(Message.obtain(null,
                                                OfflineMap.MAP_TILES_DOWNLOAD_FINISHED,
                                                new DownloadMapTilesResponse(
                                                        progress, downloadedTiles, totalTiles, delta,
                                                        completed, error,
                                                        DownloadMapTilesResponse.Type.DownloadingUpdatedTiles)));
                                    }
                                });

                                mapTilesDownloader.setForceDownload(true);
                                // This overload takes the explicit tile list instead of bounds and
                                // zoom range, and forcing is on so those tiles are fetched again.
                                mapTilesDownloader.download(request.tilesToUpdate);
                            }
                        } finally {
                            // always tell the app the worker has finished, with the map file unless interrupted
                            Log.i("OfflineMapService", "Worker done");
                            // The finally block runs after an early return or an uncaught
                            // exception too. A null payload signals an interrupted run, otherwise
                            // the app receives request.mapFileName.
                            sendToApp(Message.obtain(null,
                                    OfflineMap.MAP_DOWNLOAD_FINISHED,
                                    !isInterrupted() ? request.mapFileName : null));
                        }
                    }
                };
                downloadMapThread.start();

            }else if(msg.what == MSG_STOP_DOWNLOAD_MAP) {
                // The interrupt reaches the phase checks and the parser callbacks. stop is also
                // called on the shared downloader for the tile phases.
                if(downloadMapThread != null) {
                    Log.i("OfflineMapService", "Interrupting Worker.. ");
                    downloadMapThread.interrupt();
                    Log.i("OfflineMapService", "Interrupting Worker..  done");

                    Log.i("OfflineMapService", "Stopping map downloader.. ");
                    mapTilesDownloader.stop();
                    Log.i("OfflineMapService", "Stopping map downloader.. done");
                    // Cleared so a repeated stop request does nothing.
                    downloadMapThread = null;
                }

            } else if(msg.what == MSG_REGISTER_CLIENT) {
                // The sender's replyTo becomes the only destination for every later reply.
                mClient = msg.replyTo;

            } else if (msg.what == MSG_UNREGISTER_CLIENT) {
                // Clears the client no matter which sender asked. Later progress from running
                // workers is then dropped.
                mClient = null;
            }
        }
    }

    /**
     * A bound service is created before onBind, so the storage and the factory are ready before
     * any request reaches the handler.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        osmTilesStorage = OsmTilesStorage.getInstance(this);
        tileWriterFactory.setStorage(osmTilesStorage);
    }

    @Override
    public void onDestroy() {
        // Closes the shared tiles storage. A failure while closing is logged and does not
        // propagate.
        super.onDestroy();
        try {
            if(osmTilesStorage != null) {
                osmTilesStorage.close();
            }
        }catch(Exception ex) {
            Log.e("OfflineMap", String.format("couldn't close osmTilesStorage: %s", ex.getMessage()));
        }
    }

    /**
     * Returns true when the message was sent and also when no client is registered. It returns
     * false only when the remote send throws, after printing the stack trace.
     */
    boolean sendToApp(Message msg) {
        try {
            if(mClient != null) {
                mClient.send(msg);
            }
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client receives the binder of the same Messenger, so all of them feed the
        // same handler.
        return mMessenger.getBinder();
    }
}
