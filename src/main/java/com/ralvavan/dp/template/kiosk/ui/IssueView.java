/*
 * Binds an IssueKiosk to a cell whose layout each subclass supplies, and turns taps into
 * IssueViewListener calls. setIssue refreshes the name, date text, price and a state label from
 * the issue's best content and preview sources, and reloads the cover only when the issue id
 * changes. A tap on the cover sends onIssueAction. A tap on the info area opens a dialog of the
 * actions valid at that moment and maps the chosen label back to a listener call.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.template.kiosk.support.AppSettings;
import com.codesrousseau.codesrousseau.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell of an issue: its cover, name, date, price and download state. Tapping the cover asks the
 * listener for the issue's action; tapping its texts lists every action the issue offers (read,
 * download, cancel, buy, preview, delete).
 */
public abstract class IssueView extends FrameLayout {

    /**
     * Told what the user asks of an issue. The shelf implements the first names, the issue detail
     * layout the "on" names that the cells call; each "on" name goes to the first.
     */
    public interface IssueViewListener {
        /**
         * Every method has a default, so a listener overrides only what it needs; the first eight
         * do nothing unless overridden.
         */
        default void readIssue(IssueKiosk issue) { }
        default void downloadIssue(IssueKiosk issue) { }
        default void cancelDownload(IssueKiosk issue) { }
        default void onIssueTapped(IssueKiosk issue) { }
        default void buyIssue(IssueKiosk issue) { }
        default void previewIssue(IssueKiosk issue) { }
        default void deleteIssue(IssueKiosk issue) { }
        default void runWhenReady(Runnable runnable) { }
        default void onRead(IssueKiosk issue) { readIssue(issue); }
        default void onDownload(IssueKiosk issue) { downloadIssue(issue); }
        default void onCancelDownload(IssueKiosk issue) { cancelDownload(issue); }
        default void onIssueAction(IssueKiosk issue) { onIssueTapped(issue); }
        default void onBuy(IssueKiosk issue) { buyIssue(issue); }
        default void onPreview(IssueKiosk issue) { previewIssue(issue); }
        default void onDelete(IssueKiosk issue) { deleteIssue(issue); }
        default void performAction(Runnable runnable) { runWhenReady(runnable); }
        /**
         * performAction and onListEndReached both end in runWhenReady, whose default does nothing,
         * so their runnable is not run unless runWhenReady is overridden.
         */
        default void onListEndReached(Runnable runnable) { runWhenReady(runnable); }
    }

    /**
     * The issue last shown. It is kept when updateIssue gets null, and its id decides whether the
     * cover must be reloaded.
     */
    protected IssueKiosk issue;

    protected IssueCoverView coverView;
    protected LinearLayout infoContainer;
    protected TextView issueTextView;
    /**
     * The price, hidden where the details are.
     */
    protected View extraInfoView;

    private TextView nameView;
    private TextView stateView;
    /**
     * May be null, in which case taps on the cover and on the texts do nothing.
     */
    private IssueViewListener issueViewListener;

    public IssueView(Context context) {
        this(context, null);
    }

    public IssueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IssueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getXMLLayoutId is called from this constructor, before any field of the subclass is set,
        // so it must not depend on those fields. The casts below need each issue_view id to name a
        // view of the matching type.
        LayoutInflater.from(context).inflate(getXMLLayoutId(), this, true);
        coverView = (IssueCoverView) findViewById(R.id.issue_view_cover);
        infoContainer = (LinearLayout) findViewById(R.id.issue_view_info);
        nameView = (TextView) findViewById(R.id.issue_view_name);
        issueTextView = (TextView) findViewById(R.id.issue_view_text);
        extraInfoView = findViewById(R.id.issue_view_price);
        stateView = (TextView) findViewById(R.id.issue_view_state);

