/*
 * Downloads OSM map data for a bounding box into the file downloadPath/fileName. startDownload
 * builds an OsmQuery from the box and the current format and meta settings, then hands its URL and
 * the FileWriter to the FileDownloader. The downloader's progress callback only stores byte counts
 * in atomic counters. A Timer relays those counts to the outer listener once a second until the
 * completion callback cancels the Timer and forwards the result. The listener and file name need
 * to be set before startDownload.
 */
package com.belverex;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OsmDataDownloader {
    FileDownloader.IFileDownloaderListener listener;
    @NotNull
    FileDownloader.FileWriter fileWriter;
    @NotNull
    FileDownloader fileDownloader;
    private String fileName;
    private String downloadPath;
    private String formatType = "xml";
    boolean downloadMeta = true;
    /**
     * Atomic because the downloader's callback writes these counters and the Timer's own
     * background thread reads them.
     */
    @NotNull
    AtomicInteger bytesDownloaded = new AtomicInteger();
    @NotNull
    AtomicInteger totalBytes = new AtomicInteger();

    public OsmDataDownloader(String downloadPath) {


        fileWriter = new FileDownloader.FileWriter();
        fileDownloader = new FileDownloader();
        setDownloadPath(downloadPath);
        fileDownloader.setListener(new FileDownloader.IFileDownloaderListener() {
            @Override
            public void onProgress(int bytesDownloaded, int totalBytes) {
                OsmDataDownloader.this.bytesDownloaded.set(bytesDownloaded);
                OsmDataDownloader.this.totalBytes.set(totalBytes);
            }

            @Override
            public void onCompleted(boolean ok) {
                // Cancelling stops further progress reports; the outer listener then receives the
                // same ok flag.
                statusWatcher.cancel();

                if (listener != null) {
                    listener.onCompleted(ok);
                }
            }
        });
    }


    @Nullable
    Timer statusWatcher = null;

    public void startDownload(double left, double top, double right, double bottom) {
        // Reset so that counts from an earlier download are not reported for this one.
        bytesDownloaded.set(0);
        totalBytes.set(0);

        OsmQuery query = new OsmQuery(left, top, right, bottom);
        // Format and meta flag are read only here, so changing them through their setters affects
        // later downloads, not the running one.
        query.setOutputFormat(formatType);
        query.setMeta(downloadMeta);

        // report progress to the listener once a second while downloading
        statusWatcher = new Timer();
        // The first report comes after one second and then every second after that, on the Timer's
        // thread rather than the UI thread.
        statusWatcher.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(bytesDownloaded.get(), totalBytes.get());
                }
            }
        }, 1000, 1000);


        try {
            // Same path as getFilePath, e.g. "/sdcard/maps" and "area.osm" give
            // "/sdcard/maps/area.osm"; if no file name was set, string concatenation makes the
            // path end in "/null".
            fileWriter.setFileName(getDownloadPath() + "/" + getFileName());
            fileDownloader.downloadUrl(query.toString(), fileWriter);
        } catch (Exception exc) {
            Log.e("OfflineMap", String.format("Error during downloading osm info from url %s: %s", query, exc.getMessage()));
            exc.printStackTrace();
        }
    }


    public void stop() {
        fileDownloader.stop();
    }


    public FileDownloader.IFileDownloaderListener getFileDownloaderListener() {
        return listener;
    }

    public void setFileDownloaderListener(FileDownloader.IFileDownloaderListener fileDownloaderListener) {
        this.listener = fileDownloaderListener;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
    @NotNull
    public String getFilePath(){
        return getDownloadPath() + "/" + getFileName();
    }
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    public void setDownloadMeta(boolean downloadMeta) {
        this.downloadMeta = downloadMeta;
    }
}
