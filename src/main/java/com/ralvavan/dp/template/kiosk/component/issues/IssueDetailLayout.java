/*
 * Connects one issue cell to the issues controller. Each user action first looks up the best
 * content or preview source for the issue. It then records a stats event and calls the controller
 * to read, download, cancel, buy or delete. onIssueAction is the tap dispatcher: it picks among
 * those actions from the source states, the network and whether external storage is mounted.
 * Controller callbacks refresh the shown issue by matching its id, and lock or unlock touch input.
 * The readerExtras field holds extras that are passed only when content, not a preview, is opened.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.template.kiosk.controller.AllIssuesController;
import com.ralvavan.dp.template.kiosk.support.KioskStatsManager;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePageCellView;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.codesrousseau.codesrousseau.R;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles the actions (read, download, cancel, buy, preview, delete) on the issue displayed by this cell.
 */
public class IssueDetailLayout extends IssuePageCellView implements IssueController.IssueControllerListener, IssueView.IssueViewListener {


    /**
     * Controller obtained from AllIssuesController.getInstance and initialized by every
     * constructor, with this view passed as the second initialize argument.
     */
    AllIssuesController actionHandler;
    /**
     * Extra reader parameters forwarded only by onRead; may be null, and onPreview always passes
     * null instead.
     */
    Map<String, Object> readerExtras;

    public IssueDetailLayout(final Context context) {
        super(context);
        // All three constructors repeat the same three steps, so any change to the wiring must be
        // made in each of them.
        actionHandler = AllIssuesController.getInstance(getContext());
        actionHandler.initialize(getContext(), this, null);
        this.setIssueViewListener(this);
    }

