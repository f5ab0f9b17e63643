package com.ralvavan.dp.template.kiosk.support;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.reader.model.stats.MatStatSettings;
import com.ralvavan.stats.StatsController;
import com.ralvavan.utils.DeviceUtils;
import com.codesrousseau.codesrousseau.R;

/**
 * Manager of statistics
 *
 */
public class KioskStatsManager {

    /**
     * Statistics type
     * Put values in the Strings.xml
     */
    private enum StatType {
        /**
         * Values are matched against the configured stat type string after upper-casing, so the
         * resource may use any letter case.
         */
        ATXITI, GOOGLEANALYTICS, MOBILEAPPTRACKING, NONE;

        @NonNull
        public static StatType fromName(@NonNull String key) {
            try {
                // Any string that names no constant, including an empty one, falls back to NONE
                // instead of throwing.
                return StatType.valueOf(key.toUpperCase());
            } catch (IllegalArgumentException e) {
                return StatType.NONE;
            }
        }
    }

    /**
     * Single shared instance; the first context passed decides the whole configuration until
     * create() replaces it.
     */
    private static KioskStatsManager instance;

    private StatsController statsController;
    private StatType statType;

    /**
     * Not synchronized, so concurrent first calls from different threads may each build an
     * instance.
     */
    public static KioskStatsManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new KioskStatsManager(context);
        }
        return instance;
    }

    /**
     * Always builds a fresh instance and overwrites the shared one, re-reading all resources and
     * registering the provider again.
     */
    public static void create(@NonNull Context context) {
        instance = new KioskStatsManager(context);
    }

    private KioskStatsManager(@NonNull Context context) {
        // Init Statistics provider
        statsController = StatsController.getInstance(context.getApplicationContext());
        statsController.setApplicationName(context.getString(R.string.afdptek_public_app_name));
        // Chooses the provider once at construction; every tracking method below branches on this
        // value.
        statType = StatType.fromName(context.getString(R.string.afdptek_public_stat_type));
        // Anonymised user identifier
        StatsController.setUserIdentifier(StatsController.getAnonymisedUserLogin(KioskKitController
                .getInstance(context)
                .getLinkedLogin(), (KioskKitController.getInstance(context).getAccountConnectionType()
                != null) ? KioskKitController.getInstance(context).getAccountConnectionType().name() : ""));

        // Register the configured statistics provider
        if (statType == StatType.ATXITI) {
            // Each provider reads only its own resource keys, so the others need not hold real
            // values.
            String xitiSubdomain = context.getString(R.string.afdptek_public_stat_xiti_subdomain);
            String xitiSiteId = context.getString(R.string.afdptek_public_stat_xiti_site_id);
            String xitiSubsiteId = context.getString(R.string.afdptek_public_stat_xiti_subsite_id);
            String xitiLaunchTag = context.getString(R.string.afdptek_public_stat_xiti_launch_tag);
            String xitiDownloadTag = context.getString(R.string.afdptek_public_stat_xiti_download_tag);
            String xitiReadTag = context.getString(R.string.afdptek_public_stat_xiti_read_tag);
            // All three providers register under the same key, so at most one is active per
            // instance.
            statsController.register("kioskStatController", new ATXitiStatSettings(xitiSubdomain, xitiSiteId,
                    xitiSubsiteId, "", xitiLaunchTag, xitiDownloadTag, xitiReadTag));
        } else if (statType == StatType.GOOGLEANALYTICS) {
            String gaTrackingId = context.getString(R.string.afdptek_public_stat_googleanalytics_id);
            statsController.register("kioskStatController", new GoogleStatSettings(gaTrackingId, ""));
        } else if (statType == StatType.MOBILEAPPTRACKING) {
            String matAdvertiserId = context.getString(R.string.afdptek_public_stat_mat_advertiser_id);
            String matConversionKey = context.getString(R.string.afdptek_public_stat_mat_conversion_key);
            statsController.register("kioskStatController", new MatStatSettings(matAdvertiserId, matConversionKey));
        }
    }

    /**
     * Sent through the stats controller whatever the stat type, including NONE.
     */
    public void launchApp(@NonNull Context context) {
        statsController.launchApp(context.getPackageName());
    }

    /**
     * A null product sends nothing; a null userId is concatenated as the text "null" into the
     * order id.
     */
    public void validateSubscriptionOrder(@NonNull Context context, @Nullable Product product, @Nullable String userId) {
        if (product != null) {
            String openUDID = DeviceUtils.getOpenUDID(context);
            String storeType = KioskKitController.getInstance(context).getInAppStoreDisplayName();
            // The order id is the device id followed by the user id, and cancelSubscriptionOrder
            // must build the same id to match it.
            statsController.validateBuyOrder("subscription", openUDID + userId, product.getSku(),
                    storeType, "Subscription", product.getPrice());
        }
    }

    /**
     * The error argument is not used; only the order id is rebuilt and cancelled.
     */
    public void cancelSubscriptionOrder(@NonNull Context context, @Nullable String userId, @Nullable ConnectionError error) {
        String openUDID = DeviceUtils.getOpenUDID(context);
        statsController.cancelBuyOrder("subscription", openUDID + userId);
    }


    /**
     * Method to call when a user logged
     *
     * @param context the context used to access the connectionType type
     * @param login   the login used to connect
     */
    public void loginUser(@NonNull Context context, String login) {
        // With Google Analytics the login itself is not sent, only an "Account" event.
        if (statType == StatType.GOOGLEANALYTICS) {
            new GoogleAnalyticsTracker(context).sendEvent("Account", "login");
        } else if (statType != StatType.NONE) {
            // Falls back to an empty string if no account connection type is set, like the
            // constructor.
            String connectionType = (KioskKitController.getInstance(context).getAccountConnectionType() != null)
                    ? KioskKitController.getInstance(context).getAccountConnectionType().name() : "";
            statsController.loginUser(StatsController.getAnonymisedUserLogin(login, connectionType));
        }
    }

    /**
     * Method to call when a user logout
     *
     * @param context the context used to access the connectionType type
     * @param login   the login used to connect
     */
    public void logoutUser(@NonNull Context context, String login) {
        if (statType == StatType.GOOGLEANALYTICS) {
            new GoogleAnalyticsTracker(context).sendEvent("Account", "logout");
        } else if (statType != StatType.NONE) {
            // Logout anonymises the login with an empty connection type, so it may differ from the
            // value used at login.
            statsController.logoutUser(StatsController.getAnonymisedUserLogin(login, ""));
        }
    }

    /**
     * Method to call when a user skip login
     *
     * @param context the context
     */
    public void skipLogin(@NonNull Context context) {
        // For every non-GA type this delegates to loginUser with a null login.
        if (statType == StatType.GOOGLEANALYTICS) {
            new GoogleAnalyticsTracker(context).sendEvent("Account", "skip-login");
        } else {
            loginUser(context, null);
        }
    }

    /**
     * Call when a new page is viewed
     *
     * @param context  the context
     * @param pageName the name of the page
     */
    public void trackPageView(@NonNull Context context, @NonNull String pageName) {
        // Sent to the stats controller for every stat type, even NONE and Google Analytics.
        statsController.pageViewed(pageName);
    }

    /**
     * Track issue read
     *
     * @param context the context
     * @param issue   the issue 'read'
     */
    public void trackIssueRead(@NonNull Context context, @NonNull Issue issue) {
        if (statType == StatType.GOOGLEANALYTICS) {
            new GoogleAnalyticsTracker(context).sendIssueEvent(issue, "read");
        } else if (statType != StatType.NONE) {
            statsController.readIssue(issue.getId(), issue.getName());
        }
    }

    /**
     * Track issue download
     *
     * @param context the context
     * @param issue   the issue 'downloaded'
     */
    public void trackIssueDownload(@NonNull Context context, @NonNull Issue issue) {
        if (statType == StatType.GOOGLEANALYTICS) {
            new GoogleAnalyticsTracker(context).sendIssueEvent(issue, "download");
        } else if (statType != StatType.NONE) {
            statsController.downloadIssue(issue.getId(), issue.getName());
        }
    }

    /**
     * Track issue preview download
     *
     * @param context the context
     * @param issue   the issue 'downloaded'
     */
    public void trackIssueDownloadPreview(@NonNull Context context, @NonNull Issue issue) {
        // Preview downloads are reported only to Google Analytics; other providers get nothing.
        if (statType == StatType.GOOGLEANALYTICS) {
            new GoogleAnalyticsTracker(context).sendIssueEvent(issue, "downloadPreview");
        }
    }

    /**
     * Track issue preview reading
     *
     * @param context the context
     * @param issue   the issue 'read'
     */
    public void trackIssueReadPreview(@NonNull Context context, @NonNull Issue issue) {
        // Preview reads are reported only to Google Analytics as well.
        if (statType == StatType.GOOGLEANALYTICS) {
            new GoogleAnalyticsTracker(context).sendIssueEvent(issue, "readPreview");
        }
    }

    /**
     * Track issue removed
     *
     * @param context the context
     * @param issue   the issue 'removed'
     */
    public void trackIssueRemove(@NonNull Context context, Issue issue) {
        // The issue is not null-checked here, unlike trackIssueBuy.
        if (statType == StatType.GOOGLEANALYTICS) {
            new GoogleAnalyticsTracker(context).sendIssueEvent(issue, "remove");
        } else if (statType != StatType.NONE) {
            statsController.removeIssue(issue.getId(), issue.getName());
        }
    }

    /**
     * Track issue bought
     *
     * @param context  the context
     * @param issue    the issue 'bought'
     */
    public void trackIssueBuy(@NonNull Context context, Issue issue, String currencyCode) {
        // A null issue sends nothing for any provider.
        if (issue != null) {
            if (statType == StatType.GOOGLEANALYTICS) {
                new GoogleAnalyticsTracker(context).sendIssueEvent(issue, "buy");
            } else if (statType != StatType.NONE) {
                String openUDID = DeviceUtils.getOpenUDID(context);
                String storeType = KioskKitController.getInstance(context).getInAppStoreDisplayName();
                // The issue id is both the order type and, after the device id, the order id;
                // cancelIssueBuy rebuilds the same pair.
                statsController.validateBuyOrder(issue.getId(), openUDID + issue.getId(), issue.getSku(),
                        storeType, issue.getName(), issue.getPrice());
            }
        }
    }

    /**
     * Cancel issue bought
     *
     * @param context  the context
     * @param issue    the issue 'bought'
     */
    public void cancelIssueBuy(@NonNull Context context, Issue issue, String currencyCode) {
        // Runs for every stat type, without the NONE check used when validating the order.
        if (issue != null) {
            String openUDID = DeviceUtils.getOpenUDID(context);
            statsController.cancelBuyOrder(issue.getId(), openUDID + issue.getId());
        }
    }

}