        coverView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (issueViewListener != null && issue != null) {
                    issueViewListener.onIssueAction(issue);
                }
            }
        });
        infoContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showActions();
            }
        });
    }

    /**
     * @return The layout of the cell, which holds the views of the issue_view ids.
     */
    public abstract int getXMLLayoutId();

    /**
     * @return The size the cover is asked for, in pixels.
     */
    protected abstract Point getCoverSize();

    /**
     * Delegates to updateIssue, so a subclass that overrides updateIssue changes what setIssue
     * does.
     */
    public void setIssue(IssueKiosk issue) {
        updateIssue(issue);
    }

    public IssueKiosk getIssue() {
        return issue;
    }

    public void setIssueViewListener(IssueViewListener issueViewListener) {
        this.issueViewListener = issueViewListener;
    }

    /**
     * Shows the issue as it is now; null when it is no longer there, which hides the cell.
     */
    protected void updateIssue(IssueKiosk issue) {
        // INVISIBLE rather than GONE, so the cell keeps its space in the parent.
        setVisibility(issue == null ? INVISIBLE : VISIBLE);
        if (issue == null) {
            return;
        }
        // The ids are compared before the field is replaced. For example, showing issue A again
        // after its state changes keeps sameCover true, so the cover is neither cleared nor
        // fetched again; a new id, or a first issue, makes it false.
        boolean sameCover = this.issue != null && this.issue.getId().equals(issue.getId());
        this.issue = issue;
        nameView.setText(issue.getName());
        // The date shows only when the settings ask for it and the issue has one; otherwise the
        // text is empty. Further down, an acquired issue shows no price.
        issueTextView.setText(AppSettings.isIssueTextDate(getContext()) && issue.getPublicationDate() != null
                ? AppSettings.getIssueDateFormat(getContext()).format(issue.getPublicationDate()) : "");
        ((TextView) extraInfoView).setText(issue.isAcquired() ? "" : KioskKitProductController.getInstance().getFormatedPriceForIssue(getContext(), issue));

        SourceKiosk content = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.CONTENT);
        SourceKiosk preview = IssueController.getBestSource(getContext(), issue, SourceInfo.SourceType.PREVIEW);
        // The state is chosen by priority: a download of either source shows downloading, even
        // over readable content. Next comes readable content, then the acquired label, and
        // otherwise the state is empty.
        if (isDownloading(content) || isDownloading(preview)) {
            stateView.setText(R.string.afdptek_issue_state_downloading);
        } else if (content != null && content.isReadable()) {
            stateView.setText(R.string.afdptek_issue_state_readable);
        } else {
            stateView.setText(issue.isAcquired() ? getContext().getString(R.string.afdptek_issue_state_acquired) : "");
        }

        // The old image is cleared first so the previous issue's cover does not linger while the
        // new one loads. The view is then pointed at the URL for this cell's cover size.
        if (!sameCover) {
            coverView.getAsyncImageView().setImageDrawable(null);
            coverView.getAsyncImageView().setUrl(CoverManager.getInstance(getContext()).getCoverURL(issue, getCoverSize()));
            coverView.getAsyncImageView().reload();
        }
    }

    private static boolean isDownloading(SourceKiosk source) {
        return source != null && source.isDownloading();
    }

    /**
     * Lists the actions the issue offers as it is now: the chosen one goes to the listener.
     */
    private void showActions() {
        // With no issue or no listener, no dialog opens.
        if (issue == null || issueViewListener == null) {
            return;
        }
        // The issue is captured so that the dialog acts on the issue it lists, even if setIssue
        // changes the cell before a choice is made.
        final IssueKiosk shownIssue = issue;
        SourceKiosk content = IssueController.getBestSource(getContext(), shownIssue, SourceInfo.SourceType.CONTENT);
        SourceKiosk preview = IssueController.getBestSource(getContext(), shownIssue, SourceInfo.SourceType.PREVIEW);
        // Each action is kept as its string resource id, which serves both as the label and as the
        // key for the choice; list order is insertion order.
        final List<Integer> actions = new ArrayList<>();
        if (content != null && content.isReadable()) {
            actions.add(R.string.afdptek_issue_action_read);
        }
        // Cancel and download never appear together. Download is offered only for acquired content
        // that is present, not readable and not downloading. For example, an acquired issue with
        // unread content and no download running gets Download.
        if (isDownloading(content) || isDownloading(preview)) {
            actions.add(R.string.afdptek_issue_action_cancel);
        } else if (content != null && !content.isReadable() && shownIssue.isAcquired()) {
            actions.add(R.string.afdptek_issue_action_download);
        }
        // Buy is offered only for an issue not yet acquired, and Preview only if that issue also
        // has a preview source.
        if (!shownIssue.isAcquired()) {
            actions.add(R.string.afdptek_issue_action_buy);
            if (preview != null) {
                actions.add(R.string.afdptek_issue_action_preview);
            }
        }
        // Delete is offered when either source is readable.
        if ((content != null && content.isReadable()) || (preview != null && preview.isReadable())) {
            actions.add(R.string.afdptek_issue_action_delete);
        }
        String[] labels = new String[actions.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getContext().getString(actions.get(i));
        }
        // When no action applies, the list is empty and the dialog still opens with the issue's
        // name as its title.
        new AlertDialog.Builder(getContext()).setTitle(shownIssue.getName()).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int action = actions.get(which);
                if (action == R.string.afdptek_issue_action_read) {
                    issueViewListener.onRead(shownIssue);
                } else if (action == R.string.afdptek_issue_action_cancel) {
                    issueViewListener.onCancelDownload(shownIssue);
                } else if (action == R.string.afdptek_issue_action_download) {
                    issueViewListener.onDownload(shownIssue);
                } else if (action == R.string.afdptek_issue_action_buy) {
                    issueViewListener.onBuy(shownIssue);
                } else if (action == R.string.afdptek_issue_action_preview) {
                    issueViewListener.onPreview(shownIssue);
                } else {
                    issueViewListener.onDelete(shownIssue);
                }
            }
        }).show();
    }
}