    public IssueDetailLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        actionHandler = AllIssuesController.getInstance(getContext());
        actionHandler.initialize(getContext(), this, null);
        this.setIssueViewListener(this);
    }

    public IssueDetailLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        actionHandler = AllIssuesController.getInstance(getContext());
        actionHandler.initialize(getContext(), this, null);
        this.setIssueViewListener(this);
    }

    @Override
    public void onRead(@NonNull IssueKiosk issueKiosk) {
        // Nothing is tracked or opened when the issue has no content source. The Activity cast
        // requires this view to live in an Activity context.
        SourceKiosk contentSource = IssueController.getBestSource(getContext(), issueKiosk, SourceInfo.SourceType.CONTENT);
        if (contentSource != null) {
            KioskStatsManager.getInstance(getContext()).trackIssueRead(getContext(), issueKiosk);
            actionHandler.read((Activity) getContext(), issueKiosk, contentSource.getId(), readerExtras);
        }
    }

    @Override
    public void onDownload(@NonNull IssueKiosk issueKiosk) {
        // Stats are recorded only when a content source exists, right before the download starts.
        SourceKiosk contentSource = IssueController.getBestSource(getContext(), issueKiosk, SourceInfo.SourceType.CONTENT);
        if (contentSource != null) {
            KioskStatsManager.getInstance(getContext()).trackIssueDownload(getContext(), issueKiosk);
            actionHandler.download(getContext(), issueKiosk, contentSource.getId());
        }
    }

    @Override
    public void onCancelDownload(@NonNull IssueKiosk issueKiosk) {

        SourceKiosk contentSource = IssueController.getBestSource(getContext(), issueKiosk, SourceInfo.SourceType.CONTENT);
        SourceKiosk previewSource = IssueController.getBestSource(getContext(), issueKiosk, SourceInfo.SourceType.PREVIEW);
        // A source counts only if it exists and reports a download in progress; if neither does,
        // no dialog is shown.
        boolean contentActive = contentSource != null && contentSource.isDownloading();
        boolean previewActive = previewSource != null && previewSource.isDownloading();

        // a downloading content source takes precedence over a downloading preview
        if (contentActive) {
            showCancelDownloadDialog(issueKiosk, contentSource.getId());
        } else if (previewActive) {
            // must be a preview only and must be downloading
            showCancelDownloadDialog(issueKiosk, previewSource.getId());
        }
    }

    @Override
    public void onIssueAction(@NonNull IssueKiosk issueKiosk) {
        // Connectivity and storage are sampled once per tap. Without a mounted external storage,
        // the content branch is skipped entirely, even for a readable issue.
        boolean internet = Internet.checkInternetConnection(getContext());
        boolean cardAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        // Check the sources in that order:
        // - preview is downloading
        // - content and content downloadable

        SourceKiosk contentSource = IssueController.getBestSource(getContext(), issueKiosk, SourceInfo.SourceType.CONTENT);
        // Example: preview downloading but not yet readable leads to the cancel dialog. Content
        // not readable, not downloading, acquired and online leads to onDownload. The same content
        // state but not acquired and online leads to onBuy. Offline with non-readable content does
        // nothing.
        SourceKiosk previewSource = IssueController.getBestSource(getContext(), issueKiosk, SourceInfo.SourceType.PREVIEW);

        // preview currently downloading
        if (previewSource != null && previewSource.isDownloading()) {
            // if the preview is readable, read it
            if (previewSource.isReadable()) {
                // A preview download in progress is checked before any content state, so it wins
                // even when content is readable.
                onPreview(issueKiosk);
            } else {
                // otherwise cancel download
                onCancelDownload(issueKiosk);
            }
            // is the source valid
        } else if (contentSource != null && cardAvailable) {
            // if it's readable read it
            if (contentSource.isReadable()) {
                onRead(issueKiosk);
            } else if (contentSource.isDownloading()) {
                // if it's downloading, cancel it
                onCancelDownload(issueKiosk);
                // if the source is downloadable and acquired
            } else if (issueKiosk.isAcquired() && internet) {
                onDownload(issueKiosk);
                // if it's not acquired but downloadable
            } else if (internet) {
                onBuy(issueKiosk);
            }
        }
    }

    @Override
    public void performAction(@Nullable Runnable runnable) {
        // Any call throws, so nothing should invoke performAction on this view.
        throw new RuntimeException("Shouldn't be called here");
    }

    @Override
    public void onBuy(@NonNull IssueKiosk issueKiosk) {
        // Requires an Activity context because of the cast.
        actionHandler.buy((Activity) getContext(), issueKiosk);
    }

    @Override
    public void onPreview(@NonNull IssueKiosk issueKiosk) {

        // Readable previews open with no extras. A preview that is neither readable nor
        // downloading starts downloading. A preview already downloading is left alone.
        SourceKiosk source = IssueController.getBestSource(getContext(), issueKiosk, SourceInfo.SourceType.PREVIEW);
        if (source != null) {
            if (source.isReadable()) {
                KioskStatsManager.getInstance(getContext()).trackIssueReadPreview(getContext(), issueKiosk);
                actionHandler.read((Activity) getContext(), issueKiosk, source.getId(), null);
            } else if (!source.isDownloading()) {

                KioskStatsManager.getInstance(getContext()).trackIssueDownloadPreview(getContext(), issueKiosk);

                actionHandler.download(getContext(), issueKiosk, source.getId());
            }
        }
    }


    @Override
    public void onDelete(@NonNull IssueKiosk issueKiosk) {
        // Tracks the removal before asking the controller to delete; also casts the context to
        // Activity.
        KioskStatsManager.getInstance((Activity) getContext()).trackIssueRemove(getContext(), issueKiosk);
        actionHandler.deleteZaves(issueKiosk);
    }


    private void showCancelDownloadDialog(final IssueKiosk issueKiosk, final String sourceId) {

        // Shows a yes/no warning. Only a positive answer cancels the download for the given source
        // id; a no answer or a dismissal leaves it running.
        DialogUtils.showSimpleQuestionDial(getContext(), android.R.drawable.ic_dialog_alert, getContext().getResources().getString(R.string.afdptek_dialog_title_warning), getContext().getResources().getString(R.string.afdptek_dialog_text_cancel_download),
                getContext().getResources().getString(android.R.string.yes), getContext().getResources().getString(android.R.string.no),
                new DialogUtils.SimpleQuestionListener() {
                    @Override
                    public void dialogResponse(boolean positive, Object anything) {
                        if (positive) {
                            actionHandler.cancelDownload(getContext(), issueKiosk, sourceId);
                        }
                    }

                    @Override
                    public void dialogCancelled(Object anything) {
                    }
                });
    }

    @Override
    public void onIssuesUpdated(List<IssueKiosk> issuesList) {
        if (!actionHandler.allTitlesUpdated() && !issuesList.isEmpty()) {

        }

        // The issue shown is replaced by the entry in the new list with the same id; when none
        // matches, null is passed to updateIssue.
        updateIssue(findMatchingIssue(issuesList));
    }

    @Override
    public void onIssuesErrorOccurred(ConnectionError error) {

    }

    @Override
    public void onLockUserInterface(boolean lock) {
        if (lock) {
            // Locking goes through the TouchLocker singleton, so every lock call needs a matching
            // unlock call.
            TouchLocker.getInstance().lock();
        } else {
            TouchLocker.getInstance().unlock();
        }
    }

    @Nullable
    private IssueKiosk findMatchingIssue(@Nullable List<IssueKiosk> issuesList) {
        // Returns null when no issue is shown, when the list is null, or when no id matches. The
        // loop variable shadows the field, so the field is read through this.issue.
        if (issue != null && issuesList != null) {
            for (IssueKiosk issue : issuesList) {
                if (issue.getId().equals(this.issue.getId())) {
                    return issue;
                }
            }
        }
        return null;
    }


    /**
     * Returns the extras set by setReaderExtras, or null if none were set.
     */
    public Map<String, Object> getReaderExtras() {
        return readerExtras;
    }

    /**
     * Takes effect on the next onRead; opening a preview does not use it.
     */
    public void setReaderExtras(Map<String, Object> readerExtras) {
        this.readerExtras = readerExtras;
    }

}
