package com.ralvavan.dp.template.kiosk;

import static com.ralvavan.dp.reader.SampleReader.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.codesrousseau.run.ClockHost;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.reader.SampleReader;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.activities.LauncherActivity;
import com.ralvavan.dp.template.kiosk.activities.SplashscreenActivity;
import com.ralvavan.dp.template.kiosk.controller.AllIssuesController;
import com.ralvavan.dp.template.kiosk.controller.KioskSessionManager;
import com.ralvavan.events.DispatchListenersManager;

import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The kiosk's screens as a phone shows them, against the publishing-server stand-in: the launcher,
 * then each screen that the shown one starts; the clock host of the splash screen on this machine.
 */
public class KioskScreens {

    /** The splash screen's minimum time for the tests, in ms (four times that in demo mode). */
    public static final long START_DELAY = 250;

    /**
     * Taken when the screens are made, so close() can put back the selector that was default then.
     */
    private final ProxySelector _proxySelector = ProxySelector.getDefault();
    /**
     * Every controller shown, in order; the last one is the top. close() ends those not yet
     * destroyed.
     */
    private final List<ActivityController<? extends Activity>> _shown = new ArrayList<>();

    /**
     * A process as the application starts it: the connection layer and the kiosk's singletons are
     * made again for this test's application (no account is linked), and the clock host is on time.
     */
    public KioskScreens() throws Exception {
        // The server is up and the clock on time for each process, whatever an earlier test set.
        Connections.server().setDown(false);
        ClockHost.answerWithOffset(0);
        set(ConnectionHelper.class, "sInstance", null);
        // These static singletons are nulled so that their getInstance makes them again for this
        // test's application instead of keeping the previous one.
        for (Class<?> type : new Class<?>[] {AllIssuesController.class, KioskSessionManager.class}) {
            set(type, "instance", null);
        }
        set(SplashscreenActivity.class, "START_DELAY", START_DELAY);
        // Listeners and a touch lock left by an earlier test would otherwise carry over into this
        // one.
        DispatchListenersManager.releaseInstance();
        TouchLocker.getInstance().resetLockCount();
        // the storage of the device is there, as the shelves need it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the image pipeline, started as the reader finds it
        SampleReader.startImagePipeline(RuntimeEnvironment.getApplication());
    }

    /**
     * Static fields only, since the target is null; private ones are made accessible, and a boxed
     * value such as START_DELAY is unboxed for a primitive field.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Ends the screens shown, and gives the hosts outside this machine back. */
    public void close() {
        // Screens that show() already destroyed are skipped, so each one ends once.
        for (ActivityController<? extends Activity> shown : _shown) {
            if (!shown.get().isDestroyed()) {
                shown.pause().stop().destroy();
            }
        }
        ProxySelector.setDefault(_proxySelector);
    }

    /** Starts the launcher, which starts the splash screen. */
    public Activity launch() {
        // The launcher starts the splash screen, so the next screen is the splash.
        show(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        return next();
    }

    /** Starts the app up to its main screen. */
    public KioskMainTabActivity main() {
        // Holds only when the splash goes straight to the main screen; with a forced login the
        // second screen is the login, and the cast to the main screen fails at the caller.
        launch();
        return next();
    }

    /** Links the device to the account, as a start before this one did (remember me). */
    public static void linkBeforeTheStart(String email, String password) {
        // Static and run before main(), so the link is already stored when the app starts.
        KioskKitController controller = KioskKitController.getInstance(RuntimeEnvironment.getApplication());
        // A one-element array, as the lambda can only capture an effectively final local.
        boolean[] initialized = new boolean[1];
        controller.isInitialized(done -> initialized[0] = done);
        // The device can only be linked once the controller reports it is initialized.
        waitFor(() -> initialized[0]);
        controller.linkDeviceWithUser(email, password);
        waitFor(controller::isLinked);
    }

    /**
     * The intent must name an explicit component; its class is loaded by that name.
     */
    public <T extends Activity> T show(Intent intent) {
        // The screen below is paused and stopped as the new one covers it, and destroyed only if
        // it is finishing; one still on the back stack stays stopped.
        if (!_shown.isEmpty()) {
            ActivityController<? extends Activity> previous = _shown.get(_shown.size() - 1);
            previous.pause().stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume, to visible.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            _shown.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return _shown.get(_shown.size() - 1).get();
    }

    /** Waits for the screen that the shown one starts, and shows it. */
    public <T extends Activity> T next() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so each started screen is shown
        // once.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return show(started[0]);
    }

    /**
     * @return Whether the shown screen starts none within that time.
     */
    public boolean startsNone(long millis) {
        // Peeks without taking the intent, so a later next() still gets it.
        return !SampleReader.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, millis, true);
    }

    /** @return The dialog shown last, once it shows. */
    public static AlertDialog dialog() {
        // The latest dialog must also be showing; an earlier one already dismissed does not count.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** @return The dialog shown with that title, once it shows. */
    public static AlertDialog dialog(String title) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            // All shown dialogs are scanned; if several match, the last one found is returned.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing() && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** @return The message of the dialog. */
    public static String message(Dialog dialog) {
        // The standard message view of an AlertDialog; a dialog without a message has no such
        // view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
