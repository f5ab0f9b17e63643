/*
 * Keeps the shelf's IssueKiosk list, built on a background task from the stored issues each time
 * something may have changed it: kiosk kit callbacks, the end or failure of a download, the
 * network coming back, storage being mounted or removed, and resuming. Each read that is still the
 * latest when it ends replaces the list and is pushed to the IssueControllerListener. Downloads go
 * through ZaveDownloadManager under the id issueId_sourceId, after the server confirms the issue
 * and source. The version of each source started is kept in shared preferences, so a higher
 * version from the server starts a new download. initialize sets the receivers that onResume
 * registers and onPause unregisters.
 */
package com.ralvavan.dp.kioskwidgets.issues;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitReaderListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.store.inapp.InAppStore;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The issues of a kiosk shelf, as IssueKiosk, and what the shelf does with them: read, download
 * (the archive of a source, as the server gives it to the account), cancel, delete and buy.
 * Subclasses give the issues, their refresh from the server, the reader and the download
 * notifications. The listener is told the issues each time they are read again from the store.
 */
public abstract class IssueController extends KioskController implements KioskKitControllerListener, ZaveDownloadManager.ZaveDownloadListener {

    public interface IssueControllerListener {
        void onIssuesUpdated(List<IssueKiosk> issues);

        void onIssuesErrorOccurred(ConnectionError error);

        void onLockUserInterface(boolean lock);
    }

    public interface OnIssuesUpdated {
        void onIssuesUpdated(List<IssueKiosk> issues);
    }

    /**
     * Shared preferences file mapping a zave id to the version of the source last started
     * downloading under it.
     */
    private static final String VERSIONS_PREFERENCES_NAME = "IssueVersions";

    /**
     * Set once a read of the store has been applied; onResume reads again only then, and
     * initialize clears it until its own first read ends.
     */
    protected boolean _isInitialized;
    protected boolean _registerSDCard;
    protected boolean _registerConnectivity;
    protected BroadcastReceiver _connectivityReceiver;
    protected BroadcastReceiver _sdCardReceiver;
    protected List<IssueKiosk> _issuesList = new ArrayList<IssueKiosk>();
    protected IssueControllerListener _issuesControllerListener;

    private final ZaveDownloadManager _zaveDownloadManager;
    private final List<KioskKitReaderListener> _readerListeners = new CopyOnWriteArrayList<KioskKitReaderListener>();
    /**
     * Zave ids whose server request is outstanding; they block a second request for the same
     * source and let cancel or delete drop the answer before a download starts.
     */
    private final Set<String> _pendingDownloads = new CopyOnWriteArraySet<String>();
    /**
     * Keeps receivers from being registered twice or unregistered when not registered, which
     * Android refuses with an IllegalArgumentException.
     */
    private boolean _receiversRegistered;
    /** The reads of the stored issues asked for: they run side by side and may end in another order. */
    private final AtomicInteger _reads = new AtomicInteger();

    protected IssueController(Context context) {
        super(context);
        _zaveDownloadManager = ZaveDownloadManager.getInstance(context);
        _zaveDownloadManager.addListener(this);
    }

