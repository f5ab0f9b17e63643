/*
 * A fragment that shows one kiosk shelf: the store (available issues) or the library (acquired
 * issues), chosen by the "section_type" argument. onCreate gets the shared AllIssuesController,
 * reads the arguments, tracks a page view and registers for tab changes. onCreateView builds an
 * IssuesLayout and shows either a loading spinner or the content. The controller then calls back
 * through onIssuesUpdated to swap the spinner for the content and push fresh lists. Taps on an
 * issue go through onIssueTapped, which picks read, preview, download, cancel or buy from the
 * state of the issue's best sources. A static cache of tinted state-list icons is kept alongside.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.template.kiosk.controller.AllIssuesController;
import com.ralvavan.dp.template.kiosk.controller.IssueGridClickHandler;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.support.KioskDrawables;
import com.ralvavan.dp.template.kiosk.support.KioskStatsManager;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.graphics.DrawableTinter;
import com.ralvavan.framework.utils.view.ViewUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.codesrousseau.codesrousseau.R;

import java.util.HashMap;
import java.util.List;

public class IssuesFragment extends Fragment implements IssueController.IssueControllerListener, KioskDialogListener, IssueView.IssueViewListener {

    /**
     * Static, so it is shared by every instance and outlives each fragment. Keys are the resource
     * id as a String; this class only ever adds entries.
     */
    public static HashMap<String, Drawable> drawableCache = new HashMap<>();

    ProgressBar loadingSpinner;
    IssuesLayout issuesLayout;
    FrameLayout contentLayout;

    AllIssuesController issueController;

    IssueGridClickHandler.ShelfMode sectionType;

    /**
     * Registered in onCreate and removed in onDestroy. It only acts when the tab being switched to
     * is this fragment's own section.
     */
    private KioskMainTabActivity.SectionChangeListener sectionChangeListener = new KioskMainTabActivity.SectionChangeListener() {
        @Override
        public void onSectionChanged(IssueGridClickHandler.ShelfMode shelfMode) {
            // si l'activité est sur l'onglet ...
            if (sectionType == shelfMode) {
                // et que le contenu est affiché ...
                if (contentLayout.getVisibility() == View.VISIBLE) {
                    // et qu'il n'y a rien à afficher
                    if (getIssues().isEmpty()) {
                        // on passe au spinner
                        ViewUtils.crossFade(getActivity(), loadingSpinner, contentLayout);
                    }
                }
            }
        }
    };


    protected int sourceIndex = -1;

    /**
     * Resolved from the "issue_id" argument through the controller. It stays null when there is no
     * bundle or no key.
     */
    protected IssueKiosk selectedIssue = null;

    /**
     * Stays -1 until readArguments runs. After that it is 20 when there are no arguments, or
     * whatever "display_mode" holds, which is 0 if the key is missing.
     */
    protected int displayMode = -1;

    /**
     * When true, the first view creation shows the spinner even if the controller already holds
     * issues.
     */
    protected boolean forceSpinner = false;

    public IssuesFragment() {
        super();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        // The controller finds the selected issue of the arguments.
        issueController = AllIssuesController.getInstance(getActivity());
        // Must come after the controller is assigned, because readSelectedIssue looks the issue id
        // up on issueController. With the two lines swapped, an "issue_id" argument would hit a
        // null controller.
        readArguments(getArguments());

        // Only STORE is logged as "store"; every other section value, including null, is logged as
        // "library".
        KioskStatsManager.getInstance(getActivity()).trackPageView(getActivity(), sectionType == IssueGridClickHandler.ShelfMode.STORE ? "store" : "library");

        issueController.initialize(getActivity(), null, this);

        // The matching removeListener in onDestroy keeps the dispatcher from holding on to a
        // destroyed fragment.
        DispatchListenersManager.getInstance().addListener(KioskMainTabActivity.SectionChangeListener.class, sectionChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DispatchListenersManager.getInstance().removeListener(KioskMainTabActivity.SectionChangeListener.class, sectionChangeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.issue_fragment, container, false);

        // For a retained fragment that is recreating its view, the old IssuesLayout is still
        // referenced here. Its state is captured into a new bundle so that restoreState below
        // carries it over to the replacement layout.
        if (getRetainInstance() && savedInstanceState == null && issuesLayout != null) {
                Bundle bundle = new Bundle();
                issuesLayout.saveState(bundle);
                savedInstanceState = bundle;
        }

        // Create and configure the IssuesLayout
        issuesLayout = new IssuesLayout(getActivity(), sectionType, this);
        // The library shelf gets a hint pointing the user to the store tab. Every other section
        // gets the generic empty text.
        issuesLayout.setEmptyMessage(getString(sectionType == IssueGridClickHandler.ShelfMode.LIBRARY ? com.ralvavan.dp.kioskwidgets.R.string.use_the_store_tab_to_purchase_issues__they_will_then_appear_in_your_library_ : R.string.afdptek_issues_empty));

        issuesLayout.setDisplayMode(displayMode);
        issuesLayout.restoreState(savedInstanceState);
        // The controller is a shared instance, so its callbacks are pointed back at this fragment
        // each time a view is built.
        issueController.setIssuesControllerListener(this);
        issueController.setKioskDialogListener(this);


        issuesLayout.setIssues(getIssues());
        issuesLayout.setSelectedIssue(selectedIssue);

        loadingSpinner = (ProgressBar) root.findViewById(R.id.issue_fragment_loading_spinner);
        contentLayout = (FrameLayout) root.findViewById(R.id.issue_fragment_main_content_linearlayout);

        contentLayout.addView(issuesLayout);

        // This tests the controller's whole list, not the section's list. Example: no acquired
        // issues but three available ones means the library tab opens on its content with the
        // empty message, not on the spinner.
        boolean bShowSpinner = issueController.getIssueKioskList().isEmpty() || forceSpinner;
        contentLayout.setVisibility(bShowSpinner ? View.GONE : View.VISIBLE);
        loadingSpinner.setVisibility(bShowSpinner ? View.VISIBLE : View.GONE);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Add the display mode toggle to the action bar.
        if (menu.findItem(R.id.actionbar_item_issue_fragment_display_mode) == null) {
            Drawable drawableGrid = KioskDrawables.getTintedDrawable(getActivity(), R.drawable.issue_fragment_grid);
            Drawable drawablePage = KioskDrawables.getTintedDrawable(getActivity(), R.drawable.issue_fragment_page);
            // Layer 0 is the grid icon and layer 1 is the page icon. onPrepareOptionsMenu jumps
            // between them with startTransition(0).
            TransitionDrawable switcherDrawable = new TransitionDrawable(new Drawable[]{drawableGrid, drawablePage});
            switcherDrawable.setCrossFadeEnabled(true);

            // Placed in CATEGORY_CONTAINER order and always shown in the action bar, using the
            // store string as its title.
            MenuItem menuItem = menu.add(Menu.NONE, R.id.actionbar_item_issue_fragment_display_mode, Menu.CATEGORY_CONTAINER, com.ralvavan.dp.kioskwidgets.R.string.store);
            menuItem.setIcon(switcherDrawable);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.actionbar_item_issue_fragment_display_mode);

        // Set the toggle option icon based on the current display mode.
        if (issuesLayout == null || (issuesLayout.getDisplayMode() == 20)) {
            TransitionDrawable drawable = (TransitionDrawable) menuItem.getIcon();
            drawable.startTransition(0);
        }

        // The section is re-read from the arguments each time. ANDing with the current visibility
        // means an item already hidden stays hidden, and on any non-STORE shelf it is always
        // hidden.
        menuItem.setVisible(menuItem.isVisible() && (getSectionType() == IssueGridClickHandler.ShelfMode.STORE));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean bResult = false;

        if (menuItem.getItemId() == R.id.actionbar_item_issue_fragment_display_mode) {
            // Toggle between display modes 20 and 21
            issuesLayout.setDisplayMode((issuesLayout.getDisplayMode() == 20) ? 21 : 20);
            // Invalidating the menu makes onPrepareOptionsMenu run again, so the icon follows the
            // new mode.
            getActivity().supportInvalidateOptionsMenu();
            bResult = true;
        } else {
            bResult = super.onOptionsItemSelected(menuItem);
        }
        return bResult;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart, onResume, onPause and onStop each call the superclass first and then forward
        // the same event to the shared controller.
        issueController.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        issueController.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        issueController.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        issueController.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // The layout's state goes into the same bundle that onCreateView later passes to
        // restoreState.
        issuesLayout.saveState(outBundle);
    }

    /**
     * Public, so it can be called again with a new bundle. refreshLayout then pushes the new
     * display mode and selection into an existing layout. forceSpinner is false when the bundle is
     * null or lacks the key.
     */
    public void readArguments(Bundle bundle) {
        sectionType = readSectionType(bundle);
        selectedIssue = readSelectedIssue(bundle);
        displayMode = readDisplayMode(bundle);
        forceSpinner = bundle != null && bundle.getBoolean("force_spinner", false);

        refreshLayout();
    }

    /**
     * Does nothing before onCreateView. In that case onCreateView applies the same fields when it
     * builds the layout.
     */
    protected void refreshLayout() {
        if (issuesLayout != null) {
            issuesLayout.setDisplayMode(displayMode);
            issuesLayout.setSelectedIssue(selectedIssue);
        }
    }

    /**
     * Reads the current arguments instead of the sectionType field.
     */
    private IssueGridClickHandler.ShelfMode getSectionType() {
        return readSectionType(getArguments());
    }

    /**
     * STORE is the default only when there is no bundle at all. A bundle without "section_type"
     * yields null, and getIssues then treats the shelf as the store.
     */
    private IssueGridClickHandler.ShelfMode readSectionType(Bundle bundle) {
        IssueGridClickHandler.ShelfMode result = IssueGridClickHandler.ShelfMode.STORE;
        if (bundle != null) {
            result = (IssueGridClickHandler.ShelfMode)bundle.getSerializable("section_type");
        }
        return result;
    }

    /**
     * Defaults to 20 only without a bundle; getInt returns 0 when the key is absent.
     */
    private int readDisplayMode(Bundle bundle) {
        int displayMode = 20;
        if (bundle != null) {
            displayMode = bundle.getInt("display_mode");
        }
        return displayMode;
    }

    private IssueKiosk readSelectedIssue(Bundle bundle) {
        IssueKiosk result = null;
        String selectedIssueKey = null;

        if (bundle != null) {
            selectedIssueKey = bundle.getString("issue_id");
        }

        // If we have a key for the selected issue, try
        // to find a matching issue in the current issue list.
        if (selectedIssueKey != null ) {
            result = issueController.getIssueKiosk(selectedIssueKey);
        }

        return result;
    }


    /**
     * LIBRARY shows acquired issues. Any other value, null included, shows the available issues.
     */
    private List<IssueKiosk> getIssues() {
        return ((sectionType == IssueGridClickHandler.ShelfMode.LIBRARY) ? issueController.getAcquiredIssues() : issueController.getAvailableIssues());
    }

    /**
     * Answering yes cancels the download of the given source id. Answering no or dismissing the
     * dialog leaves it running.
     */
    private void confirmCancelDownload(final IssueKiosk kiosk, final String sourceId) {
        DialogUtils.showSimpleQuestionDial(getActivity(),
                android.R.drawable.ic_dialog_alert,
                getString(R.string.afdptek_dialog_title_warning),
                getString(R.string.afdptek_dialog_text_cancel_download),
                getString(android.R.string.yes),
                getString(android.R.string.no), new DialogUtils.SimpleQuestionListener() {
                    @Override
                    public void dialogResponse(boolean b, Object o) {
                        if (b) {
                            issueController.cancelDownload(getActivity(), kiosk, sourceId);
                        }
                    }

                    @Override
                    public void dialogCancelled(Object o) {
                    }
                });
    }

    // region : IssuesControlListener
    @Override
    public void onIssuesUpdated(List<IssueKiosk> list) {
        // The shared controller can call back while this fragment is detached, when getActivity
        // returns null. Such updates are dropped.
        if (isAdded()) {

            // Switch from the spinner to the content once all titles are updated or issues exist,
            // also while the content is still fading out to the spinner.
            boolean showContentLayout = issueController.allTitlesUpdated() || !getIssues().isEmpty();
            // Example: on an empty library while titles are still loading, the spinner stays. Once
            // allTitlesUpdated is true, the content fades in showing the empty message.
            if (showContentLayout) {
                if (loadingSpinner.getVisibility() == View.VISIBLE) {
                    ViewUtils.crossFade(getActivity(), contentLayout, loadingSpinner);
                }
            }
            // The list is pushed even while the spinner is up, so the content is current when it
            // is revealed.
            issuesLayout.setIssues(getIssues());
        }
    }

    @Override
    public void onIssuesErrorOccurred(ConnectionError connectionError) {
    }

    @Override
    public void onLockUserInterface(boolean lock) {
        // Drives a shared TouchLocker, so each lock request needs a matching unlock request from
        // the controller.
        if (lock) {
            TouchLocker.getInstance().lock();
        } else {
            TouchLocker.getInstance().unlock();
        }
    }
    // endregion : IssuesControlListener

    // region : Caching OptionMenu Icons
    private static Drawable createIconDrawable(Context ctx, int resId) {
        // Builds one icon in three tints. A StateListDrawable uses the first state that matches,
        // so pressed comes before enabled, and the wildcard last catches the disabled case.
        int colorNormal = ctx.getResources().getColor(R.color.afdptek_public_issue_panel_button_text_color);
        int colorPressed = ctx.getResources().getColor(R.color.afdptek_public_issue_panel_button_text_color_pressed);
        int colorDisabled = ctx.getResources().getColor(R.color.afdptek_public_issue_panel_button_text_color_disabled);
        Drawable drawableNormal = DrawableTinter.tintDrawable(ctx, colorNormal, resId);
        Drawable drawablePressed = DrawableTinter.tintDrawable(ctx, colorPressed, resId);
        Drawable drawableDisabled = DrawableTinter.tintDrawable(ctx, colorDisabled, resId);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
        states.addState(new int[]{android.R.attr.state_enabled}, drawableNormal);
        states.addState(StateSet.WILD_CARD, drawableDisabled);
        return states;
    }

    /**
     * Returns null for a non-positive id or a null context. Otherwise the icon is built once per
     * id, using the first caller's context, and every later caller gets that same Drawable.
     */
    public static Drawable getCachedDrawable(Context ctx, int resId) {
        Drawable ret = null;

        if ((resId > 0) && (ctx != null)) {
            if (!drawableCache.containsKey(String.valueOf(resId))) {
                drawableCache.put(String.valueOf(resId), createIconDrawable(ctx, resId));
            }

            ret = drawableCache.get(String.valueOf(resId));
        }

        return ret;
    }
    // endregion : Caching OptionMenu Icons

    // region : IssueView.IssueViewListener
    @Override
    public void readIssue(@NonNull IssueKiosk kiosk) {
        // Does nothing when the issue has no content source. The read is tracked only when one is
        // attempted.
        SourceKiosk contentSource = IssueController.getBestSource(getActivity(), kiosk, SourceInfo.SourceType.CONTENT);
        if (contentSource != null) {
            KioskStatsManager.getInstance(getActivity()).trackIssueRead(getActivity(), kiosk);
            issueController.read(getActivity(), kiosk, contentSource.getId(), null);
        }
    }

    @Override
    public void downloadIssue(@NonNull IssueKiosk kiosk) {
        // Same rule as readIssue: no content source means no tracking and no download.
        SourceKiosk contentSource = IssueController.getBestSource(getActivity(), kiosk, SourceInfo.SourceType.CONTENT);
        if (contentSource != null) {
            KioskStatsManager.getInstance(getActivity()).trackIssueDownload(getActivity(), kiosk);
            issueController.download(getActivity(), kiosk, contentSource.getId());
        }
    }

    @Override
    public void cancelDownload(@NonNull IssueKiosk kiosk) {
        // The content download is checked first. If content and preview are both downloading, only
        // the content cancel is offered, and only after confirmation.
        final SourceKiosk contentSourceKiosk = IssueController.getBestSource(getActivity(), kiosk, SourceInfo.SourceType.CONTENT);
        final SourceKiosk previewSourceKiosk = IssueController.getBestSource(getActivity(), kiosk, SourceInfo.SourceType.PREVIEW);

        if (contentSourceKiosk != null && contentSourceKiosk.isDownloading()) {
            confirmCancelDownload(kiosk, contentSourceKiosk.getId());
        } else if (previewSourceKiosk != null && previewSourceKiosk.isDownloading()) {
            confirmCancelDownload(kiosk, previewSourceKiosk.getId());
        }
    }

    @Override
    public void onIssueTapped(@NonNull IssueKiosk kiosk) {
        // Connectivity and storage are sampled once per tap. The preview branch below ignores
        // both.
        boolean hasInternetConnection = Internet.checkInternetConnection(getActivity());
        boolean isExternalStorageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        SourceKiosk contentSourceKiosk = IssueController.getBestSource(getActivity(), kiosk, SourceInfo.SourceType.CONTENT);
        SourceKiosk previewSourceKiosk = IssueController.getBestSource(getActivity(), kiosk, SourceInfo.SourceType.PREVIEW);

        // If the preview is downloading ...
        if (previewSourceKiosk != null && previewSourceKiosk.isDownloading()) {
            // and it's readable ...
            if (previewSourceKiosk.isReadable()) {
                    // start reading the preview
                    previewIssue(kiosk);
            } else {
                // This goes through cancelDownload, which prefers a downloading content source
                // over the preview.
                cancelDownload(kiosk);
            }
        }

        // else, if a content source is available and the device has external storage mounted
        else if (contentSourceKiosk != null && isExternalStorageMounted) {
            // opens it if it's downloaded
            if (contentSourceKiosk.isReadable()) {
                readIssue(kiosk);
            } else if (contentSourceKiosk.isDownloading()) {
                cancelDownload(kiosk);
            } else if (kiosk.isAcquired() && hasInternetConnection) {
                downloadIssue(kiosk);
            } else if (hasInternetConnection) {
                buyIssue(kiosk);
            }
        }
    }

    @Override
    public void runWhenReady(@Nullable Runnable runnable) {
        // The runnable, possibly null, is handed to the controller together with the request to
        // raise its issues limit.
        issueController.increaseIssuesLimit(runnable);
    }

    @Override
    public void buyIssue(@NonNull IssueKiosk kiosk) {
        issueController.buy(getActivity(), kiosk);
    }

    @Override
    public void previewIssue(@NonNull IssueKiosk kiosk) {
        // A preview that is already downloading is left alone, so repeated taps never start a
        // second download.
        SourceKiosk previewSourceKiosk = IssueController.getBestSource(getActivity(), kiosk, SourceInfo.SourceType.PREVIEW);

        // If this issue has a preview, start displaying it or downloading it
        if (previewSourceKiosk != null) {
            if (previewSourceKiosk.isReadable()) {
                KioskStatsManager.getInstance(getActivity()).trackIssueReadPreview(getActivity(), kiosk);
                issueController.read(getActivity(), kiosk, previewSourceKiosk.getId(), null);
            } else if (!previewSourceKiosk.isDownloading()) {
                KioskStatsManager.getInstance(getActivity()).trackIssueDownloadPreview(getActivity(), kiosk);
                issueController.download(getActivity(), kiosk, previewSourceKiosk.getId());
            }
        }
    }

    @Override
    public void deleteIssue(@NonNull IssueKiosk kiosk) {
        // Removal is tracked before the controller's deleteZaves runs.
        KioskStatsManager.getInstance(getActivity()).trackIssueRemove(getActivity(), kiosk);
        issueController.deleteZaves(kiosk);
    }

    @Override
    public void showInfoDialog(int iconId, String title, String messageText, DialogUtils.SimpleQuestionListener listener) {
        // getString and getActivity need an attached fragment, so the dialog is skipped while
        // detached.
        if (isAdded()) {
            DialogUtils.showSimpleQuestionDial(getActivity(), iconId, title, messageText,
                    getString(android.R.string.yes), getString(android.R.string.no),
                    listener, null);
        }
    }
    // endregion : IssueView.IssueViewListener
}
