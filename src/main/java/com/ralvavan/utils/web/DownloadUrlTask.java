/*
 * Downloads one URL to a file path as a background Task and publishes localized progress. It
 * refuses to start unless a network of an allowed type is up. The constructor registers an
 * HttpDownloader listener that turns start, progress and finish events into SimpleProgress
 * updates. process checks connectivity, runs the download and maps downloader failures to the
 * library's exceptions, and cancel stops both the task and the downloader.
 */
package com.ralvavan.utils.web;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.ralvavan.exceptions.InsufficientStorageException;
import com.ralvavan.exceptions.NoMatchingNetworkException;
import com.ralvavan.exceptions.NoNetworkException;
import com.ralvavan.framework.utils.io.IoUtils;
import com.ralvavan.framework.utils.download.HttpDownloader;
import com.ralvavan.framework.utils.download.http.HttpStatusException;
import com.ralvavan.tasks.Debug;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.R;
import com.ralvavan.utils.net.ConnectionType;
import com.ralvavan.utils.net.NetworkUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.EnumSet;

public class DownloadUrlTask extends Task<String, SimpleProgress, String[]> {

    protected HttpDownloader _httpDownloadUtils;
    protected String _url;
    protected String _destPath;
    protected Context _context;
    protected EnumSet<ConnectionType> _type;

    public DownloadUrlTask(final Context context, final String url, final String destPath) throws MalformedURLException {

        // By default any of the four connection types is allowed; the four-argument constructor
        // replaces this set after this constructor has run.
        _type = EnumSet.of(ConnectionType.WIFI, ConnectionType.MOBILE, ConnectionType.ETHERNET, ConnectionType.WIMAX);

        _url = url;
        _destPath = destPath;
        _context = context.getApplicationContext();
        _httpDownloadUtils = new HttpDownloader();
        _httpDownloadUtils.addListener(new HttpDownloader.DownloadListener() {

            @Override
            public void onStart(long totalLength) {

                // A total length of -1 means the size is unknown, so progress is shown as
                // indeterminate until onFinish or process clears the flag.
                _isIndeterminateProgress = totalLength == -1 ? true : false;
                publishProgress(new SimpleProgress(_context.getString(R.string.download_task_label_downloading), "", 0));
            }

            @Override
            public void onProgress(int downloadedLength, int totalLength, float progressBarPercent) {

                // The percent is truncated to an int, so 42.7 shows as 42.
                publishProgress(new SimpleProgress(_context.getString(R.string.download_task_label_downloading), IoUtils.formatSize(downloadedLength) + " / " + IoUtils.formatSize(totalLength), (int) (progressBarPercent)));
            }

            @Override
            public void onFinish(int statusCode, int finalLength, boolean saved) {

                _isIndeterminateProgress = false;
                // The 100% update is skipped when either the downloader or this task was
                // cancelled, so a cancelled download does not report completion.
                if (!_httpDownloadUtils.isCancelled() && !DownloadUrlTask.this.isCancelled()) {
                    publishProgress(new SimpleProgress(_context.getString(R.string.download_task_label_download_finished), "", 100));
                }
            }
        });
    }

    public DownloadUrlTask(final Context context, final String url, final String destPath, EnumSet<ConnectionType> type) throws MalformedURLException {

        this(context, url, destPath);
        _type = type;
    }

    @Override
    protected String[] process(String src) throws Exception {

        long startDate = SystemClock.uptimeMillis();

        //Check if it's possible to download
        EnumSet<ConnectionType> availableConnectionEnumSet = NetworkUtils.getAvailableConnection(_context);
        // retainAll narrows the available set to the allowed types. For example, available {WIFI}
        // with allowed {MOBILE} leaves the set empty and throws NoMatchingNetworkException, which
        // is distinct from having no network at all.
        if (availableConnectionEnumSet.size() == 0) {
            throw new NoNetworkException(_context);
        } else {
            availableConnectionEnumSet.retainAll(_type);

            if (availableConnectionEnumSet.size() == 0) {
                throw new NoMatchingNetworkException(_context);
            }
        }

        String result = null;
        try {
            File destFile = new File(_destPath);

            // The destination path is split for the downloader: "/sdcard/a/b.zip" becomes folder
            // "/sdcard/a" and name "b.zip".
            _httpDownloadUtils.download(_url, destFile.getParent(), destFile.getName());

            result = _destPath;
        } catch (HttpDownloader.InsufficientSpaceException isse) {
            throw new InsufficientStorageException(_context);
        } catch (HttpStatusException hse) {
            String messageError = _context.getString(R.string.download_error);

            int statusCode = hse.getStatusCode();
            // Only codes from 300 to 600 are appended; for example, 404 gives the download_error
            // text plus "\nHTTP Response Error : 404".
            if (statusCode >= 300 && statusCode <= 600) {
                messageError += "\nHTTP Response Error : " + statusCode;
            }

            throw new Exception(messageError);
        } finally {

            // This runs on success and on failure; after a cancel, the partial file is deleted.
            if (isCancelled()) {
                new File(_destPath).delete();
            }

            //Permet d'arret√© l'animation indeterminate une fois la task fini
            _isIndeterminateProgress = false;
        }

        long endDate = SystemClock.uptimeMillis();
        if (Debug.LOGENABLED) {
            Log.e("DownloadUrlTask", "Time : " + ((float) (endDate - startDate) / (float) 1000));
        }

        // This line is reached only when the download returned normally, so the single element is
        // the destination path.
        return new String[]{result};
    }

    @Override
    public synchronized void cancel(boolean mayInterruptIfRunning) {
        // Cancelling the downloader as well stops the transfer running inside process and makes
        // the listener's cancellation check true.
        super.cancel(mayInterruptIfRunning);

        if (_httpDownloadUtils != null) {
            _httpDownloadUtils.cancel();
        }
    }

    @Override
    public String toString() {
        return "[downloadUrlTask url:" + _url + " destPath:" + _destPath + " id:" + getId() + " + tag:" + getTag() + "]";
    }
}
