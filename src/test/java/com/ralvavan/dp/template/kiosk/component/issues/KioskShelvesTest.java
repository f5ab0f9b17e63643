/*
 * Exercises the main screen's Store and Library shelves. These tests check what a cover tap or an
 * action from an issue's list does: buy, preview, download with progress, read in the reader or
 * the player, delete, and cancel a queued download. A download listener added before each test
 * appends text events such as "i102_s102 downloaded", which the tests wait for. Cells are found by
 * issue name and looked up again after each wait, and dialogs by title. Tests that need the
 * Library link an account before the main screen starts.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.codesrousseau.codesrousseau.R;
import com.ralvavan.dp.connection.model.SourceInfo.SourceType;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.SampleReader;
import com.ralvavan.dp.template.kiosk.KioskScreens;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.ui.IssueCoverView;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.playerscreen.PlayerActivity;
import com.ralvavan.store.inapp.InAppStore;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The store and library shelves of the main screen, and what a tap on an issue does.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskShelvesTest {

    private KioskScreens _screens;
    /**
     * Written by the download listener and polled by waitFor; a CopyOnWriteArrayList lets the
     * polls iterate while events are added.
     */
    private final List<String> _downloads = new CopyOnWriteArrayList<>();

    @Before
    public void startTheProcess() throws Exception {
        // a screen where every cell of the grid shows
        RuntimeEnvironment.setQualifiers("w1000dp-h1600dp");
        _screens = new KioskScreens();
        // Each event is recorded as the zave id plus the progress, "downloaded", "cancelled" or
        // "failed". The tests match these exact strings.
        ZaveDownloadManager.getInstance(RuntimeEnvironment.getApplication()).addListener(new ZaveDownloadManager.ZaveDownloadListener() {
            @Override
            public void onZaveDownloadProgress(String zaveId, int progress) {
                _downloads.add(zaveId + " " + progress);
            }

            @Override
            public void onZaveDownloaded(String zaveId, HashMap<String, Object> params) {
                _downloads.add(zaveId + " downloaded");
            }

            @Override
            public void onZaveDownloadFailed(String zaveId, boolean cancelled, HashMap<String, Object> params) {
                _downloads.add(zaveId + (cancelled ? " cancelled" : " failed"));
            }
        });
    }

    @After
    public void endTheScreens() {
        _screens.close();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** @return The cell of the issue of that name, once it shows. */
    private static IssueView cell(Activity activity, String name) {
        // Waits until some view shows the name, then climbs its parents to the enclosing issue
        // cell.
        SampleReader.waitFor(() -> !SampleReader.withText(activity.getWindow().getDecorView(), name).isEmpty());
        View view = SampleReader.find(activity.getWindow().getDecorView(), name);
        while (!(view instanceof IssueView)) {
            view = (View) view.getParent();
        }
        return (IssueView) view;
    }

    private static String state(IssueView cell) {
        return ((TextView) cell.findViewById(R.id.issue_view_state)).getText().toString();
    }

    /** Chooses the action in the list of the cell's actions. */
    private static void choose(IssueView cell, int action) {
        // The info button opens a list dialog titled with the issue's name. The wanted action is
        // matched by its label, and an AssertionError lists the labels when none matches.
        cell.findViewById(R.id.issue_view_info).performClick();
        AlertDialog actions = KioskScreens.dialog(cell.getIssue().getName());
        CharSequence[] items = new CharSequence[actions.getListView().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (CharSequence) actions.getListView().getItemAtPosition(i);
            if (string(action).contentEquals(items[i])) {
                shadowOf(actions).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("No action " + string(action) + " in " + java.util.Arrays.toString(items));
    }

    private static Intent started() {
        Intent[] intent = new Intent[1];
        // Takes the next started intent, so a later call sees only activities started after it.
        SampleReader.waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** Downloads the issue of that name with a tap on its cover in the Library, then reads it with another: the activity started. */
    private Intent downloadFromTheLibraryAndRead(Activity main, String name, String zaveId) {
        SampleReader.find(main.getWindow().getDecorView(), "Library").performClick();
        cell(main, name).findViewById(R.id.issue_view_cover).performClick();
        // The first tap on a Library cover downloads the issue. Only once the cell shows the
        // readable state does a second tap open it.
        SampleReader.waitFor(() -> _downloads.contains(zaveId + " downloaded"));

        SampleReader.waitFor(() -> string(R.string.afdptek_issue_state_readable).equals(state(cell(main, name))));
        cell(main, name).findViewById(R.id.issue_view_cover).performClick();
        return started();
    }

    @Test
    public void theStoreListsTheIssuesWithCoversNamesAndPricesInAGridOrInPages() {
        // The price set for this product shows in the cell, formatted as currency.
        InAppStore.setPrice("com.codesrousseau.i202", "3");
        KioskMainTabActivity main = _screens.main();

        for (String name : new String[] {"Magazine 1: Priorities", "Magazine 2: Signs", "Magazine 3: Night driving", "Magazine 5: The exam",
                "Series 1: Basics", "Series 2: Signs", "Series 3: Exam", "Comic: At the crossing"}) {
            cell(main, name);
        }
        SampleReader.waitFor(() -> NumberFormat.getCurrencyInstance().format(3).contentEquals(
                ((TextView) cell(main, "Series 2: Signs").findViewById(R.id.issue_view_price)).getText()));
        SampleReader.waitFor(() -> ((IssueCoverView) cell(main, "Series 2: Signs").findViewById(R.id.issue_view_cover)).getAsyncImageView().getDrawable() != null);
        IssueView seriesSigns = cell(main, "Series 2: Signs");

        View parent = seriesSigns;
        while (!(parent instanceof ListIssueViewSwitcher)) {
            parent = (View) parent.getParent();
        }
        ListIssueViewSwitcher switcher = (ListIssueViewSwitcher) parent;
        // The grid shows the 8 issues listed above. The display-mode menu item switches to the
        // pager (child 1) with the same 8 issues, and a second click switches back to the grid.
        assertEquals(8, ((GridView) switcher.getChildAt(0)).getCount());
        shadowOf(main).clickMenuItem(R.id.actionbar_item_issue_fragment_display_mode);
        assertEquals(1, switcher.getDisplayedChild());
        assertEquals(8, ((ViewPager) switcher.getChildAt(1)).getAdapter().getCount());
        shadowOf(main).clickMenuItem(R.id.actionbar_item_issue_fragment_display_mode);
        assertEquals(0, switcher.getDisplayedChild());
    }

    @Test
    public void aTapBuysNothingFromTheStoreAndAPreviewDownloadsThenOpens() {
        KioskMainTabActivity main = _screens.main();
        // A Store cover tap neither opens anything within 500 ms nor acquires the issue.
        cell(main, "Series 2: Signs").findViewById(R.id.issue_view_cover).performClick();
        assertTrue(_screens.startsNone(500));
        assertFalse(KioskKitController.getInstance(main).getIssue("i202").isAcquired());

        IssueView exam = cell(main, "Series 3: Exam");
        // The first preview action downloads the preview. The same action again opens it in the
        // reader, with the preview's zave id as the extra.
        choose(exam, R.string.afdptek_issue_action_preview);
        SampleReader.waitFor(() -> _downloads.contains("i203_s203-preview downloaded"));
        choose(cell(main, "Series 3: Exam"), R.string.afdptek_issue_action_preview);
        Intent reader = started();
        assertEquals(ReaderPrivateActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("i203_s203-preview", reader.getStringExtra("ExtraUniqueZaveID"));
    }

    @Test
    public void theLibraryDownloadsAnIssueWithItsProgressReadsDeletesAndCancels() {
        KioskScreens.linkBeforeTheStart("reader@example.com", "rousseau");
        KioskMainTabActivity main = _screens.main();
        SampleReader.find(main.getWindow().getDecorView(), "Library").performClick();
        IssueView signs = cell(main, "Magazine 2: Signs");
        // With this account, the Library shows "Magazine 2: Signs" but not "Magazine 1:
        // Priorities".
        assertTrue(SampleReader.withText(main.getWindow().getDecorView(), "Magazine 1: Priorities").isEmpty());

        signs.findViewById(R.id.issue_view_cover).performClick();
        SampleReader.waitFor(() -> _downloads.contains("i102_s102 downloaded"));
        // Progress is reported from 0 to 100, the issue's folder gets its document.xml, and a
        // notification carries the issue's name.
        assertTrue(_downloads.contains("i102_s102 0"));
        assertTrue(_downloads.contains("i102_s102 100"));
        File folder = new File(KioskConstants.buildIssueFilePath(main, "i102_s102"));
        assertTrue(new File(folder, "document.xml").exists());
        assertTrue(shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
                .anyMatch(notification -> "Magazine 2: Signs".equals(notification.extras.getString(Notification.EXTRA_TITLE))));
        SampleReader.waitFor(() -> string(R.string.afdptek_issue_state_readable).equals(state(cell(main, "Magazine 2: Signs"))));

        cell(main, "Magazine 2: Signs").findViewById(R.id.issue_view_cover).performClick();
        Intent reader = started();
        assertEquals(ReaderPrivateActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("i102_s102", reader.getStringExtra("ExtraUniqueZaveID"));
        // Opening the issue in the reader marks it as read.
        assertTrue(KioskKitController.getInstance(main).getIssue("i102").isRead());

        // Delete makes the content source unreadable and removes the issue's folder.
        choose(cell(main, "Magazine 2: Signs"), R.string.afdptek_issue_action_delete);
        IssueKiosk issue = cell(main, "Magazine 2: Signs").getIssue();
        SampleReader.waitFor(() -> !IssueController.getBestSource(main, issue, SourceType.CONTENT).isReadable());
        assertFalse(folder.exists());

        // the download waits behind this task, and is cancelled
        CountDownLatch running = new CountDownLatch(1);
        // This task blocks on the latch, so the download posted after it stays queued and can be
        // cancelled before it starts.
        TasksManagerProxy.getInstance(RuntimeEnvironment.getApplication()).post(new Task<Void, Void, Void>() {
            @Override
            protected Void process(Void nothing) throws Exception {
                running.await();
                return null;
            }
        });
        cell(main, "Magazine 2: Signs").findViewById(R.id.issue_view_cover).performClick();
        SampleReader.waitFor(() -> string(R.string.afdptek_issue_state_downloading).equals(state(cell(main, "Magazine 2: Signs"))));
        // A tap while downloading asks for confirmation, and the positive button cancels the
        // download.
        cell(main, "Magazine 2: Signs").findViewById(R.id.issue_view_cover).performClick();
        KioskScreens.dialog(string(R.string.afdptek_dialog_title_warning)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SampleReader.idle(16);
        // Releasing the blocked task lets the queued download run into its cancellation, reported
        // as "cancelled"; no folder is left behind.
        running.countDown();
        SampleReader.waitFor(() -> _downloads.contains("i102_s102 cancelled"));
        assertFalse(ZaveDownloadManager.getInstance(main).isDownloading("i102_s102"));
        assertFalse(folder.exists());
    }

    @Test
    public void theComicOfTheLibraryOpensInThePlayer() {
        KioskScreens.linkBeforeTheStart("comics@example.com", "rousseau");
        // The comic issue opens in the player activity instead of the reader.
        assertEquals(PlayerActivity.class.getName(), downloadFromTheLibraryAndRead(_screens.main(), "Comic: At the crossing", "i204_s204").getComponent().getClassName());
    }

    @Test
    public void theMultiPartIssueOfTheLibraryOpensInTheReaderOnItsFirstPart() {
        KioskScreens.linkBeforeTheStart("reader@example.com", "rousseau");
        KioskMainTabActivity main = _screens.main();
        SampleReader.startImagePipeline(main);
        Intent read = downloadFromTheLibraryAndRead(main, "Magazine 5: The exam", "i105_s105");
        // The choreographer is paused before the reader is built, and the looper is then run for
        // 500 ms. The first part's "Cover" text must show by then.
        ShadowChoreographer.setPaused(true);
        ActivityController<ReaderPrivateActivity> reader = Robolectric.buildActivity(ReaderPrivateActivity.class, read).setup();
        SampleReader.idle(500);
        assertFalse(SampleReader.withText(reader.get().getWindow().getDecorView(), "Cover").isEmpty());
        // The reader built here is outside KioskScreens, so the test ends it itself.
        reader.pause().stop().destroy();
    }
}
