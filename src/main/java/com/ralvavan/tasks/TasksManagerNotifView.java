/*
 * Shows one ongoing notification under a fixed id while a task runs, updated in place by repeated
 * showProgress calls, and replaces it with a dismissable end notification when showSuccess,
 * showCancel or showFailure is called. Both kinds of notification are made through builder, which
 * makes sure the low-importance channel exists on Android O and later, and through pendingIntent,
 * which wraps the intent to open. Only the ending methods cancel the ongoing notification, so a
 * run is a series of showProgress calls closed by one of them.
 */
package com.ralvavan.tasks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

/**
 * The ongoing notification shown while tasks run: its icon, ticker, title and the intent it opens.
 * It shows the progress of the running task, then how each task ended, with the texts of its
 * TaskInfo.
 */
public class TasksManagerNotifView {

    /**
     * A fixed id lets each showProgress call replace the previous progress notification and lets
     * showEnded cancel it.
     */
    private static final int PROGRESS_NOTIFICATION_ID = 11721600;
    private static final String CHANNEL_ID = "tasks";

    private final Context _context;
    private final int _icon;
    private final String _ticker;
    private final String _title;
    private final Intent _intent;

    public TasksManagerNotifView(Context context, int icon, String ticker, String title, Intent intent) {
        // Keeping the application context means the view never holds on to an Activity passed in.
        _context = context.getApplicationContext();
        _icon = icon;
        _ticker = ticker;
        _title = title;
        _intent = intent;
    }

    /**
     * Shows the ongoing notification: the task's pending title (the view's title when it has
     * none), its pending message and its progress.
     *
     * @param progress From 0 to 100.
     */
    public void showProgress(TaskInfo taskInfo, int progress) {
        // setOnlyAlertOnce stops each progress update from alerting again, and the bar is
        // determinate out of 100, so a progress of 40 shows 40 percent.
        NotificationCompat.Builder builder = builder(_icon, taskInfo.getLargeIcon())
                .setTicker(_ticker)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentTitle(TextUtils.isEmpty(taskInfo.getPendingTitle()) ? _title : taskInfo.getPendingTitle())
                .setContentText(taskInfo.getPendingMessage())
                .setProgress(100, progress, false)
                .setContentIntent(pendingIntent(taskInfo.getProgressingIntent() != null ? taskInfo.getProgressingIntent() : _intent, 0));
        manager().notify(PROGRESS_NOTIFICATION_ID, builder.build());
    }

    public void showSuccess(TaskInfo taskInfo) {
        showEnded(taskInfo, taskInfo.getSuccessTitle(), taskInfo.getSuccessMessage(), taskInfo.getSuccessIntent(),
                taskInfo.getSuccessLargeIcon() != null ? taskInfo.getSuccessLargeIcon() : taskInfo.getLargeIcon());
    }

    public void showCancel(TaskInfo taskInfo) {
        showEnded(taskInfo, taskInfo.getCancelTitle(), taskInfo.getCancelMessage(), taskInfo.getFailureIntent(), taskInfo.getLargeIcon());
    }

    public void showFailure(TaskInfo taskInfo) {
        showEnded(taskInfo, taskInfo.getErrorTitle(), taskInfo.getErrorMessage(), taskInfo.getFailureIntent(), taskInfo.getLargeIcon());
    }

    /**
     * Removes the ongoing notification and shows the end of the task, unless the task info gives
     * it no title.
     */
    private void showEnded(TaskInfo taskInfo, String title, String message, Intent intent, Bitmap largeIcon) {
        // Cancelled first and on every path, so even a task whose title is empty leaves no ongoing
        // notification behind.
        manager().cancel(PROGRESS_NOTIFICATION_ID);
        if (!TextUtils.isEmpty(title)) {
            // The id's hash is both the notification id and the request code: tasks with different
            // ids keep separate end notifications, while a second end with the same id (or, with
            // no pending id, the same title) replaces the first.
            String id = taskInfo.getPendingId() != null ? taskInfo.getPendingId() : title;
            // A small icon of 0 means the task gives none, so the view's icon is used.
            NotificationCompat.Builder builder = builder(taskInfo.getSmallIcon() != 0 ? taskInfo.getSmallIcon() : _icon, largeIcon)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent(intent, id.hashCode()));
            manager().notify(id.hashCode(), builder.build());
        }
    }

    private NotificationCompat.Builder builder(int smallIcon, Bitmap largeIcon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every build; creating a channel whose id already exists adds no second one,
            // and the view's title becomes the channel name shown in the system settings.
            manager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, _title, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, CHANNEL_ID).setSmallIcon(smallIcon);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        return builder;
    }

    private PendingIntent pendingIntent(Intent intent, int requestCode) {
        // A null intent gives a null content intent, so tapping the notification opens nothing.
        if (intent == null) {
            return null;
        }
        // FLAG_UPDATE_CURRENT puts the new intent's extras into an existing PendingIntent with the
        // same request code; FLAG_IMMUTABLE only exists from Android M, so it is added only there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getActivity(_context, requestCode, intent, flags);
    }

    private NotificationManager manager() {
        return (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
