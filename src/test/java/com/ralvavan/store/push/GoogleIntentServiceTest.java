package com.ralvavan.store.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.PushNotificationListener;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleIntentServiceTest {

    @Test
    public void aPushIntentIsDecodedForTheRegisteredListener() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AtomicReference<PushData> received = new AtomicReference<>();
        PushNotificationListener listener = received::set;
        PushListenersManager.addListener(listener);
        try {
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
            push.putExtra("aps", "{\"alert\":\"Magazine 5 is out\",\"content-available\":true}");
            push.putExtra("issueId", " i105 ");
            push.putExtra("titleId", "t1");
            push.putExtra("subscriber", "true");
            push.putExtra("date_sent", "1714521600000");
            application.sendOrderedBroadcast(push, null);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(application).getNextStartedService();
            Robolectric.buildService(GoogleIntentService.class, started).create().startCommand(0, 1);

            for (long end = System.currentTimeMillis() + 10_000; received.get() == null; Thread.sleep(5)) {
                if (System.currentTimeMillis() > end) {
                    fail("No push received");
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            PushData pushData = received.get();
            assertEquals("Magazine 5 is out", pushData.getMessage());
            assertTrue(pushData.isContentAvailable());
            assertEquals("i105", pushData.getIssueId());
            assertEquals("t1", pushData.getTitleId());
            assertTrue(pushData.isSubscriber());
            assertEquals(1714521600000L, pushData.getSendingDate().getTime());
        } finally {
            PushListenersManager.removeListener(listener);
        }
    }
}
