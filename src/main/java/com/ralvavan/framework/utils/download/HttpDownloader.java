package com.ralvavan.framework.utils.download;

import com.ralvavan.framework.utils.download.http.HttpStatusException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads a URL into a file, telling its listeners the start, the progress and the end. A cancel
 * stops the transfer at the next block and leaves the file unsaved.
 */
public class HttpDownloader {

    /**
     * Every callback runs on the thread that called download.
     */
    public interface DownloadListener {

        /**
         * @param totalLength the length announced by the server, -1 when unknown
         */
        void onStart(long totalLength);

        void onProgress(int downloadedLength, int totalLength, float progressBarPercent);

        /**
         * @param saved false when the download was cancelled before its end
         */
        void onFinish(int statusCode, int finalLength, boolean saved);
    }

    /**
     * The server announced more bytes than the destination can hold.
     */
    public static class InsufficientSpaceException extends Exception {

        public InsufficientSpaceException(long needed, long available) {
            super(needed + " bytes needed, " + available + " available");
        }
    }

    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Copy-on-write, so listeners may be added from another thread while a download is walking the
     * list.
     */
    private final List<DownloadListener> _listeners = new CopyOnWriteArrayList<DownloadListener>();
    /**
     * Volatile because cancel is called from a thread other than the one looping in download.
     */
    private volatile boolean _cancelled;

    public void addListener(DownloadListener listener) {
        _listeners.add(listener);
    }

    public boolean isCancelled() {
        return _cancelled;
    }

    public void cancel() {
        _cancelled = true;
    }

    /**
     * Downloads url into directory/fileName, creating the directory.
     *
     * @throws HttpStatusException         when the server does not answer 200
     * @throws InsufficientSpaceException  when the announced length does not fit in the directory
     */
    public void download(String url, String directory, String fileName) throws IOException, HttpStatusException, InsufficientSpaceException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(statusCode);
            }

            // -1 when the server sends no usable Content-Length; the space check and the
            // percentage are then skipped.
            int totalLength = connection.getContentLength();
            File dir = new File(directory);
            dir.mkdirs();
            // Checked before onStart, so a refused download tells its listeners nothing.
            if (totalLength > 0 && dir.getUsableSpace() < totalLength) {
                throw new InsufficientSpaceException(totalLength, dir.getUsableSpace());
            }
            for (DownloadListener listener : _listeners) {
                listener.onStart(totalLength);
            }

            int downloadedLength = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(new File(dir, fileName));
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                // The flag is checked before each read, so at most one more block of 16 KB lands
                // in the file after cancel.
                while (!_cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloadedLength += read;
                    // 4096 of 16384 bytes gives 25; with an unknown length it stays 0.
                    float percent = totalLength > 0 ? downloadedLength * 100f / totalLength : 0f;
                    for (DownloadListener listener : _listeners) {
                        listener.onProgress(downloadedLength, totalLength, percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Reached only when the transfer ends without an exception; statusCode is then always
            // 200.
            for (DownloadListener listener : _listeners) {
                listener.onFinish(statusCode, downloadedLength, !_cancelled);
            }
        } finally {
            // Runs on every path, including the status and space exceptions.
            connection.disconnect();
        }
    }
}
