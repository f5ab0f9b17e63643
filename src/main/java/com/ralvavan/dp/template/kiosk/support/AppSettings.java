/*
 * Turns string, color and drawable resources into typed app settings through static methods that
 * take a Context, read the resources on every call and keep no state of their own. Most boolean
 * flags are true only when the resource text equals "true" exactly, case included, while the cover
 * orientation ignores case. Restore and push flags also require a capability reported by
 * KioskKitController. getNavigationItems combines the tab flags and titles into the ordered list
 * of drawer entries.
 */
package com.ralvavan.dp.template.kiosk.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.navigationdrawer.NavigationDrawerItem;
import com.codesrousseau.codesrousseau.R;

import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * General settings class
 */
public class AppSettings {

    // Activity behaviours
    public static String BEHAVIOUR_FORCED = "forced";
    /**
     * No method here tests for default: any login behaviour other than forced or suggested,
     * default included, makes both isLoginPopupForced and isLoginPopupSuggested false.
     */
    public static String BEHAVIOUR_DEFAULT = "default";
    public static String BEHAVIOUR_SUGGESTED = "suggested";

    /**
     * Indicates if the lib tab is enabled in the navigation drawer.
     */
    public static boolean isLibraryTabEnabled(Context context) {
        // Only lib_only or store_and_lib enable the tab; e.g. store_only or an empty value leaves
        // the library tab out.
        return context.getString(R.string.afdptek_public_tabs_enabled).contentEquals("lib_only")
                || context.getString(R.string.afdptek_public_tabs_enabled).contentEquals("store_and_lib");
    }

    /**
     * Get the title of the library tab in the navigation drawer.
     */
    public static String getLibraryTabTitle(Context context) {
        // An empty custom title falls back to the library string of the widgets module.
        return TextUtils.isEmpty(context.getString(R.string.afdptek_public_lib_tab_title)) ? context.getString(com.ralvavan.dp.kioskwidgets.R.string.library)
                : context.getString(R.string.afdptek_public_lib_tab_title);
    }

    /**
     * Indicates if the store tab is enabled in the navigation drawer.
     */
    public static boolean isStoreTabEnabled(Context context) {
        // Shares the tabs setting with isLibraryTabEnabled, so store_and_lib enables both tabs.
        return context.getString(R.string.afdptek_public_tabs_enabled).contentEquals("store_only")
                || context.getString(R.string.afdptek_public_tabs_enabled).contentEquals("store_and_lib");
    }

    /**
     * Get the title of the store tab in the navigation drawer.
     */
    public static String getStoreTabTitle(Context context) {
        // Same fallback rule as getLibraryTabTitle, using the widgets module's store string.
        return TextUtils.isEmpty(context.getString(R.string.afdptek_public_store_tab_title)) ? context.getString(com.ralvavan.dp.kioskwidgets.R.string.store)
                : context.getString(R.string.afdptek_public_store_tab_title);
    }

    public static boolean isWebTabEnabled(Context context) {
        // contentEquals is case-sensitive, so True or TRUE reads as disabled.
        return context.getString(R.string.afdptek_public_web_tab_enable).contentEquals("true");
    }

    public static String getWebTabTitle(Context context) {
        // Returned as is, with no fallback when the title is empty.
        return context.getString(R.string.afdptek_public_web_tab_title);
    }

    public static boolean isClippingTabEnabled(Context context) {
        return context.getString(R.string.afdptek_public_clipping_tab_enable).contentEquals("true");
    }
    
    public static boolean isRedeemPopupEnabled(Context context) {
    	return context.getString(R.string.afdptek_public_redeem_popup_enable).contentEquals("true");
    }

    /**
     * Get the title of the clipping tab in the navigation drawer.
     */
    public static String getClippingTabTitle(Context context) {
        return context.getString(R.string.afdptek_public_clipping_tab_title);
    }
    public static boolean isMoodstockScanEnabled(Context context) {
        return context.getString(R.string.scan_moodstock_enable).contentEquals("true");
    }

    /**
     * Get a NavigationDrawerItem array depending on the enabled tabs and their title.
     */
    public static NavigationDrawerItem[] getNavigationItems(Context context) {
        // LinkedHashSet keeps insertion order, so drawer entries come in the order store, library,
        // clipping, web.
        LinkedHashSet<NavigationDrawerItem> items = new LinkedHashSet<>();

        if (AppSettings.isStoreTabEnabled(context)) {
            items.add(new NavigationDrawerItem(AppSettings.getStoreTabTitle(context), R.drawable.ic_actionbar_store, 70));
        }

        if (AppSettings.isLibraryTabEnabled(context)) {
            items.add(new NavigationDrawerItem(AppSettings.getLibraryTabTitle(context), R.drawable.ic_actionbar_library, 71));
        }

        if (AppSettings.isClippingTabEnabled(context)) {
            items.add(new NavigationDrawerItem(AppSettings.getClippingTabTitle(context), R.drawable.ic_actionbar_clipping, 76));
        }

        if (AppSettings.isWebTabEnabled(context)) {
            items.add(new NavigationDrawerItem(AppSettings.getWebTabTitle(context), R.drawable.ic_actionbar_website, 72));
        }

        // When no tab is enabled the result is an empty array.
        return items.toArray(new NavigationDrawerItem[items.size()]);
    }

    public static int getPrimaryTextColor(Context context) {
        return context.getResources().getColor(R.color.app_text_primary_color);
    }

