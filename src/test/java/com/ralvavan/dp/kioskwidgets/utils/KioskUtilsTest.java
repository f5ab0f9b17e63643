/*
 * Exercises kiosk utilities under Robolectric: the splash screen's start delay, the touch locker's
 * lock counting and listener, the cover manager's URL cache and its saved preferences, and the
 * document file manager's duplicate-download check. Tests that need the server start it through
 * Connections. The touch locker and the cover manager are reached as singletons, so their tests
 * reset that shared state first.
 */
package com.ralvavan.dp.kioskwidgets.utils;

import static com.ralvavan.dp.connection.Connections.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KioskUtilsTest {

    /**
     * A splash screen of the kiosk, whose main screen is only noted.
     */
    public static class Splash extends SplashscreenActivity {

        /**
         * Set by startMainActivity instead of opening a screen, so the test can tell when the
         * splash would move on.
         */
        boolean _mainActivityStarted;

        @Override
        protected View onCreateView() {
            return new View(this);
        }

        @Override
        protected void startMainActivity() {
            _mainActivityStarted = true;
        }
    }

    @Test
    public void theSplashStartsTheMainScreenOnceTheKioskIsUpdatedAndItsMinimumDelayIsOver() throws Exception {
        Connections.server();
        Connections.helper();
        KioskKitController.initHandler();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The kiosk update forces the start, yet the main screen must still wait out the minimum
        // delay.
        await(splash::isForceStartCalled);
        assertFalse(splash._mainActivityStarted);

        // Advancing the main looper by the splashscreen_minimum_delay resource lets the delayed
        // start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.getResources().getInteger(com.ralvavan.dp.kioskwidgets.R.integer.splashscreen_minimum_delay)));
        assertTrue(splash._mainActivityStarted);
    }

    @Test
    public void theTouchLockTellsItsListenerOfEachChange() {
        TouchLocker touchLocker = TouchLocker.getInstance();
        List<Boolean> changes = new CopyOnWriteArrayList<>();
        // The locker is shared, so its count is reset so the test starts from unlocked.
        touchLocker.resetLockCount();
        touchLocker.setListener(changes::add);
        try {
            // Only the change from unlocked to locked and back is reported. Two locks and two
            // unlocks give true, false, true, false, and the listener hears just [true, false].
            assertTrue(touchLocker.lock());
            assertFalse(touchLocker.lock());
            assertTrue(touchLocker.isLocked());
            assertTrue(touchLocker.unlock());
            assertFalse(touchLocker.unlock());
            assertEquals(Arrays.asList(true, false), changes);
        } finally {
            // Clears the listener so the shared locker no longer holds this test's list.
            touchLocker.setListener(null);
        }
    }

    @Test
    public void coverUrlsAreCachedByIssueVersionAndSaved() throws Exception {
        Connections.helper();
        Application application = RuntimeEnvironment.getApplication();
        // The manager keeps the first context it is given: this test's application must be it.
        Field instance = CoverManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // With the static instance cleared, the next getInstance builds a new manager with this
        // application.
        instance.set(null, null);
        CoverManager coverManager = CoverManager.getInstance(application);
        Issue issue = new Issue();
        issue.setId("i101");
        issue.setCoverId("i101");
        issue.setVersion("1");
        Point size = new Point(60, 80);

        String url = coverManager.getCoverURL(issue, size);
        assertEquals(KioskKitController.getInstance(application).getImageUrl("i101", size), url);
        // The cache key joins id, version and size with '*'. For id i101, version 1 and size 60 by
        // 80 (written together as 6080), the key is i101*1*6080.
        assertEquals("i101*1*6080", coverManager.getAvailableCoverId("i101"));
        coverManager.save();
        // save writes each cached key with its URL to the CoverSharedPreferences file.
        assertEquals(url, application.getSharedPreferences("CoverSharedPreferences", Context.MODE_PRIVATE).getString("i101*1*6080", null));

        issue.setVersion("2");
        coverManager.getCoverURL(issue, size);
        // Once the version becomes 2, the old key is dropped and i101*2*6080 is cached, so only
        // the latest version's cover URL is kept.
        assertFalse(coverManager.containsCoverURL("i101*1*6080"));
        assertTrue(coverManager.containsCoverURL("i101*2*6080"));
    }

    @Test
    public void aDocumentIsDownloadedOnceIntoTheCache() throws Exception {
        Connections.server();
        DocumentFileManager documentFileManager = DocumentFileManager.getInstance(RuntimeEnvironment.getApplication());

        // The first call starts the download and returns true. The same key asked for again right
        // after returns false.
        assertTrue(documentFileManager.downloadFile("cover-i101", "http://127.0.0.1:18231/images?id=i101", "i101.png"));
        assertFalse(documentFileManager.downloadFile("cover-i101", "http://127.0.0.1:18231/images?id=i101", "i101.png"));
        // Polls until the key is no longer pending before checking that the file exists.
        await(() -> !documentFileManager.isPendingDownload("cover-i101"));

        assertTrue(documentFileManager.documentFileExist("i101.png"));
    }
}
