/*
 * Sends pushes to the application as receive-action broadcasts and checks what they cause: a
 * notification for an alert message, and a background issue download for an issue message. Each
 * push goes through two steps. First the ordered broadcast is delivered on the main looper, then
 * the service the receiver started is built and run by hand, because Robolectric only records
 * started services. Setup resets the server's user data, sets the receiver's static notification
 * name, icon and launcher class (none), and gets the PushController instance before any push is
 * sent.
 */
package com.ralvavan.dp.kioskwidgets.push;

import static com.ralvavan.dp.connection.Connections.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.store.push.GoogleIntentService;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Pushes from the GCM stand-in reaching the kiosk's PushReceiver, as the application registers it
 * (PushController), with no launcher activity set.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private Application _application;

    @Before
    public void registerTheReceiver() throws Exception {
        Connections.server();
        Connections.helper().resetUserData();
        _application = RuntimeEnvironment.getApplication();
        // Issue downloads land in the kiosk's issue folders, where the second test looks for the
        // document.
        ZaveDownloadManager.getInstance(_application).setZaveDestinationPathBuilder(KioskConstants::buildIssueFilePath);
        PushReceiver.NOTIFICATION_APP_NAME = "Codes Rousseau";
        PushReceiver.NOTIFICATION_ICON_SMALL = android.R.drawable.stat_notify_chat;
        PushReceiver.NOTIFICATION_ACTIVITY_LAUNCHER_CLASS = null;
        PushController.getInstance(_application);
    }

    private void push(String key, String value) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra(key, value);
        _application.sendOrderedBroadcast(push, null);
        // Idling the main looper delivers the broadcast before the started service is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The next recorded started-service intent is used to create the service and give it one
        // start command.
        Robolectric.buildService(GoogleIntentService.class, shadowOf(_application).getNextStartedService()).create().startCommand(0, 1);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) _application.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void anAlertPushShowsANotification() {
        push("message", "alert The exam centre moves");
        // Polls until a notification with this id is posted.
        await(() -> notifications().getNotification(11721611) != null);

        Notification notification = notifications().getNotification(11721611);
        assertEquals("Codes Rousseau", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("(alert test)  The exam centre moves", notification.extras.getString(Notification.EXTRA_TEXT));

        // a push as the server sends it: its alert joins the notification
        push("aps", "{\"alert\":\"Magazine 5 is out\"}");
        // The same id is checked again with new text, so the second push replaces the first
        // notification's text rather than adding one.
        await(() -> "Magazine 5 is out".equals(notifications().getNotification(11721611).extras.getString(Notification.EXTRA_TEXT)));
    }

    @Test
    public void anIssuePushDownloadsTheIssueInTheBackground() {
        AtomicReference<Object> titles = new AtomicReference<>();
        KioskKitController.getInstance(_application).requestAllTitles((list, error) -> titles.set(list));
        // The titles are loaded and awaited first, so title t1 is already stored when the issue
        // push for it arrives.
        await(titles);

        push("message", "issue:i101:t1");
        File document = new File(KioskConstants.buildIssueFilePath(_application, "i101_s101"), "document.xml");
        // The download runs in the background, so the test polls until document.xml exists in the
        // folder for i101_s101.
        await(document::exists);

        // The download is expected to post a notification under a second id, separate from the
        // alert's.
        assertTrue(notifications().getNotification(11721612) != null);
    }
}
