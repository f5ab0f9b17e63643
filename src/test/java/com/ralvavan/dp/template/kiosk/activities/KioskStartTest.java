/*
 * Drives the app's start through the launcher and splash screen to the main screen or the forced
 * login. It covers demo mode, a clock that is out of time, the server down, and a login forced by
 * the network settings. Every test builds a fresh KioskScreens, which resets the kiosk singletons
 * and the server state. Each ends by closing the screens it showed.
 */
package com.ralvavan.dp.template.kiosk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.codesrousseau.codesrousseau.R;
import com.codesrousseau.run.ClockHost;
import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.reader.SampleReader;
import com.ralvavan.dp.template.kiosk.KioskScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app: launcher, splash screen, then the forced login or the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskStartTest {

    /**
     * Made again before each test, so no account link or singleton carries over from another test.
     */
    private KioskScreens _screens;

    @Before
    public void startTheProcess() throws Exception {
        _screens = new KioskScreens();
    }

    @After
    public void endTheScreens() {
        _screens.close();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void goesFromTheSplashToTheStoreOnceTheTitlesAreThereAndTheMinimumTimeIsOver() {
        // The start time is taken before the launch so the demo delay can be checked at the end.
        long started = System.currentTimeMillis();
        Activity splash = _screens.launch();
        assertTrue(splash instanceof SplashscreenActivity);

        // without a licence the app runs in demo mode: the dialog tells it, the splash shows four times longer
        AlertDialog demo = KioskScreens.dialog();
        assertTrue(KioskScreens.message(demo).contains("demo"));
        SampleReader.waitFor(() -> !KioskKitController.getInstance(splash).getTitles().isEmpty());
        // Once the titles are loaded, the splash still starts nothing for 2 × 250 ms, because demo
        // mode stretches its minimum to 4 × 250 = 1000 ms.
        assertTrue(_screens.startsNone(2 * KioskScreens.START_DELAY));

        Activity main = _screens.next();
        assertTrue(main instanceof KioskMainTabActivity);
        // The main screen came only after more than 1000 ms. The demo dialog is still open over
        // it.
        assertTrue(System.currentTimeMillis() - started > 4 * KioskScreens.START_DELAY);
        assertTrue(demo.isShowing());
        assertTrue(SampleReader.find(main.getWindow().getDecorView(), "Store").isSelected());
    }

    @Test
    public void aClockOutOfTimeHoldsTheSplashUntilItsDialogIsClosed() throws Exception {
        // A clock host one hour out makes the splash show the inaccurate-date dialog.
        ClockHost.answerWithOffset(3600 * 1000L);
        _screens.launch();

        AlertDialog dateDialog = KioskScreens.dialog(string(R.string.annot_date_innacurate));
        // Even after 8 × 250 ms, twice the demo minimum, nothing starts while the dialog stays
        // open.
        assertTrue(_screens.startsNone(8 * KioskScreens.START_DELAY));

        // Only its positive button lets the start go on to the main screen.
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(_screens.next() instanceof KioskMainTabActivity);
    }

    @Test
    public void theServerDownGivesTheErrorDialog() throws Exception {
        Connections.server().setDown(true);
        try {
            _screens.launch();
            // no session could be opened, so the titles can't be had
            SampleReader.waitFor(() -> KioskScreens.message(KioskScreens.dialog()).equals(string(R.string.dp_connection_error_no_session)));
        } finally {
            // The server is put back up even if the wait fails, so the next test starts with it
            // up.
            Connections.server().setDown(false);
        }
    }

    @Test
    public void aForcedLoginComesFirstThenTheMainScreenOnceLinked() {
        // the settings of a network that no device is on (country code 999, for tests) force the login
        RuntimeEnvironment.setQualifiers("mcc999");
        // The splash goes to the forced login instead of the main screen.
        _screens.launch();
        Activity login = _screens.next();
        assertTrue(login instanceof KioskForcedLoginActivity);

        ((EditText) login.findViewById(R.id.settings_login_email_edittext)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.settings_login_password_edittext)).setText("rousseau");
        // Linking with these credentials makes the login screen start the main screen and records
        // the login.
        login.findViewById(R.id.settings_login_link_button).performClick();

        assertTrue(_screens.next() instanceof KioskMainTabActivity);
        assertEquals("reader@example.com", KioskKitController.getInstance(login).getLinkedLogin());
    }
}
