/*
 * Drives an IssueController subclass, joined to the kiosk kit controller and the download manager,
 * against the local server started by Connections. Setup resets user data, points downloads at the
 * kiosk's issue folders and records every download and controller callback as a string in one
 * shared event list. It then connects and blocks until nine issues are listed. Tests start
 * downloads and inspect the event list, meaning the progress values, the downloaded or error
 * entries and the files unpacked into the issue's folder. MULTI_PART_ACCESS is static and shared,
 * so a test that turns it on resets it in a finally block.
 */
package com.ralvavan.dp.kioskwidgets.issues;

import static com.ralvavan.dp.connection.Connections.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo.SourceKind;
import com.ralvavan.dp.connection.model.SourceInfo.SourceType;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A shelf of issues as the application makes one (its issue controller joined to the kiosk kit,
 * downloads in the kiosk's issue folders) against the publishing-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueControllerTest {

    /**
     * Every stored issue, refreshed title by title; the reader not opened.
     */
    static class Shelf extends IssueController {

        /**
         * Only the context reaches the superclass; the kiosk kit controller is used through the
         * inherited _kkController.
         */
        Shelf(Context context) {
            super(context);
        }

        @Override
        protected void updateIssues() {
            // Requests issues one title at a time from the titles already stored, so with no
            // stored titles no request is made.
            for (Title title : _kkController.getTitles()) {
                _kkController.requestIssuesForTitleWithId(title.getId(), null, null, null, true, 0, 0);
            }
        }

        @Override
        protected List<Issue> getIssues() {
            // Every stored issue is returned whatever its title, so the shelf lists the issues of
            // all titles together.
            return _kkController.getAllIssues();
        }

        @Override
        public void onReaderCalled(Activity activity, IssueKiosk issueKiosk, String sourceId, String zaveId, String documentPath, Map<String, Object> extras) {
        }

        @Override
        protected TaskInfo getTaskInfoDownloader(IssueKiosk issueKiosk, boolean isPreview) {
            // The task's progress and success texts are both named after the issue being
            // downloaded.
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.setProgressing("Downloading", issueKiosk.getName(), null);
            taskInfo.setSuccess(issueKiosk.getName(), "Ready to read", null, null, null, null);
            return taskInfo;
        }
    }

    private Application _application;
    private Shelf _shelf;
    /**
     * Listener callbacks append to this list while the test thread polls and reads it, hence a
     * copy-on-write list.
     */
    private final List<String> _events = new CopyOnWriteArrayList<>();

    @Before
    public void openTheShelf() throws Exception {
        Connections.server();
        Connections.helper().resetUserData();
        // the kiosk kit as it starts (the application's own start asks for the titles only and reads multi-part issues)
        KioskKitController.UPDATED_ONLY_TITLES = false;
        KioskKitController.MULTI_PART_ACCESS = false;
        _application = RuntimeEnvironment.getApplication();
        ZaveDownloadManager zaveDownloadManager = ZaveDownloadManager.getInstance(_application);
        // The tests find unpacked files with the same path builder given to the download manager
        // here.
        zaveDownloadManager.setZaveDestinationPathBuilder(KioskConstants::buildIssueFilePath);
        zaveDownloadManager.setTasksManagerNotifView(new TasksManagerNotifView(_application, android.R.drawable.stat_sys_download, "Downloading", "Downloads", null));
        // Each callback becomes a string such as "progress 50" or "downloaded <zaveId>", and the
        // tests search for these strings.
        zaveDownloadManager.addListener(new ZaveDownloadManager.ZaveDownloadListener() {
            @Override
            public void onZaveDownloadProgress(String zaveId, int progress) {
                _events.add("progress " + progress);
            }

            @Override
            public void onZaveDownloaded(String zaveId, HashMap<String, Object> params) {
                _events.add("downloaded " + zaveId);
            }

            @Override
            public void onZaveDownloadFailed(String zaveId, boolean cancelled, HashMap<String, Object> params) {
                _events.add((cancelled ? "cancelled " : "failed ") + zaveId);
            }
        });
        _shelf = new Shelf(_application);
        // The shelf is registered as a kiosk kit listener before connect() is called below.
        KioskKitController.getInstance(_application).addKioskKitControllerListener(_shelf);
        _shelf.initialize(_application, new IssueController.IssueControllerListener() {
            @Override
            public void onIssuesUpdated(List<IssueKiosk> issues) {
                _events.add("issues " + issues.size());
            }

            @Override
            public void onIssuesErrorOccurred(ConnectionError error) {
                _events.add("error " + error.getType());
            }

            @Override
            public void onLockUserInterface(boolean lock) {
            }
        }, null);
        KioskKitController.getInstance(_application).connect();
        // Every test starts from this full shelf of nine issues, since setup does not return until
        // the list reaches that size.
        await(() -> _shelf.getIssueKioskList().size() == 9);
    }

    private List<Integer> progress() {
        List<Integer> progress = new ArrayList<>();
        for (String event : _events) {
            if (event.startsWith("progress ")) {
                // substring(9) drops the 9-character prefix "progress ", so "progress 50" yields
                // 50.
                progress.add(Integer.valueOf(event.substring(9)));
            }
        }
        return progress;
    }

    @Test
    public void unpacksEveryPartOfAMultiPartIssueIntoOneFolder() {
        IssueKiosk issue = _shelf.getIssueKiosk("i105");
        // With multi-part access still off, no content source is found for i105, so null is
        // expected.
        assertNull(IssueController.getBestSource(_application, issue, SourceType.CONTENT));
        // The static flag is turned on only inside this try, and the finally block puts it back so
        // other tests see it off.
        KioskKitController.MULTI_PART_ACCESS = true;
        try {
            SourceKiosk source = IssueController.getBestSource(_application, issue, SourceType.CONTENT);
            assertEquals(SourceKind.MULTI_PART, source.getKind());

            _shelf.download(_application, issue, source.getId());
            // The download id is built from the issue and the source, and both the events and the
            // folder path are keyed by it.
            String zaveId = IssueController.getZaveId(issue, source.getId());
            await(() -> _events.contains("downloaded " + zaveId));

            File folder = new File(KioskConstants.buildIssueFilePath(_application, zaveId));
            assertTrue(new File(folder, "document.xml").exists());
            assertTrue(new File(folder, "part2/placeholder.txt").exists());
            assertTrue(progress().contains(50));
        } finally {
            KioskKitController.MULTI_PART_ACCESS = false;
        }
    }

    @Test
    public void aPaidIssueIsNotDownloaded() {
        IssueKiosk issue = _shelf.getIssueKiosk("i103");
        _shelf.download(_application, issue, IssueController.getBestSource(_application, issue, SourceType.CONTENT).getId());
        // The refused download reaches the controller listener as an IssueNotAcquiredError event.
        // Waiting on that event marks the end of the attempt.
        await(() -> _events.contains("error " + ConnectionError.ConnectionErrorType.IssueNotAcquiredError));

        assertFalse(KioskKitController.getInstance(_application).getIssue("i103").isAcquired());
        // No progress event at all shows the download never began.
        assertFalse(_events.stream().anyMatch(event -> event.startsWith("progress")));
    }
}
