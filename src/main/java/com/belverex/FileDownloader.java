/*
 * Streams a URL's body into a pluggable writer in 4096-byte chunks, reporting progress and
 * completion to an optional listener. downloadUrl opens the connection and then the writer, copies
 * bytes until end of stream, and calls finalizeWrite on success. A stop call from another thread,
 * or thread interruption, ends the copy early without finalizing. The finally block always
 * notifies any listener, closes the stream, disconnects HTTP connections and closes the writer.
 */
package com.belverex;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileDownloader {
    /**
     * Writer backed by a FileOutputStream; setFileName must be called before open.
     */
    public static class FileWriter implements IFileWriter {
        @Nullable
        FileOutputStream fout = null;
        @Nullable private String fileName = null;

        @Override
        public void open() throws FileNotFoundException {
            fout = new FileOutputStream(getFileName());
        }
        @Override
        public void close() throws IOException {
            // Allows close without a successful open, which the downloader's finally block can
            // cause.
            if(fout != null)
                fout.close();
        }
        @Override
        public void write(byte[] bytes, int count) throws IOException {
            fout.write(bytes, 0, count);
        }

        /**
         * Writes go straight to the stream, so there is nothing extra to flush before close.
         */
        @Override
        public void finalizeWrite() {
        }

        @Nullable
        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }
    public interface IFileDownloaderListener {
        void onProgress(int written, int total);
        void onCompleted(boolean bSuccess);
    }

    @NotNull
    public static String getElapsedTime(@NotNull Date created) {
        final Date now = new Date();
        final long elapsedTime = now.getTime() - created.getTime();

        return elapsedTime + " ms";
    }

    /**
     * Volatile so that a stop call from another thread is seen by the copy loop.
     */
    volatile boolean stopped = false;

    public void downloadUrl(String urlString, @NotNull IFileWriter fileWriter) throws MalformedURLException, IOException {
        // Reset on each call, so a stop issued before this call has no effect.
        stopped = false;

        BufferedInputStream in = null;
        int size = -1; // total size is not known in advance
        int written = 0;
        boolean bCompleted = false;
        HttpURLConnection httpUrlConnection = null;
        try {
            Date start = new Date();
            URL url = new URL(urlString);

            URLConnection conn = url.openConnection();
            // Asks the server not to encode the body, so the bytes written are the raw body.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();
            // Used only in the timing line, while progress still reports size -1.
            int length = conn.getContentLength();
            if (conn instanceof HttpURLConnection)
                httpUrlConnection = (HttpURLConnection) conn;
            in = new BufferedInputStream(conn.getInputStream());
            fileWriter.open();
            byte[] data = new byte[4096];
            int count;
            while ((count = in.read(data, 0, data.length)) != -1) {
                // Checked after each read, so an interrupt or stop takes effect within one chunk;
                // the early return skips finalizeWrite and the listener receives false.
                if (Thread.currentThread().isInterrupted()) {
                    Log.d("OfflineMap", String.format("downloading tile '%s' interrupted\n", urlString));
                    return;
                }
                if(stopped) {
                    return;
                }
                fileWriter.write(data, count);
                written += count;
                // publishing the progress....
                if(listener != null)
                    listener.onProgress(written, size);
            }
            fileWriter.finalizeWrite();
            // Reached only after end of stream, so onCompleted(true) means every byte was written
            // and finalized.
            bCompleted = true;
            System.out.printf("%s took %s, size = %d\n", urlString, getElapsedTime(start), length);
        } finally {
            // Runs on success, early return and exception alike.
            if(listener != null)
                listener.onCompleted(bCompleted);
            if (in != null)
                in.close();
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            // Called even if open never ran or threw.
            fileWriter.close();
        }
    }

    public void stop() {
        stopped = true;
    }

    private IFileDownloaderListener listener;

    public IFileDownloaderListener getListener() {
        return listener;
    }

    public void setListener(IFileDownloaderListener listener) {
        this.listener = listener;
    }

    public interface IFileWriter {
        void open() throws IOException;

        void write(byte[] bytes, int count) throws IOException;

        void finalizeWrite();

        void close() throws IOException;
    }
}
