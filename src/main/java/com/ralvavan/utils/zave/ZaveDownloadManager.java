/*
 * Keeps one manager per application context. It queues zave downloads as tasks, tracks each queued
 * or running one in _downloads by id, and passes task events to the listeners and the notification
 * view. getZave turns either the single URL or the list of parts into [url, hash] pairs and posts
 * one ZaveDownloadTask. The task downloads each archive to <path>.zave, checks its MD5 and unzips
 * it, reporting progress spread evenly over the parts. The first part is unpacked into <path>.part
 * and then renamed to the folder; later parts go straight into the folder. Success, failure and
 * cancel all remove the id from _downloads before the listeners are told.
 */
package com.ralvavan.utils.zave;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.framework.utils.download.HttpDownloader;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Downloads issue archives (zaves) through the tasks framework and unpacks each into its folder,
 * where the reader finds its document; a multi-part issue has its parts unpacked one after the
 * other into one folder, readable once the first is there. The progress shows in the download
 * notification view, and the listeners are told the progress and the end, on the main thread.
 */
public class ZaveDownloadManager {

    public enum ZaveType {
        SINGLEPART,
        MULTIPART
    }

    /**
     * Gives the folder of a zave.
     */
    public interface ZaveDestinationPathBuilder {
        /**
         * The returned path is used as it is by getZavePath, so isDownloaded, isReadable and
         * delete act on that folder too.
         */
        String buildPathFromId(Context context, String id);
    }

    public interface ZaveDownloadListener {

        /**
         * @param progress From 0 to 100, over all the parts.
         */
        void onZaveDownloadProgress(String zaveId, int progress);

        void onZaveDownloaded(String zaveId, HashMap<String, Object> params);

        void onZaveDownloadFailed(String zaveId, boolean cancelled, HashMap<String, Object> params);
    }

    /**
     * The two file names whose presence isReadable checks.
     */
    private static final String DOCUMENT_FILE_NAME = "document.xml";
    private static final String COMIC_FILE_NAME = "comic.txt";

    /**
     * Replaced whenever a different application context asks; see getInstance.
     */
    private static ZaveDownloadManager sInstance;

    private final Context _context;
    private ZaveDestinationPathBuilder _zaveDestinationPathBuilder;
    private TasksManagerNotifView _tasksManagerNotifView;
    /**
     * Copy-on-write, so the task events can loop over the listeners while new listeners are added.
     */
    private final List<ZaveDownloadListener> _listeners = new CopyOnWriteArrayList<ZaveDownloadListener>();
    /**
     * Concurrent map: getZave adds entries and the task's end events remove them. An entry means
     * the zave's download is queued or running.
     */
    private final Map<String, ZaveDownloadTask> _downloads = new ConcurrentHashMap<String, ZaveDownloadTask>();

