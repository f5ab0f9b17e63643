/*
 * Keeps, for each stack id, the messages posted to one notification as a JSON array in private
 * shared preferences, and reposts that notification with all of them. postStackedNotification
 * reads the current lines through loadDisplayedNotifications, appends the new one, saves the list
 * and then builds and shows the notification. isDisplayed decides whether the saved lines still
 * count, so from API 23 a notification the user has cleared makes the next post start a fresh
 * list. The stack id is both the preference key suffix and the notification id, so each id maps to
 * exactly one notification.
 */
package com.ralvavan.utils.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifications that pile up in one: each stack (an id) shows as one notification whose lines are
 * the messages posted to it since the user last cleared it.
 */
public class NotificationStackWrapper {

    /**
     * Name of the preferences file that all stacks share; each stack has its own key, built by
     * key().
     */
    private static final String PREFS_NAME = "NotificationStackWrapper";

    /**
     * The messages of a stack that are shown now.
     */
    public static class NotificationStack {

        /**
         * The list passed in is held as it is, not copied; postStackedNotification copies it
         * before it appends.
         */
        private final List<String> _lines;

        NotificationStack(List<String> lines) {
            _lines = lines;
        }

        public int getCount() {
            return _lines.size();
        }
    }

    /**
     * @return the messages of the stack still shown: none once its notification is gone
     */
    public static NotificationStack loadDisplayedNotifications(Context context, int stackId) {
        List<String> lines = new ArrayList<String>();
        // Saved lines are ignored once the notification is no longer shown, so a dismissed stack
        // reads as empty even though its preference entry remains; the next post overwrites that
        // entry.
        if (isDisplayed(context, stackId)) {
            try {
                // A missing key reads as the empty array, which gives zero lines.
                JSONArray stored = new JSONArray(prefs(context).getString(key(stackId), "[]"));
                for (int i = 0; i < stored.length(); i++) {
                    lines.add(stored.getString(i));
                }
            } catch (JSONException e) {
                // Unreadable JSON also drops any lines read so far, so the stack restarts empty
                // rather than half-filled.
                lines.clear();
            }
        }
        return new NotificationStack(lines);
    }

    /**
     * Adds prefix + text to the stack and shows the stack through the builder: the title and text
     * of the newest message, and from two messages on an inbox of them all under appName.
     *
     * @param largeIcon the large icon, or null
     */
    public static void postStackedNotification(Context context, int stackId, NotificationCompat.Builder builder, int icon,
                                               String title, String prefix, String text, String appName, Intent intent, Bitmap largeIcon) {
        // Starts from the lines still shown. For example, two shown lines plus this one give
        // three, which both setNumber and the inbox then use.
        List<String> lines = new ArrayList<String>(loadDisplayedNotifications(context, stackId)._lines);
        lines.add(prefix + text);
        // Saved before the notification is shown; apply() updates the in-memory preferences at
        // once, so the next post reads the new list.
        prefs(context).edit().putString(key(stackId), new JSONArray(lines).toString()).apply();

        // The content text is only the newest message, and setNumber carries the count.
        builder.setSmallIcon(icon).setContentText(text).setAutoCancel(true).setNumber(lines.size());
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        // A single message needs no inbox; title is used only as the inbox heading.
        if (lines.size() > 1) {
            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle().setBigContentTitle(title).setSummaryText(appName);
            // Lines are added newest first, so stored lines [a, b, c] show in the inbox as c, b,
            // a.
            for (int i = lines.size() - 1; i >= 0; i--) {
                inbox.addLine(lines.get(i));
            }
            builder.setStyle(inbox);
        }
        if (intent != null) {
            // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT
            // alone. That flag replaces the extras of an earlier intent with the same request
            // code.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Using the stack id as the request code keeps one PendingIntent per stack.
            builder.setContentIntent(PendingIntent.getActivity(context, stackId, intent, flags));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(stackId, builder.build());
    }

    private static boolean isDisplayed(Context context, int stackId) {
        // getActiveNotifications is only available from API 23, so on older versions the saved
        // lines are always kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches on the notification id alone, whatever its tag.
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == stackId) {
                return true;
            }
        }
        return false;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String key(int stackId) {
        return "stack_" + stackId;
    }
}
