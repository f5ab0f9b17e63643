/*
 * Loads the language settings while the device is set to German and checks the fallback to French.
 * That switch changes both the resources' locale and the JVM default. It then checks that a
 * British English locale set afterwards is kept by applyApprovedLanguage. Both locales are
 * restored afterwards, since they are global to the test run.
 */
package com.ralvavan.dp.kioskwidgets.application.configuration.language;

import static com.ralvavan.dp.connection.Connections.await;
import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguagesManagerTest {

    /**
     * Changes the resources' configuration in place, which is the locale the manager reads and
     * rewrites in this test.
     */
    private static void setLocale(Resources resources, Locale locale) {
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Test
    public void aDeviceLanguageNotApprovedByTheSettingsFileGivesWayToTheDefaultOne() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Locale locale = Locale.getDefault();
        try {
            setLocale(resources, Locale.GERMANY);
            LanguagesManager languagesManager = new LanguagesManager(RuntimeEnvironment.getApplication());
            AtomicBoolean loaded = new AtomicBoolean();
            // Loading ends in a callback, so a flag is set there and awaited on the main looper.
            languagesManager.loadConfigurationFromFile("com/ralvavan/dp/template/resources/aveappsettings.xml", () -> loaded.set(true));
            await(loaded::get);

            assertEquals("fr", resources.getConfiguration().locale.getLanguage());
            assertEquals("fr", Locale.getDefault().getLanguage());

            setLocale(resources, Locale.UK);
            // British English is expected to stay, so the loaded settings must approve it while
            // German was turned down.
            languagesManager.applyApprovedLanguage();
            assertEquals(Locale.UK, resources.getConfiguration().locale);
        } finally {
            Locale.setDefault(locale);
            setLocale(resources, locale);
        }
    }
}
