/*
 * Tests KioskStatsManager against the stats service named by the kiosk's stat-type string, swapped
 * per test through a wrapped context. The setup starts the local server, links an account and
 * waits for the callback, then releases the StatsController singleton and clears the log, so each
 * test begins with no stats instance and no earlier log lines. The teardown resets the user data
 * to unlink. One test follows the user identifier from registration to logout; the other reads the
 * StatsController log tag back to check the order and text of the events sent.
 */
package com.ralvavan.dp.template.kiosk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.codesrousseau.codesrousseau.R;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.stats.StatsController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * KioskStatsManager as the kiosk calls it, with the stats service its setting names.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskStatsManagerTest {

    private Application _application;
    private ConnectionHelper _connectionHelper;
    /**
     * Shared by both tests; its id and name are set in the setup, and the name is the category of
     * every issue event.
     */
    private final Issue _issue = new Issue();

    @Before
    public void linkAnAccount() throws Exception {
        _application = RuntimeEnvironment.getApplication();
        Connections.server();
        _connectionHelper = Connections.helper();
        // connectWithUser reports through a callback that stores its ConnectionError in this
        // reference, which Connections.await is given to wait on.
        AtomicReference<ConnectionError> linked = new AtomicReference<>();
        _connectionHelper.connectWithUser("reader@example.com", "rousseau", linked::set);
        Connections.await(linked);
        // Both happen after the link, so each test starts without a stats instance and with a log
        // holding only its own lines.
        StatsController.releaseInstance();
        ShadowLog.clear();
        _issue.setId("i101");
        _issue.setName("Issue 101");
    }

    @After
    public void unlink() {
        _connectionHelper.resetUserData();
    }

    /** The application, with another stat type setting. */
    private Context withStatType(String type) {
        Resources base = _application.getResources();
        // Built from the application's own assets, metrics and configuration, it answers only the
        // stat-type id with the given value and defers every other string to the real resources.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.afdptek_public_stat_type ? type : super.getString(id);
            }
        };
        // Everything but getResources goes to the application, so the manager sees the swapped
        // setting while StatsController can still be looked up through _application.
        return new ContextWrapper(_application) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void theNamedServiceIsRegisteredAndTheUserIsKnownByTheSameIdFromStartToLogout() {
        // With the application's own setting, creating the manager leaves the controller
        // unregistered.
        KioskStatsManager.create(_application);
        assertFalse(StatsController.getInstance(_application).isRegisteredForStats());

        Context context = withStatType("atXiti");
        KioskStatsManager.create(context);
        KioskStatsManager kiosk = KioskStatsManager.getInstance(context);
        assertTrue(StatsController.getInstance(_application).isRegisteredForStats());
        // Registration gives a 32-character identifier; login keeps the same one and logout
        // empties it.
        String atStart = StatsController.getUserIdentifier();
        assertEquals(32, atStart.length());
        kiosk.launchApp(context);
        kiosk.trackPageView(context, "store");
        kiosk.trackIssueRead(context, _issue);
        kiosk.loginUser(context, "reader@example.com");
        assertEquals(atStart, StatsController.getUserIdentifier());
        kiosk.logoutUser(context, "reader@example.com");
        assertEquals("", StatsController.getUserIdentifier());
    }

    @Test
    public void withGoogleAnalyticsTheIssueAndAccountEventsGoToItsTracker() {
        Context context = withStatType("GoogleAnalytics");
        KioskStatsManager.create(context);
        KioskStatsManager kiosk = KioskStatsManager.getInstance(context);
        kiosk.trackIssueRead(context, _issue);
        kiosk.trackIssueDownload(context, _issue);
        kiosk.trackIssueReadPreview(context, _issue);
        kiosk.trackIssueDownloadPreview(context, _issue);
        kiosk.trackIssueRemove(context, _issue);
        kiosk.trackIssueBuy(context, _issue, "EUR");
        kiosk.loginUser(context, "reader@example.com");
        kiosk.logoutUser(context, "reader@example.com");

        // Only messages logged under the StatsController tag are kept, in order: six issue events
        // with the issue name as category and the action in call order, then login and logout
        // under Account; lines past the eighth are not compared.
        List<String> events = ShadowLog.getLogsForTag("StatsController").stream().map(log -> log.msg).collect(Collectors.toList());
        assertEquals(Arrays.asList("read", "download", "readPreview", "downloadPreview", "remove", "buy").stream()
                .map(action -> "sendEvent(\"Issue 101\", \"" + action + "\")").collect(Collectors.toList()), events.subList(0, 6));
        assertEquals(Arrays.asList("sendEvent(\"Account\", \"login\")", "sendEvent(\"Account\", \"logout\")"), events.subList(6, 8));
    }
}