    /**
     * Sets the listeners, reads the issues from the store, then refreshes them; the issues are read
     * again when the network comes back and when the storage is mounted or removed.
     */
    public void initialize(Context context, IssueControllerListener issuesControllerListener, KioskDialogListener kioskDialogListener) {
        // The application context outlives activities, so the receivers registered on it hold no
        // activity.
        _context = context.getApplicationContext();
        _isInitialized = false;
        setIssuesControllerListener(issuesControllerListener);
        setKioskDialogListener(kioskDialogListener);

        _registerConnectivity = true;
        _connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Connectivity broadcasts also come when the network is lost; only a connected
                // state asks the server.
                if (Internet.checkInternetConnection(context)) {
                    updateIssues();
                }
            }
        };
        _registerSDCard = true;
        _sdCardReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Mounting or removing storage changes only what is readable locally, so the store
                // is read again without asking the server.
                updateIssuesKioskFromDB(null);
            }
        };

        // The stored issues are shown first; the server refresh starts only once they are in.
        updateIssuesKioskFromDB(new OnIssuesUpdated() {
            @Override
            public void onIssuesUpdated(List<IssueKiosk> issues) {
                updateIssues();
            }
        });
    }

    /**
     * Asks the server for the issues; the kiosk kit then tells onIssueListUpdated.
     */
    protected abstract void updateIssues();

    /**
     * @return The stored issues of the shelf.
     */
    protected abstract List<Issue> getIssues();

    /**
     * Opens the reader on the document of the issue's source.
     *
     * @param documentPath The folder the source's archive is unpacked in.
     */
    public abstract void onReaderCalled(Activity activity, IssueKiosk issueKiosk, String sourceId, String zaveId, String documentPath,
            Map<String, Object> extras);

    /**
     * @return The texts of the notifications of the download of the issue.
     */
    protected abstract TaskInfo getTaskInfoDownloader(IssueKiosk issueKiosk, boolean isPreview);

    public void setIssuesControllerListener(IssueControllerListener issuesControllerListener) {
        _issuesControllerListener = issuesControllerListener;
    }

    public void addReaderListener(KioskKitReaderListener readerListener) {
        // The contains check keeps a listener from being told twice per read.
        if (!_readerListeners.contains(readerListener)) {
            _readerListeners.add(readerListener);
        }
    }

    public List<IssueKiosk> getIssueKioskList() {
        // The list returned is replaced, never changed in place, by each applied read, so a caller
        // holding it keeps the older list.
        return _issuesList;
    }

    /**
     * @return The issue of that id, null when the shelf has none.
     */
    public IssueKiosk getIssueKiosk(String issueId) {
        for (IssueKiosk issue : _issuesList) {
            if (issue.getId().equals(issueId)) {
                return issue;
            }
        }
        return null;
    }

    /**
     * Reads the issues from the store off the main thread, then, on it, keeps them and tells the
     * listener unless a later read was asked for meanwhile, and calls back.
     */
    protected void updateIssuesKioskFromDB(final OnIssuesUpdated onIssuesUpdated) {
        // Example: reads 1 and 2 start; if read 1 ends after read 2, its number 1 differs from the
        // counter 2, so its older list is dropped.
        final int read = _reads.incrementAndGet();
        new BaseAsyncTask<Void, Void, List<IssueKiosk>>() {
            @Override
            protected List<IssueKiosk> doInBackground(Void... params) {
                List<IssueKiosk> issues = new ArrayList<IssueKiosk>();
                // getIssues runs on the background thread, so subclasses must allow that.
                for (Issue issue : getIssues()) {
                    IssueKiosk issueKiosk = new IssueKiosk(issue);
                    for (SourceKiosk source : issueKiosk.getSourcesKiosk()) {
                        // Each source gets its downloading and readable state from the manager as
                        // it is at this read.
                        updateDownloadState(_zaveDownloadManager, issueKiosk, source);
                    }
                    issues.add(issueKiosk);
                }
                return issues;
            }

            @Override
            protected void onPostExecute(List<IssueKiosk> issues) {
                if (read == _reads.get()) {
                    _issuesList = issues;
                    _isInitialized = true;
                    performIssuesUpdated();
                }
                // The callback runs even for a read that was dropped, with that read's issues.
                if (onIssuesUpdated != null) {
                    onIssuesUpdated.onIssuesUpdated(issues);
                }
            }
        }.submit();
    }

    protected void performIssuesUpdated() {
        if (_issuesControllerListener != null) {
            _issuesControllerListener.onIssuesUpdated(_issuesList);
        }
    }

    protected void performIssuesErrorOccurred(ConnectionError error) {
        if (_issuesControllerListener != null) {
            _issuesControllerListener.onIssuesErrorOccurred(error);
        }
    }

    protected void performLockUserInterface(boolean lock) {
        if (_issuesControllerListener != null) {
            _issuesControllerListener.onLockUserInterface(lock);
        }
    }

    // ================================ //
    // ============ Actions =========== //
    // ================================ //

    /**
     * Marks the issue read and opens the reader on the document of its source, telling the reader
     * listeners first.
     */
    public void read(Activity activity, IssueKiosk issueKiosk, String sourceId, Map<String, Object> extras) {
        String zaveId = getZaveId(issueKiosk, sourceId);
        // The path is the manager's for this id whether or not the archive is downloaded; the
        // caller chooses the source.
        String documentPath = _zaveDownloadManager.getZavePath(zaveId);
        Issue issue = _kkController.getIssue(issueKiosk.getId());
        if (issue != null) {
            issue.setRead(true);
            issue.setReadDate(new Date());
            _kkController.saveIssues(Collections.singletonList(issue));
        }
        for (KioskKitReaderListener readerListener : _readerListeners) {
            // Reader listeners get the title and issue ids with null as the fourth argument, while
            // the subclass's onReaderCalled also gets the source and zave ids.
            readerListener.onReaderCalled(activity, issueKiosk.getTitleId(), issueKiosk.getId(), null, documentPath, extras);
        }
        onReaderCalled(activity, issueKiosk, sourceId, zaveId, documentPath, extras);
    }

    /**
     * Asks the server for the source of the issue, as the account may have it, then downloads its
     * archive (or its parts) unless that version is there already. A refusal reaches the listener.
     */
    public void download(Context context, final IssueKiosk issueKiosk, final String sourceId) {
        final String zaveId = getZaveId(issueKiosk, sourceId);
        final ZaveDownloadManager zaveDownloadManager = ZaveDownloadManager.getInstance(context);
        // Example: a second tap on the same source while the server answers finds its id pending,
        // so add returns false and nothing is asked; once the archive downloads, isDownloading
        // stops it instead.
        if (zaveDownloadManager.isDownloading(zaveId) || !_pendingDownloads.add(zaveId)) {
            return;
        }
        _kkController.requestIssueAndSource(issueKiosk.getId(), issueKiosk.getTitleId(), new KioskKitIssueAndSourceListener() {
            @Override
            public void onIssueAndSourceRetrieved(Issue issue, SourceInfo sourceInfo, ConnectionError error) {
                // A download cancelled while the server answered is not started.
                if (!_pendingDownloads.remove(zaveId)) {
                    return;
                }
                Source source = null;
                if (error.getType() == ConnectionErrorType.NoError) {
                    if (issue != null) {
                        // The source the server returned is used when it is the one asked for;
                        // otherwise the source of that id among the issue's own sources, which may
                        // be null.
                        source = sourceInfo != null && sourceInfo.getId().equals(sourceId) ? new Source(issue, sourceInfo) : new IssueKiosk(issue).getSourceKiosk(sourceId);
                    }
                    if (source == null || TextUtils.isEmpty(source.getUrl())) {
                        // No issue, no source or no URL turns an answer without error into
                        // NoSourceFoundError, so source is non-null with a URL below.
                        error = getError(ConnectionErrorType.NoSourceFoundError);
                    }
                }
                if (error.getType() != ConnectionErrorType.NoError) {
                    performIssuesErrorOccurred(error);
                } else if (!zaveDownloadManager.isDownloaded(zaveId) || getLastVersionNumber(_context, zaveId) < source.getVersion()) {
                    // Saved before the download starts; onZaveDownloadFailed removes it, so a
                    // failed download is not taken as done next time.
                    saveLastVersionNumber(_context, issue, source);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("IssueId", issue.getId());
                    params.put("SourceId", source.getId());
                    // A preview source gets the preview notification texts, and a multi-part
                    // source is fetched part by part from its parts list.
                    zaveDownloadManager.getZave(_context, zaveId, source.getUrl(), getTaskInfoDownloader(issueKiosk, source.getType() == SourceInfo.SourceType.PREVIEW),
                            source.getKind() == SourceInfo.SourceKind.MULTI_PART ? ZaveDownloadManager.ZaveType.MULTIPART : ZaveDownloadManager.ZaveType.SINGLEPART,
                            source.getHash(), null, source.getParts(), params);
                }
                // Read again on every outcome, so the shelf shows the downloading state or drops
                // it after an error.
                updateIssuesKioskFromDB(null);
            }
        });
    }

    public void cancelDownload(Context context, IssueKiosk issueKiosk, String sourceId) {
        String zaveId = getZaveId(issueKiosk, sourceId);
        // With the id no longer pending, a server answer still on its way returns without starting
        // a download.
        _pendingDownloads.remove(zaveId);
        ZaveDownloadManager.getInstance(context).cancel(zaveId);
        updateIssuesKioskFromDB(null);
    }

    /**
     * Deletes what is downloaded of each source of the issue, cancelling its download.
     */
    public void deleteZaves(IssueKiosk issueKiosk) {
        for (SourceKiosk source : issueKiosk.getSourcesKiosk()) {
            String zaveId = getZaveId(issueKiosk, source.getId());
            // Dropping the pending id keeps an answer on its way from downloading again what is
            // being deleted.
            _pendingDownloads.remove(zaveId);
            _zaveDownloadManager.delete(zaveId);
        }
        updateIssuesKioskFromDB(null);
    }

    /**
     * Gets the issue for the account: a free issue from the server, another through the in-app
     * store, whose receipt the server then takes. It ends in onPurchaseSuccess or onPurchaseFailed.
     */
    public void buy(final Activity activity, final IssueKiosk issueKiosk) {
        final String sku = issueKiosk.getSku();
        OnIssueAddedListener onIssueAddedListener = new OnIssueAddedListener() {
            @Override
            public void onIssueAdded(String issueId, ConnectionError error, String request) {
                // The interface is unlocked before either outcome is handled.
                performLockUserInterface(false);
                if (error.getType() == ConnectionErrorType.NoError) {
                    // Acquired through the server, the issue downloads its content source of any
                    // format; there is no transaction id here.
                    onPurchaseSuccess(sku, null, issueKiosk, SourceInfo.SourceType.CONTENT, SourceInfo.SourceFormatType.UNKNOW);
                } else {
                    onPurchaseFailed(activity, sku, error, false, issueKiosk);
                }
            }
        };
        if (issueKiosk.isFree()) {
            performLockUserInterface(true);
            ConnectionHelper.getInstance(_context).addFreeIssueToCurrentAccount(issueKiosk.getId(), onIssueAddedListener);
        } else {
            String receipt = InAppStore.getPurchaseReceipt(sku);
            // Without a receipt the purchase counts as not made, so onPurchaseFailed says nothing
            // and the interface was never locked.
            if (receipt == null) {
                onPurchaseFailed(activity, sku, getError(ConnectionErrorType.UserCancelNoError), false, issueKiosk);
            } else {
                performLockUserInterface(true);
                ConnectionHelper.getInstance(_context).addIssueToCurrentAccount(issueKiosk.getId(), receipt, null, null, false, onIssueAddedListener);
            }
        }
    }

    /**
     * Stores the issue acquired, then downloads its best source of that type and format.
     */
    protected void onPurchaseSuccess(String productId, String transactionId, IssueKiosk issueKiosk, SourceInfo.SourceType sourceType,
            SourceInfo.SourceFormatType sourceFormat) {
        // Both the shown IssueKiosk and the stored Issue are marked, so the next read of the store
        // keeps the flag.
        issueKiosk.setAcquired(true);
        Issue issue = _kkController.getIssue(issueKiosk.getId());
        if (issue != null) {
            issue.setAcquired(true);
            _kkController.saveIssues(Collections.singletonList(issue));
        }
        // With no source to download, the shelf is still read again to show the issue as acquired.
        SourceKiosk source = getBestSource(_context, issueKiosk, sourceType, sourceFormat);
        if (source != null) {
            download(_context, issueKiosk, source.getId());
        } else {
            updateIssuesKioskFromDB(null);
        }
    }

    /**
     * Tells the listener the error, unless the purchase was only not made.
     */
    protected void onPurchaseFailed(Activity originActivity, String productId, ConnectionError error, boolean isRestore, IssueKiosk issueKiosk) {
        if (error.getType() != ConnectionErrorType.UserCancelNoError) {
            performIssuesErrorOccurred(error);
        }
    }

    // ================================ //
    // ============ Sources =========== //
    // ================================ //

    public static SourceKiosk getBestSource(Context context, IssueKiosk issueKiosk, SourceInfo.SourceType sourceType) {
        // With UNKNOW as the format asked, only sources whose format is UNKNOW get the format's
        // rank.
        return getBestSource(context, issueKiosk, sourceType, SourceInfo.SourceFormatType.UNKNOW);
    }

    /**
     * @return The source of that type to download: one of the format asked first, then a multi-part
     *         one (only while the reader reads them, KioskKitController.MULTI_PART_ACCESS), then the
     *         latest version; with its download state as it is now. Null when the issue has none.
     */
    public static SourceKiosk getBestSource(Context context, IssueKiosk issueKiosk, SourceInfo.SourceType sourceType, SourceInfo.SourceFormatType sourceFormat) {
        SourceKiosk best = null;
        for (SourceKiosk source : issueKiosk.getSourcesKiosk()) {
            // Multi-part sources are skipped unless MULTI_PART_ACCESS is set; among the rest of
            // that type, the higher rank wins, then the higher version, and a full tie keeps the
            // first found.
            if (source.getType() == sourceType && (KioskKitController.MULTI_PART_ACCESS || source.getKind() != SourceInfo.SourceKind.MULTI_PART)
                    && (best == null || rank(source, sourceFormat) > rank(best, sourceFormat)
                    || (rank(source, sourceFormat) == rank(best, sourceFormat) && source.getVersion() > best.getVersion()))) {
                best = source;
            }
        }
        if (best != null) {
            // The state is set on the source returned, so callers see whether it is downloading or
            // readable now.
            updateDownloadState(ZaveDownloadManager.getInstance(context), issueKiosk, best);
        }
        return best;
    }

    private static int rank(Source source, SourceInfo.SourceFormatType sourceFormat) {
        // Example: a single-part source of the asked format ranks 2 and beats a multi-part one of
        // another format ranking 1; a multi-part one of the asked format ranks 3.
        return (source.getFormatType() == sourceFormat ? 2 : 0) + (source.getKind() == SourceInfo.SourceKind.MULTI_PART ? 1 : 0);
    }

    private static void updateDownloadState(ZaveDownloadManager zaveDownloadManager, Issue issue, SourceKiosk source) {
        String zaveId = getZaveId(issue, source.getId());
        source.setDownloadState(zaveDownloadManager.isDownloading(zaveId), zaveDownloadManager.isReadable(zaveId));
    }

    /**
     * @return The id the archive of the issue's source is downloaded under.
     */
    public static String getZaveId(Issue issue, String sourceId) {
        // Example: issue "12" and source "pdf" give "12_pdf", the key both for the manager and for
        // the saved version.
        return issue.getId() + "_" + sourceId;
    }

    /**
     * Keeps the version of the source downloaded, so that a later version is downloaded again.
     */
    public static void saveLastVersionNumber(Context context, Issue issue, Source source) {
        context.getSharedPreferences(VERSIONS_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putInt(getZaveId(issue, source.getId()), source.getVersion()).apply();
    }

    private static int getLastVersionNumber(Context context, String zaveId) {
        // -1 when no version was saved for the id.
        return context.getSharedPreferences(VERSIONS_PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(zaveId, -1);
    }

    private ConnectionError getError(ConnectionErrorType errorType) {
        return ConnectionErrorFactory.getInstance(_context).getError(errorType);
    }

    // ================================ //
    // ========== Life cycle ========== //
    // ================================ //

    @Override
    public void onStart() {
    }

    /**
     * Reads the issues again, and listens to the network and the storage while resumed.
     */
    @Override
    public void onResume() {
        if (!_receiversRegistered) {
            if (_registerConnectivity && _connectivityReceiver != null) {
                // Connectivity changes come through the CONNECTIVITY_ACTION broadcast.
                _context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            if (_registerSDCard && _sdCardReceiver != null) {
                IntentFilter sdCardFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
                sdCardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                // Media broadcasts carry a file URI; a filter without that scheme would not match
                // them.
                sdCardFilter.addDataScheme("file");
                _context.registerReceiver(_sdCardReceiver, sdCardFilter);
            }
            _receiversRegistered = true;
        }
        // Before the first read has been applied, initialize's own read is still running, so none
        // is added.
        if (_isInitialized) {
            updateIssuesKioskFromDB(null);
        }
    }

    @Override
    public void onPause() {
        if (_receiversRegistered) {
            if (_registerConnectivity && _connectivityReceiver != null) {
                // The same flags and receivers as when registering, so only what was registered is
                // unregistered.
                _context.unregisterReceiver(_connectivityReceiver);
            }
            if (_registerSDCard && _sdCardReceiver != null) {
                _context.unregisterReceiver(_sdCardReceiver);
            }
            _receiversRegistered = false;
        }
    }

    @Override
    public void onStop() {
    }

    // ================================ //
    // ===== Kiosk kit, downloads ===== //
    // ================================ //

    @Override
    public void onLoginCompleted(KioskKitController sender) {
        // A completed login asks the server for the issues of the account.
        updateIssues();
    }

    @Override
    public void onLoginFailed(KioskKitController sender, ConnectionError connectionError) {
        performIssuesErrorOccurred(connectionError);
    }

    @Override
    public void onIssueListUpdated(KioskKitController sender) {
        updateIssuesKioskFromDB(null);
    }

    @Override
    public void onIssueContentUpdated(KioskKitController sender, Issue issue) {
        updateIssuesKioskFromDB(null);
    }

    @Override
    public void onError(KioskKitController sender, ConnectionError connectionError) {
        performIssuesErrorOccurred(connectionError);
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> purgeableIssues) {
    }

    /**
     * The progress shows in the download notification.
     */
    @Override
    public void onZaveDownloadProgress(String zaveId, int progress) {
    }

    @Override
    public void onZaveDownloaded(String zaveId, HashMap<String, Object> params) {
        updateIssuesKioskFromDB(null);
    }

    @Override
    public void onZaveDownloadFailed(String zaveId, boolean cancelled, HashMap<String, Object> params) {
        // Forgets the version saved when the download started, so the next request downloads it
        // again.
        _context.getSharedPreferences(VERSIONS_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(zaveId).apply();
        // A cancelled download is no error for the listener, but the shelf is still read again.
        if (!cancelled) {
            performIssuesErrorOccurred(getError(ConnectionErrorType.ActionFailedError));
        }
        updateIssuesKioskFromDB(null);
    }
}