    /**
     * One manager for the application (a new application, as each test has, gets a new one).
     */
    public static synchronized ZaveDownloadManager getInstance(Context context) {
        // Application contexts are compared by identity. A new one drops the old manager together
        // with its path builder, notification view and listeners.
        if (sInstance == null || sInstance._context != context.getApplicationContext()) {
            sInstance = new ZaveDownloadManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private ZaveDownloadManager(Context context) {
        _context = context;
    }

    public void setZaveDestinationPathBuilder(ZaveDestinationPathBuilder zaveDestinationPathBuilder) {
        _zaveDestinationPathBuilder = zaveDestinationPathBuilder;
    }

    public void setTasksManagerNotifView(TasksManagerNotifView tasksManagerNotifView) {
        _tasksManagerNotifView = tasksManagerNotifView;
    }

    public void addListener(ZaveDownloadListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    /**
     * @return The folder of the zave: the path builder's, else one in the application's files.
     */
    public String getZavePath(String zaveId) {
        if (_zaveDestinationPathBuilder != null) {
            return _zaveDestinationPathBuilder.buildPathFromId(_context, zaveId);
        }
        // The default folder is <files dir>/zaves/<zaveId>.
        return new File(_context.getFilesDir(), "zaves" + File.separator + zaveId).getPath();
    }

    public boolean isDownloading(String zaveId) {
        return _downloads.containsKey(zaveId);
    }

    /**
     * @return Whether the zave is unpacked and not downloading.
     */
    public boolean isDownloaded(String zaveId) {
        // An existing folder alone counts, whatever it holds. The folder already exists after the
        // first part of a multi-part download, hence the isDownloading check.
        return !isDownloading(zaveId) && new File(getZavePath(zaveId)).exists();
    }

    /**
     * @return Whether the document of the zave is there (a comic's file for a comic), which the
     *         first part of a multi-part zave brings while the others download.
     */
    public boolean isReadable(String zaveId) {
        return new File(getZavePath(zaveId), DOCUMENT_FILE_NAME).exists() || new File(getZavePath(zaveId), COMIC_FILE_NAME).exists();
    }

    /**
     * Downloads the zave after the tasks posted before, unless it is downloading already.
     *
     * @param url The archive of a single-part zave.
     * @param taskInfo The texts of the notifications.
     * @param hash The MD5 of a single-part archive, checked unless empty (a part's is its own).
     * @param destinationPath The folder to unpack into, the zave's own when null.
     * @param parts The archives of a multi-part zave, the first first.
     * @param params Handed back to the listeners.
     */
    public void getZave(Context context, String zaveId, String url, TaskInfo taskInfo, ZaveType zaveType, String hash, String destinationPath,
            List<ZavePart> parts, HashMap<String, Object> params) {
        // A second request for an id already queued or running is ignored, including its
        // destination and params.
        if (isDownloading(zaveId)) {
            return;
        }
        List<String[]> archives = new ArrayList<String[]>();
        // MULTIPART with null or empty parts falls back to the single url and hash.
        if (zaveType == ZaveType.MULTIPART && parts != null && !parts.isEmpty()) {
            for (ZavePart part : parts) {
                archives.add(new String[] { part.getUrl(), part.getHash() });
            }
        } else {
            archives.add(new String[] { url, hash });
        }
        // destinationPath changes only where the task unpacks; isDownloaded, isReadable and delete
        // still look at getZavePath.
        ZaveDownloadTask task = new ZaveDownloadTask(zaveId, destinationPath != null ? destinationPath : getZavePath(zaveId), archives, taskInfo, params);
        // Registered before posting, so isDownloading is already true before the task starts.
        _downloads.put(zaveId, task);
        TasksManagerProxy.getInstance(context).post(task);
    }

    /**
     * Stops the download of the zave; what it had unpacked is deleted.
     */
    public void cancel(String zaveId) {
        ZaveDownloadTask task = _downloads.get(zaveId);
        if (task != null) {
            // false means the thread is not interrupted. The task's cancel override also stops the
            // downloader, and process checks isCancelled between its steps.
            task.cancel(false);
        }
    }

    /**
     * Cancels the download of the zave, then deletes its folder.
     */
    public void delete(String zaveId) {
        cancel(zaveId);
        // The folder is deleted at once, even if the cancelled task is still finishing; the task's
        // own failure cleanup deletes the same folder as well.
        FileUtils.deleteQuietly(new File(getZavePath(zaveId)));
    }

    /**
     * The download of one zave: each archive is downloaded next to the folder, checked, unpacked,
     * then deleted. Its listeners are fields, as the task holds its listeners weakly.
     */
    private class ZaveDownloadTask extends Task<Void, SimpleProgress, String> {

        private final String _zaveId;
        private final String _path;
        private final List<String[]> _archives;
        private final TaskInfo _taskInfo;
        private final HashMap<String, Object> _params;
        /**
         * One downloader is reused for every part; its listener turns byte progress into overall
         * progress.
         */
        private final HttpDownloader _downloader = new HttpDownloader();
        /**
         * Index of the part in progress: process writes it and the downloader listener reads it.
         */
        private int _part;
        /**
         * The last percentage published; starting at -1 lets the first publish(0) go out.
         */
        private int _progress = -1;

        private final GenericEvent<SimpleProgress> _onProgress = new GenericEvent<SimpleProgress>() {
            @Override
            public void performed(Object sender, EventArgs<SimpleProgress> args) {
                // The notification view is only updated when both it and taskInfo were given.
                if (_tasksManagerNotifView != null && _taskInfo != null) {
                    _tasksManagerNotifView.showProgress(_taskInfo, args.getValue1().getProgress());
                }
                for (ZaveDownloadListener listener : _listeners) {
                    listener.onZaveDownloadProgress(_zaveId, args.getValue1().getProgress());
                }
            }
        };

        private final GenericEvent<String> _onComplete = new GenericEvent<String>() {
            @Override
            public void performed(Object sender, EventArgs<String> args) {
                // Removed first, so a listener that calls isDownloaded already sees the zave as
                // done.
                _downloads.remove(_zaveId);
                if (_tasksManagerNotifView != null && _taskInfo != null) {
                    _tasksManagerNotifView.showSuccess(_taskInfo);
                }
                for (ZaveDownloadListener listener : _listeners) {
                    listener.onZaveDownloaded(_zaveId, _params);
                }
            }
        };

        private final GenericEvent<Exception> _onException = new GenericEvent<Exception>() {
            @Override
            public void performed(Object sender, EventArgs<Exception> args) {
                onEnded(false);
            }
        };

        private final SimpleEvent _onCancel = new SimpleEvent() {
            @Override
            public void performed(Object sender) {
                onEnded(true);
            }
        };

        ZaveDownloadTask(String zaveId, String path, List<String[]> archives, TaskInfo taskInfo, HashMap<String, Object> params) {
            _zaveId = zaveId;
            _path = path;
            _archives = archives;
            _taskInfo = taskInfo;
            _params = params;
            // These listeners are held weakly, but the final fields keep them alive as long as the
            // task.
            addWeakProgressListener(_onProgress);
            addWeakCompleteListener(_onComplete);
            addWeakExceptionListener(_onException);
            addWeakCancelListener(_onCancel);
            _downloader.addListener(new HttpDownloader.DownloadListener() {
                @Override
                public void onStart(long totalLength) {
                }

                @Override
                public void onProgress(int downloadedLength, int totalLength, float progressBarPercent) {
                    // For example, with 3 parts and the second part (_part 1) at 50%, (100 + 50) /
                    // 3 gives 50 overall.
                    publish((int) ((_part * 100 + progressBarPercent) / _archives.size()));
                }

                @Override
                public void onFinish(int statusCode, int finalLength, boolean saved) {
                }
            });
        }

        /**
         * Shared by failure and cancel: it clears the entry so the zave can be requested again,
         * then reports which of the two happened.
         */
        private void onEnded(boolean cancelled) {
            _downloads.remove(_zaveId);
            if (_tasksManagerNotifView != null && _taskInfo != null) {
                if (cancelled) {
                    _tasksManagerNotifView.showCancel(_taskInfo);
                } else {
                    _tasksManagerNotifView.showFailure(_taskInfo);
                }
            }
            for (ZaveDownloadListener listener : _listeners) {
                listener.onZaveDownloadFailed(_zaveId, cancelled, _params);
            }
        }

        private void publish(int progress) {
            // Drops repeats, so many byte callbacks at the same percentage publish only once.
            if (progress != _progress) {
                _progress = progress;
                publishProgress(new SimpleProgress(_context.getString(R.string.download_task_label_downloading), _zaveId, progress));
            }
        }

        @Override
        public synchronized void cancel(boolean mayInterruptIfRunning) {
            super.cancel(mayInterruptIfRunning);
            // Also cancels the HttpDownloader, since process reads the task's cancel flag only
            // between steps.
            _downloader.cancel();
        }

        @Override
        protected String process(Void nothing) throws Exception {
            File folder = new File(_path);
            // Sibling paths: for a path /x/z the archive is /x/z.zave, and the first part unpacks
            // into /x/z.part.
            File firstPart = new File(_path + ".part");
            File archive = new File(_path + ".zave");
            // Reports 0 before the first byte arrives.
            publish(0);
            try {
                for (_part = 0; _part < _archives.size(); _part++) {
                    _downloader.download(_archives.get(_part)[0], archive.getParent(), archive.getName());
                    checkNotCancelled();
                    String hash = _archives.get(_part)[1];
                    // A null or empty hash skips the check. The comparison ignores case because
                    // md5 returns lowercase hex.
                    if (!TextUtils.isEmpty(hash) && !hash.equalsIgnoreCase(md5(archive))) {
                        throw new IOException("Archive " + (_part + 1) + " of " + _zaveId + " is corrupt");
                    }
                    // The first part is unpacked aside, then moved at once: the folder is there only
                    // once the document is whole.
                    unzip(archive, _part == 0 ? firstPart : folder);
                    archive.delete();
                    if (_part == 0) {
                        // Locked together with cancel: past this check, a cancel can only land
                        // once the folder is in place.
                        synchronized (this) {
                            checkNotCancelled();
                            // An older folder at the same path is replaced, not merged.
                            FileUtils.deleteQuietly(folder);
                            if (!firstPart.renameTo(folder)) {
                                throw new IOException("Cannot move " + firstPart);
                            }
                        }
                    }
                    // For example, with 2 parts this publishes 50 after the first and 100 after
                    // the second.
                    publish((_part + 1) * 100 / _archives.size());
                }
            } catch (Exception e) {
                FileUtils.deleteQuietly(archive);
                FileUtils.deleteQuietly(firstPart);
                FileUtils.deleteQuietly(folder);
                throw e;
            }
            // The path returned here is the task's result.
            return _path;
        }

        private void checkNotCancelled() {
            if (isCancelled()) {
                // CancellationException is unchecked, so it leaves unzip and process like any
                // other exception and goes through the same cleanup.
                throw new CancellationException(_zaveId);
            }
        }

        private void unzip(File archive, File folder) throws IOException {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
            try {
                byte[] buffer = new byte[16 * 1024];
                // Canonical paths resolve ".." and links, so an entry such as "../x" is rejected
                // before anything is written.
                String folderPath = folder.getCanonicalPath();
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    checkNotCancelled();
                    File file = new File(folder, entry.getName());
                    String filePath = file.getCanonicalPath();
                    // Accepts the folder itself or anything under it; the separator stops a
                    // sibling such as "folder2" from matching "folder".
                    if (!filePath.equals(folderPath) && !filePath.startsWith(folderPath + File.separator)) {
                        throw new IOException("Entry " + entry.getName() + " is outside " + folder);
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Parent folders are created because a zip can list a file without a directory
                    // entry for its folder.
                    file.getParentFile().mkdirs();
                    OutputStream output = new FileOutputStream(file);
                    try {
                        for (int read; (read = zip.read(buffer)) > 0; ) {
                            output.write(buffer, 0, read);
                        }
                    } finally {
                        output.close();
                    }
                }
            } finally {
                zip.close();
            }
        }

        private String md5(File file) throws Exception {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream input = new FileInputStream(file);
            try {
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) > 0; ) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                input.close();
            }
            // BigInteger with signum 1 reads the digest as a positive number, and %032x restores
            // the leading zeros it would otherwise drop.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        }
    }
}
