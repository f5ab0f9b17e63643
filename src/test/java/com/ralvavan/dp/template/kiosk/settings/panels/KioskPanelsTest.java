/*
 * Robolectric tests that drive the kiosk main activity's menu panels through real view clicks.
 * Each test opens a panel from the menu, idles, then clicks and waits on conditions until the
 * asynchronous work behind each click has settled. The setup builds fresh KioskScreens and keeps
 * its main activity, and the teardown closes them, so tests do not share screens. The account test
 * runs the login form from its validation errors through a refused login, a successful link and an
 * unlink. The notifications test first grants location access, then turns the three push toggles
 * on and checks that turning notifications off clears the other two.
 */
package com.ralvavan.dp.template.kiosk.settings.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.codesrousseau.codesrousseau.R;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.push.PushController;
import com.ralvavan.dp.kioskwidgets.push.PushReceiver;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.reader.SampleReader;
import com.ralvavan.dp.template.kiosk.KioskScreens;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The account and notifications panels of the main screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskPanelsTest {

    /**
     * One set of screens per test, created in startTheApp and closed in endTheScreens; every
     * findViewById of the tests looks in its main activity.
     */
    private KioskScreens _screens;
    private KioskMainTabActivity _main;

    @Before
    public void startTheApp() throws Exception {
        _screens = new KioskScreens();
        _main = _screens.main();
    }

    @After
    public void endTheScreens() {
        _screens.close();
    }

    /**
     * Resolves the expected text through the application's resources, so assertions compare
     * against the same strings the panels display.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Both fields are filled before the click, so the link button's checks see the new values;
     * empty strings are passed on as they are, which is how the test reaches the missing-field
     * errors.
     */
    private void logIn(String email, String password) {
        ((EditText) _main.findViewById(R.id.settings_login_email_edittext)).setText(email);
        ((EditText) _main.findViewById(R.id.settings_login_password_edittext)).setText(password);
        _main.findViewById(R.id.settings_login_link_button).performClick();
    }

    @Test
    public void theAccountPanelChecksTheFieldsThenLinksAndUnlinksTheDevice() {
        shadowOf(_main).clickMenuItem(R.id.kiosk_main_menu_account);
        // Lets the panel finish showing before its error view is looked up and kept for the
        // asserts below.
        SampleReader.idle(16);
        TextView error = (TextView) _main.findViewById(R.id.settings_login_error_textview);

        // With both fields empty the email error is the one shown, so the email is checked before
        // the password.
        logIn("", "");
        assertEquals(string(R.string.afdptek_login_email_missing), error.getText().toString());
        logIn("reader@example.com", "");
        assertEquals(string(R.string.afdptek_login_password_missing), error.getText().toString());

        // remember me unticked: the account is forgotten at the next start
        ((CompoundButton) _main.findViewById(R.id.settings_login_remember_me_checkbox)).performClick();
        // The default passed to getBoolean is true, so this only passes if the checkbox click
        // actually wrote false into KioskKitPreferences.
        assertFalse(_main.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE).getBoolean("isUserDataPersistent", true));

        logIn("reader@example.com", "wrong");
        // The refused login raises an error dialog; it is dismissed with its positive button, the
        // device stays unlinked, and the test waits for the touch lock to lift before typing
        // again.
        AlertDialog refused = KioskScreens.dialog(string(R.string.error));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(KioskKitController.getInstance(_main).isLinked());
        SampleReader.waitFor(() -> !TouchLocker.getInstance().isLocked());

        logIn("reader@example.com", "rousseau");
        // Linking completes asynchronously, so the test waits for the linked layout to become
        // visible instead of asserting right after the click.
        SampleReader.waitFor(() -> _main.findViewById(R.id.settings_login_linked_linearlayout).getVisibility() == View.VISIBLE);
        assertEquals(_main.getString(R.string.afdptek_login_linked_to, "reader@example.com"),
                ((TextView) _main.findViewById(R.id.settings_login_linked_account_textview)).getText().toString());
        // the library of the account shows behind the panel
        assertTrue(SampleReader.find(_main.getWindow().getDecorView(), string(com.ralvavan.dp.kioskwidgets.R.string.library)).isSelected());
        // Waits until some view in the window carries this title, showing the account's library
        // has loaded behind the panel.
        SampleReader.waitFor(() -> !SampleReader.withText(_main.getWindow().getDecorView(), "Magazine 2: Signs").isEmpty());
        // the link ends with the account's metadata
        SampleReader.waitFor(() -> KioskKitController.getInstance(_main).getAccountMetadatas() != null);
        // The metadata address points at the local test server on the loopback interface.
        assertTrue(KioskKitController.getInstance(_main).getAccountMetadatas().startsWith("http://127.0.0.1:18231/metadata/"));

        _main.findViewById(R.id.settings_login_unlink_button).performClick();
        // Unlinking asks for confirmation in a dialog titled with the account string; its positive
        // button confirms.
        KioskScreens.dialog(string(com.ralvavan.dp.kioskwidgets.R.string.account)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SampleReader.waitFor(() -> _main.findViewById(R.id.settings_login_form_linearlayout).getVisibility() == View.VISIBLE);
        assertFalse(KioskKitController.getInstance(_main).isLinked());
        // Unlinking clears both the link flag and the account metadata read back above.
        assertNull(KioskKitController.getInstance(_main).getAccountMetadatas());
        // the device keeps a session of its own
        assertTrue(ConnectionHelper.getInstance(_main).hasSessionOpen());
        // The test only ends once the touch lock has lifted after the unlink.
        SampleReader.waitFor(() -> !TouchLocker.getInstance().isLocked());
    }

    @Test
    public void theNotificationsPanelTogglesThePushesTheirDownloadsAndTheirPlace() {
        // The network provider is enabled, both location permissions granted and a fixed position
        // simulated before the panel opens, so the localization toggle has a location to subscribe
        // with.
        LocationManager locationManager = (LocationManager) _main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        shadowOf(locationManager).simulateLocation(here);
        shadowOf(_main).clickMenuItem(R.id.kiosk_main_menu_notifications);
        SampleReader.idle(16);
        PushController pushController = PushController.getInstance(_main);

        // The notifications subscription completes asynchronously and is waited for, while the
        // background-download flag is set at once and asserted directly.
        _main.findViewById(R.id.settings_notifications_settings_allow_notifications_togglebutton).performClick();
        SampleReader.waitFor(() -> pushController.isSubscribedToNotifications(_main));
        _main.findViewById(R.id.settings_notifications_settings_allow_download_togglebutton).performClick();
        assertTrue(PushReceiver.isDownloadInBackgroundAllowed(_main));
        _main.findViewById(R.id.settings_notifications_settings_allow_localization_togglebutton).performClick();
        SampleReader.waitFor(() -> pushController.isSubscribedToLocalizedNotifications(_main));

        // without the notifications, neither their downloads nor their place
        _main.findViewById(R.id.settings_notifications_settings_allow_notifications_togglebutton).performClick();
        SampleReader.waitFor(() -> !pushController.isSubscribedToNotifications(_main));
        assertFalse(PushReceiver.isDownloadInBackgroundAllowed(_main));
        assertFalse(pushController.isSubscribedToLocalizedNotifications(_main));
        // The localization toggle's checked state follows the subscription, so the view itself
        // ends unchecked as well.
        assertFalse(((CompoundButton) _main.findViewById(R.id.settings_notifications_settings_allow_localization_togglebutton)).isChecked());
    }
}