    public static Drawable getClippingCheckedDrawable(Context context) {
        // The check icon is tinted with MULTIPLY only when its color-filter flag is true;
        // otherwise it keeps its own colors.
        Drawable d = context.getResources().getDrawable(com.ralvavan.moodstocklibrary.R.drawable.afdpkw_clipping_item_checked_selector);
        if (AppSettings.isClippingCheckIconColorFilterEnabled(context)) {
            d.setColorFilter(getClippingCheckedColorFilter(context), PorterDuff.Mode.MULTIPLY);
        }
        return d;
    }

    public static int getClippingCheckedColorFilter(Context context) {
        return context.getResources().getColor(R.color.afdptek_public_clipping_item_cheked_icon_colorfilter);
    }

    public static int getClippingBackgroundColorFilter(Context context) {
        int color = context.getResources().getColor(R.color.afdptek_public_clipping_item_background_colorfilter);
        // Keeps the color's red, green and blue but sets alpha to 127, about half opaque; e.g.
        // 0xFF336699 becomes 0x7F336699.
        return Color.argb(127, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static Drawable getClippingBackgroundDrawable(Context context) {
        Drawable d = context.getResources().getDrawable(com.ralvavan.moodstocklibrary.R.drawable.afdpkw_clipping_item_bacground_selector);
        // Unlike the check icon, the background is always tinted, and SRC_ATOP limits the color to
        // the drawable's visible pixels.
        d.setColorFilter(getClippingBackgroundColorFilter(context), PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    public static boolean isClippingCheckIconColorFilterEnabled(Context context) {
        return context.getString(R.string.afdptek_public_clipping_check_icon_colorfilter_enable).contentEquals("true");
    }

    public static boolean isAccountWindowEnabled(Context context) {
        return context.getString(R.string.afdptek_public_account_window_enable).contentEquals("true");
    }

    /**
     * Indicates if restore button can be displayed in the login window.
     */
    public static boolean isRestoreButtonEnabled(Context context) {
        // Both the in-app restore capability and the public setting must be true.
        boolean isInAppEnabled = KioskKitController.getInstance(context).canRestoreInAppTransactions();
        boolean isPublicSettingEnabled = context.getString(R.string.afdptek_public_login_restore_button_enable).contentEquals("true");
        return isInAppEnabled && isPublicSettingEnabled;
    }

    public static boolean isLoginPopupSuggested(Context context) {
        return context.getString(R.string.afdptek_public_login_popup_behaviour).contentEquals(BEHAVIOUR_SUGGESTED);
    }

    public static boolean isLoginPopupForced(Context context) {
        return context.getString(R.string.afdptek_public_login_popup_behaviour).contentEquals(BEHAVIOUR_FORCED);
    }

    /**
     * Indicates if the app is only used with a linked account: the login is forced.
     */
    public static boolean isAccountMandatory(Context context) {
        // Mandatory exactly when the login popup is forced; a suggested popup does not make it
        // mandatory.
        return isLoginPopupForced(context);
    }

    public static boolean isAccountCreationAllowed(Context context) {
        return context.getString(R.string.afdptek_public_login_allow_account_creation).contentEquals("true");
    }

    public static boolean isPushNotificationsEnabled(Context context) {
        boolean isInAppEnabled = KioskKitController.getInstance(context).isPushSupported();
        // As with restore, push needs both controller support and the public flag.
        boolean isPublicSettingEnabled = context.getString(R.string.afdptek_public_notifications_enable).contentEquals("true");
        return isInAppEnabled && isPublicSettingEnabled;
    }

    public static boolean isNotificationsDownloadInBackground(Context context) {
        return context.getString(R.string.afdptek_public_notifications_download_in_background_enable).contentEquals("true");
    }

    public static boolean isNotificationsLocalizationEnabled(Context context) {
        return context.getString(R.string.afdptek_public_notifications_localization_enable).contentEquals("true");
    }

    public static String getNotificationsSenderId(Context context) {
        return context.getString(R.string.afdptek_public_notifications_sender_id);
    }

    public static boolean isCoverVertical(Context context) {
        // Unlike the contentEquals checks here, equalsIgnoreCase also accepts Vertical or
        // VERTICAL.
        return context.getString(R.string.afdptek_public_cover_orientation).equalsIgnoreCase("vertical");
    }

    public static boolean isIssueTextDate(Context context) {
        // date and subtitle exclude each other; any other value makes both isIssueTextDate and
        // isIssueTextSubtitle false.
        return context.getResources().getString(R.string.afdptek_public_issue_text_display).contentEquals("date");
    }

    public static boolean isIssueTextSubtitle(Context context) {
        return context.getResources().getString(R.string.afdptek_public_issue_text_display).contentEquals("subtitle");
    }

    public static SimpleDateFormat getIssueDateFormat(Context context) {
        String dateFormat = context.getResources().getString(R.string.afdptek_public_issue_date_format);
        // A new formatter is built on each call with the device's default locale, so callers never
        // share one SimpleDateFormat; an invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(dateFormat, Locale.getDefault());
    }

    public static boolean isReaderUserScalable(Context context) {
        return context.getString(R.string.reader_user_scalable).contentEquals("true");
    }

    public static boolean isReaderFitInBestLayout(Context context) {
        return context.getString(R.string.reader_fit_in_best_layout).contentEquals("true");
    }

}
