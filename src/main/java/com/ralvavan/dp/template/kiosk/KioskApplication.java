/*
 * Sets up process-wide state when the application starts, mostly by writing static fields that
 * other classes read later. onCreate initializes the framework and loads language settings. It
 * then picks market and licence globals, sets kiosk kit flags and action tab sizes, and configures
 * download paths, push notifications and the subscription controller. MultiDex is installed in
 * attachBaseContext, which runs before onCreate. Afterwards, configuration changes reapply the
 * approved language, and onTerminate saves cover data.
 */
package com.ralvavan.dp.template.kiosk;

import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.ralvavan.config.AppConfig;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.application.configuration.language.LanguagesManager;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.push.PushController;
import com.ralvavan.dp.kioskwidgets.push.PushReceiver;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionController;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.template.kiosk.controller.KioskSessionManager;
import com.ralvavan.dp.template.kiosk.activities.LauncherActivity;
import com.ralvavan.dp.template.kiosk.support.IssueTaskInfoFactory;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.framework.utils.FrameworkInitializer;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.greendroid.GDApplication;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.codesrousseau.codesrousseau.R;

public class KioskApplication extends GDApplication
{

    /**
     * Created in onCreate and used again on every configuration change.
     */
    private LanguagesManager languagesManager;

    /**
     * Stays null until onCreate has run initSubscriptions.
     */
    private SubscriptionController subscriptionController;

    @Override
    public void onCreate()
    {
        // The base application is set up before any of the framework or kiosk configuration below.
        super.onCreate();

        // Initialize the framework with the application configuration class.
        FrameworkInitializer.init(this, AppConfig.class);

        languagesManager = new LanguagesManager(getApplicationContext());
        // Loads language settings from a resource path, not from the file system.
        languagesManager.loadConfigurationFromFile("com/ralvavan/dp/template/resources/aveappsettings.xml");

        // Setup data
        ConnectionGlobals.APPLICATION_LICENCE_TYPE.clear();
        // Any value other than "amazon" in any letter case selects the Google Play branch, with
        // market id "2". The clear() call above makes the list hold exactly one licence.
        if (getString(R.string.afdptek_public_market_cfg).equalsIgnoreCase("amazon"))
        {
            ConnectionGlobals.MARKET_TYPE_ID = "4";
            ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.amazon.simplekiosk");
        }
        else
        {
            ConnectionGlobals.MARKET_TYPE_ID = "2";
            ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.googleplay.simplekiosk");
        }

        // Init kiosk kit handler
        KioskKitController.initHandler();
        KioskSessionManager.init();

        // Multi parts access in reader
        KioskKitController.MULTI_PART_ACCESS = true;
        KioskKitController.UPDATED_ONLY_TITLES = true;

        // Kiosk Action Tab
        KioskActionTab.largeSizePx = DensityUtils.dpToPx(56);
        // Both sizes are converted from dp, so the pixel values depend on the device's screen
        // density.
        KioskActionTab.smallSizePx = DensityUtils.dpToPx(12);

        // These steps run last, after the globals above are in place.
        configureDownloads();
        configurePush();
        initSubscriptions();
    }

    @Override
    public void onTerminate()
    {
        // Persists cover manager state before the base teardown.
        CoverManager.getInstance(this).save();
        super.onTerminate();
    }

    private void configureDownloads()
    {
        // The image cache directory is the cover path built with an empty file name.
        ImageLoader.CACHE_SDCARD_DIR_PATH = KioskConstants.buildCoverFilePath(this, "");

        // Every downloaded archive goes to the issue file path built from its id; the builder uses
        // the application itself rather than the context argument it receives.
        ZaveDownloadManager.getInstance(this).setZaveDestinationPathBuilder(new ZaveDownloadManager.ZaveDestinationPathBuilder()
        {
            @Override
            public String buildPathFromId(Context context, String id)
            {
                return KioskConstants.buildIssueFilePath(KioskApplication.this, id);
            }
        });
    }

    private void configurePush()
    {
        // These static notification settings are filled in before PushController is first obtained
        // below.
        PushReceiver.sTaskInfoFactory = new IssueTaskInfoFactory();
        PushReceiver.NOTIFICATION_APP_NAME = getString(R.string.afdptek_public_app_name);
        PushReceiver.NOTIFICATION_ACTIVITY_LAUNCHER_CLASS = LauncherActivity.class;
        PushReceiver.NOTIFICATION_ICON = R.drawable.ic_notifications;
        PushReceiver.NOTIFICATION_ICON_SMALL = R.drawable.ic_notifications_small;
        // Registers the push receiver, so that the pushes reach it from the start.
        PushController.getInstance(this);
    }

    private void initSubscriptions()
    {
        subscriptionController = new SubscriptionController(this);
    }

    public SubscriptionController getSubscriptionController()
    {
        return subscriptionController;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Runs after super so the language comes from the same LanguagesManager loaded in
        // onCreate.
        languagesManager.applyApprovedLanguage();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Installing here, before onCreate, lets classes in secondary dex files load during
        // onCreate.
        MultiDex.install(this);
    }

}
