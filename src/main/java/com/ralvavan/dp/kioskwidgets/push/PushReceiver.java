/*
 * Turns incoming push messages into stacked notifications and, when a push flags new content and
 * background download is allowed, fetches that issue's cover thumbnail and content package.
 * onPushNotificationReceived picks the path. Downloads wait for KioskKitController to report
 * initialization, resolve the issue and source through requestIssueAndSource (or its per-title
 * variant), then hand off to ZaveDownloadManager in downloadZave. If a subscriber's push arrives
 * while the controller is disconnected, it is queued in _pendingDownloads and the receiver listens
 * for login. onLoginCompleted replays the queue, and each downloadZave removes entries by issue
 * id, unregistering the receiver once the queue is empty. The public static fields are shared
 * configuration read while notifications and downloads are built.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.issues.IssuesController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.PushNotificationListener;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.notifications.NotificationStackWrapper;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Registered as a KioskKitController listener only while queued downloads wait for login; of the
 * controller callbacks, only onLoginCompleted does any work.
 */
public class PushReceiver implements KioskKitControllerListener,
                                     PushNotificationListener {

    private static final String LOG_TAG = "PushReceiver";

    public static final String EXTRA_PUSH_RECEIVED = "extra_push_received";
    public static final String EXTRA_PUSH_TITLE = "extra_push_title";
    public static final String EXTRA_PUSH_ISSUE = "extra_push_issue";
    public static final String EXTRA_PUSH_ID = "extra_push_id";

    /**
     * Chooses which controller's getZaveId builds the download key in downloadZave; the two
     * builders take an Issue and an IssueKiosk respectively.
     */
    public static boolean USE_LEGACY_ZAVE_ID = true;
    /**
     * When true, the issue is resolved from the push's title id alone and the push's issue id is
     * not sent.
     */
    public static boolean MULTITLESUBSCRIPTION = false;
    /**
     * Drawable resource id used as the large notification icon and passed to the stacked
     * notification and to the built-in TaskInfo.
     */
    public static int NOTIFICATION_ICON;
    public static int NOTIFICATION_ICON_SMALL;
    public static String NOTIFICATION_APP_NAME;
    /**
     * Download listener; if both controllers are set, only this one is added to
     * ZaveDownloadManager.
     */
    public static IssueController sIssueController;
    public static IssuesController sIssuesController;
    public static Class<?> NOTIFICATION_ACTIVITY_LAUNCHER_CLASS;
    /**
     * When set, it supplies each download's TaskInfo and none of the built-in notification texts
     * are built.
     */
    public static TaskInfoPushFactory sTaskInfoFactory;
    /**
     * When null, or when getBestSource finds nothing, downloadZave falls back to the source
     * returned with the push lookup.
     */
    public static PushReceiverDownloadParams sDownloadParams;

    private static final String PUSH_PREF = "PushNotificationPreferences";
    private static final String KEY_ALLOW_DOWNLOAD_IN_BACKGROUND = "AllowDownloadInBackground";

    private Context _context;
    /**
     * Pushes waiting for login: filled in startDownloadInBackground, replayed in onLoginCompleted,
     * drained by issue id in removePendingDownload.
     */
    private List<PushData> _pendingDownloads;
    /**
     * Reassigned from getInstance on every download call and read later by removePendingDownload
     * to unregister this listener.
     */
    private KioskKitController _kioskKitController;


    public PushReceiver(Context context) {
        _context = context;

        _pendingDownloads = new ArrayList<>();
    }

    @Override
    public void onPushNotificationReceived(PushData pushData) {
        // Content plus permission means notify (unless silent) and download; content without
        // permission or a plain alert only notifies. Testers and non-subscribers go straight to
        // downloadIssueData, which never connects; only subscribers go through
        // startDownloadInBackground, which connects first when needed.
        if(pushData.isContentAvailable() && isDownloadInBackgroundAllowed(_context)){
            Log.i(LOG_TAG, "PushController is Content available (is subscribed : " + pushData.isSubscriber() + ", isTester : " + ConnectionHelper.getInstance(_context).isTester() + ")");
            // A push with both message and issue name empty shows no notification, but its
            // download still proceeds.
            if(!isSilentPush(pushData)){
                startNotification(pushData);
            }
            if(ConnectionHelper.getInstance(_context).isTester()){
                downloadIssueData(pushData);
            } else {
                if (pushData.isSubscriber()) {
                    startDownloadInBackground(pushData);
                } else {
                    downloadIssueData(pushData);
                }
            }
        }
        else if (pushData.isContentAvailable()) {
            Log.i(LOG_TAG, "PushController is Adaptative");
            startNotification(pushData);
        }
        else {
            Log.i(LOG_TAG, "PushController is Notification");
            startNotification(pushData);
        }
    }

    public void startNotification(@NonNull PushData pushData) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);

	    // decodeResource yields null when the id cannot be decoded, in which case no large icon is
	    // set.
	    Bitmap icon = BitmapFactory.decodeResource(_context.getResources(),
                NOTIFICATION_ICON);
	    if (icon != null) {
            builder.setLargeIcon(icon);
	    }

        builder.setSmallIcon(NOTIFICATION_ICON_SMALL);
        builder.setAutoCancel(true);

        builder.setContentTitle(NOTIFICATION_APP_NAME);
        builder.setContentText(pushData.getMessage());
        builder.setTicker(pushData.getMessage());
        // The vibration pattern is skipped without the permission; it reads as wait 0 ms, vibrate
        // 500, pause 250, vibrate 500.
        if (_context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            builder.setVibrate(new long[]{0, 500, 250, 500});
        }

        // Without a launcher class the notification opens nothing.
        Intent intent = null;

        if (NOTIFICATION_ACTIVITY_LAUNCHER_CLASS != null) {
            intent = new Intent(_context, NOTIFICATION_ACTIVITY_LAUNCHER_CLASS);
            intent.putExtra(EXTRA_PUSH_RECEIVED, true);
	        // Each launch intent carries a freshly generated random id under EXTRA_PUSH_ID.
	        intent.putExtra(EXTRA_PUSH_ID, UUID.randomUUID().toString());
            // With SINGLE_TOP and CLEAR_TOP, an existing instance of the launcher activity has
            // everything above it cleared and receives the intent instead of being recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String titleId = pushData.getTitleId();
            String issueId = pushData.getIssueId();
            // The target extras are added only when both ids are non-empty, so a push naming a
            // title without an issue opens the launcher with no target.
            if(!TextUtils.isEmpty(titleId) && !TextUtils.isEmpty(issueId)) {
                intent.putExtra(EXTRA_PUSH_TITLE, titleId);
                intent.putExtra(EXTRA_PUSH_ISSUE, issueId);
            }
        }
        else {
            Log.w(LOG_TAG, "Launcher Class not set properly");
        }

        // Each stacked line is prefixed with today's date in the locale's short format followed by
        // " - ".
        String prefix = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date()) + " - ";
	    // The issue name is listed first, so for content pushes the line shows the issue rather
	    // than the free-text message.
	    String text = StringUtils.firstNonNullOrEmpty(pushData.getIssueName(), pushData.getMessage());

	    // Content and alert pushes use separate stack ids, so their counts never mix. If two
	    // content notifications are already displayed, nbNotifications is 3, "-number-" becomes 3
	    // and replaces the app-name title; with none displayed the count is 1 and the app name
	    // stays.
	    if(pushData.isContentAvailable()) {
		    int nbNotifications = NotificationStackWrapper.loadDisplayedNotifications(_context, 11721612).getCount() + 1;

		    String contentTitle = _context.getString(R.string.push_new_issues);
		    contentTitle = contentTitle.replace("-number-", nbNotifications + "");

		    if (nbNotifications > 1) {
			    builder.setContentTitle(contentTitle);
		    }

            Log.i(LOG_TAG, "send notifications on new content channel");
		    NotificationStackWrapper.postStackedNotification(_context, 11721612, builder, NOTIFICATION_ICON, contentTitle, prefix, text, NOTIFICATION_APP_NAME, intent, null);
        }
        else {
		    // Alert stack: same counting and title rule as above, with its own stack id and string
		    // resource.
		    int nbNotifications = NotificationStackWrapper.loadDisplayedNotifications(_context, 11721611).getCount() + 1;

		    String contentTitle = _context.getString(R.string.push_new_alerts);
		    contentTitle = contentTitle.replace("-number-", nbNotifications + "");

		    if (nbNotifications > 1) {
			    builder.setContentTitle(contentTitle);
		    }

            Log.i(LOG_TAG, "send notifications on alert channel");
		    NotificationStackWrapper.postStackedNotification(_context, 11721611, builder, NOTIFICATION_ICON, contentTitle, prefix, text, NOTIFICATION_APP_NAME, intent, null);
        }
    }
    /**
     * Subscriber path: connects the kiosk controller if needed before downloading, unlike
     * downloadIssueData, which only waits for initialization.
     */
    public void startDownloadInBackground(final PushData pushData) {
        _kioskKitController = KioskKitController.getInstance(_context);

        _kioskKitController.isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean success) {
                if(success) {
                    // If connected, the download starts at once. Otherwise the push is queued and
                    // the listener is registered before connect(), so the login callback that
                    // replays the queue is not missed.
                    if(_kioskKitController.isConnected()) {
                        downloadIssueData(pushData);
                    }
                    else {
                        _pendingDownloads.add(pushData);

                        initControllers();

                        _kioskKitController.addKioskKitControllerListener(PushReceiver.this);
                        _kioskKitController.connect();
                    }
                }
                else {
                    // A failed initialization drops the push; nothing is queued or retried.
                    Log.e(LOG_TAG, "KioskKit initialization error : ");
                }
            }
        });
    }

    /**
     * Stored in private preferences; apply() persists asynchronously, but later reads in this
     * process already see the new value.
     */
    public static void allowDownloadInBackground(Context context, boolean allo){
        SharedPreferences.Editor editor = context.getSharedPreferences(PUSH_PREF, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_ALLOW_DOWNLOAD_IN_BACKGROUND, allo);
        editor.apply();
    }

    public static boolean isDownloadInBackgroundAllowed(Context context){
        SharedPreferences settings = context.getSharedPreferences(PUSH_PREF, Context.MODE_PRIVATE);
        // Defaults to true, so background download stays on until explicitly disabled.
        return settings.getBoolean(KEY_ALLOW_DOWNLOAD_IN_BACKGROUND, true);
    }

    /**************************************************************
     *                                                             *
     *                      KioskKitController Callbacks           *
     *                                                             *
     **************************************************************/

    @Override
    public void onLoginCompleted(KioskKitController controller) {
        // Replays every queued push; the entries are removed later, inside downloadZave through
        // removePendingDownload, not here.
        for(PushData push : _pendingDownloads) {
            downloadIssueData(push);
        }
    }

    @Override
    public void onLoginFailed(KioskKitController controller, ConnectionError errors) {
    }

    @Override
    public void onIssueListUpdated(KioskKitController controller) {
    }

    @Override
    public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
    }

    @Override
    public void onError(KioskKitController controller, ConnectionError error) {
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> issueToBeRemoved) {
    }

    /**************************************************************
     *                                                             *
     *                         Private Methods                     *
     *                                                             *
     **************************************************************/

    private void initControllers() {
        //Init controllers
        KioskKitController.initHandler();
        // Sets static flags on shared classes before connecting, and points the image loader's
        // disk cache at the path KioskConstants builds for covers.
        KioskKitController.MULTI_PART_ACCESS = true;
        ImageLoader.CACHE_SDCARD_DIR_PATH = KioskConstants.buildCoverFilePath(_context, "");
    }

    private void downloadIssueData(@NonNull final PushData pushData) {

        _kioskKitController = KioskKitController.getInstance(_context);

        _kioskKitController.isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean success) {

                // The per-title request ignores the push's issue id and lets the controller pick
                // the issue for that title.
                if(MULTITLESUBSCRIPTION) {
                    _kioskKitController.requestIssueAndSourceForTitle(pushData.getTitleId(), new KioskKitIssueAndSourceListener() {
                        @Override
                        public void onIssueAndSourceRetrieved(Issue issue, final SourceInfo source, ConnectionError error) {
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                Log.i(LOG_TAG, "issueAndSource done");
                                //Download the cover
                                downloadIssueCoverThumbnail(issue);

                                // The content package is fetched only when both issue and source
                                // came back; the thumbnail request above is made before this
                                // check.
                                if (issue != null && source != null) {
                                    downloadZave(pushData, issue, source);
                                }
                            }
                            else {
                                Log.e(LOG_TAG, "requestIssueAndSource error : " + error.getMessage());
                            }
                        }
                    });
                } else {
                    _kioskKitController.requestIssueAndSource(pushData.getIssueId(), pushData.getTitleId(), new KioskKitIssueAndSourceListener() {
                        @Override
                        public void onIssueAndSourceRetrieved(Issue issue, final SourceInfo source, ConnectionError error) {
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                Log.i(LOG_TAG, "issueAndSource done");
                                //Download the cover
                                downloadIssueCoverThumbnail(issue);

                                if (issue != null && source != null) {
                                    downloadZave(pushData, issue, source);
                                }
                            }
                            else {
                                Log.e(LOG_TAG, "requestIssueAndSource error : " + error.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests a 50 dp square cover through an off-screen AsyncImageView; the view is never
     * attached, so the load only serves to bring the image into the image loader.
     */
    private void downloadIssueCoverThumbnail(Issue issue) {
        int thumbnailSize = DensityUtils.dpToPx(50);
        Point coverDimensions = new Point(thumbnailSize, thumbnailSize);

        String coverURL = CoverManager.getInstance(_context).getCoverURL(issue, coverDimensions);

        AsyncImageView imageView = new AsyncImageView(_context);
        imageView.setUrl(coverURL);
        imageView.reload();
    }

    private void downloadZave(@NonNull PushData pushData, @NonNull Issue issue, @NonNull SourceInfo sourceInfo) {

        ZaveDownloadManager zaveDownloadManager = ZaveDownloadManager.getInstance(_context);

        Source source = null;
        // The first check is by plain issue id. An already downloaded issue skips everything but
        // still clears its pending entries below.
        if(!zaveDownloadManager.isDownloaded(issue.getId())) {
            if(sDownloadParams != null){
                // getBestSource applies the configured type and format; a null result falls back
                // to building a Source from the lookup response.
                source = IssueController.getBestSource(_context, new IssueKiosk(issue), sDownloadParams.getSourceType(), sDownloadParams.getSourceFormat());
            }
            if(source == null){
                source = new Source(issue, sourceInfo);
            }

            // The source hash is recorded per issue and source only when one is present.
            if (!TextUtils.isEmpty(source.getHash())) {
                SettingsManager.addIssueHash(_context, issue.getId(), source.getId(), source.getHash());
            }
            if(sIssueController != null) {
                zaveDownloadManager.addListener(sIssueController);
            } else if(sIssuesController != null){
                zaveDownloadManager.addListener(sIssuesController);
            }

            // The download key may differ from the issue id, which is why a second isDownloaded
            // check follows.
            String zaveId = USE_LEGACY_ZAVE_ID ? IssueController.getZaveId(issue, source.getId()) : IssuesController.getZaveId(new IssueKiosk(issue), source.getId());
            // The version number is saved before the download starts, not after it completes.
            IssueController.saveLastVersionNumber(_context, issue, source);

            if(!zaveDownloadManager.isDownloaded(zaveId)) {
                // A PREVIEW source switches the built-in success text to the preview string.
                TaskInfo taskInfoDownloader = getTaskInfoDownloader(_context, issue, source.getType() == SourceInfo.SourceType.PREVIEW);
                if(isSilentPush(pushData)){
                    // Silent pushes get empty success texts on the task.
                    taskInfoDownloader.setSuccess("", "", null, "", "", "");
                }

                // Issue and source ids travel with the request under the keys "IssueId" and
                // "SourceId".
                HashMap<String, Object> params = new HashMap<>();
                params.put("IssueId", issue.getId());
                params.put("SourceId", source.getId());

                // Only MULTI_PART sources are fetched as multipart; every other kind is treated as
                // single part.
                ZaveDownloadManager.ZaveType zaveType = source.getKind() == SourceInfo.SourceKind.MULTI_PART ? ZaveDownloadManager.ZaveType.MULTIPART : ZaveDownloadManager.ZaveType.SINGLEPART;

                zaveDownloadManager.getZave(_context, zaveId, source.getUrl(), taskInfoDownloader, zaveType, null, null, source.getParts(), params);
            }
        } else {
            Log.w(LOG_TAG, "Issue already downloaded");
        }

        // Runs on both branches, so pending entries for this issue are cleared whether or not a
        // download started.
        removePendingDownload(issue.getId());
    }

    /**
     * Returns the factory's TaskInfo when a factory is set, otherwise builds one from the issue's
     * name and notification string resources.
     */
    @NonNull
    private static TaskInfo getTaskInfoDownloader(Context context, @NonNull Issue issue, boolean isPreview) {

        TaskInfo taskInfo = null;
        if (sTaskInfoFactory != null) {
            taskInfo = sTaskInfoFactory.getTaskInfo(new IssueKiosk(issue), context);
        } else {
            String directSuccessMessage = null;
            String directFailureMessage = null;

            // The issue id doubles as the pending-task id.
            String pendingId = issue.getId();

            int thumbnailSize = DensityUtils.dpToPx(50);
            Point coverDimensions = new Point(thumbnailSize, thumbnailSize);

            String coverURL = CoverManager.getInstance(context).getCoverURL(issue, coverDimensions);
            String coverId = CoverManager.getInstance(context).getCoverID(issue, coverDimensions);

            AsyncImageView.getBitmapIdentifier(coverURL, coverId, CoverManager.buildRightBottomShadowImageProcessor(context, DensityUtils.dpToPx(6)));

            // Unlike startNotification, this intent always carries the title and issue ids, taken
            // from the resolved issue rather than the push.
            Intent intent = new Intent(context, NOTIFICATION_ACTIVITY_LAUNCHER_CLASS);
            intent.putExtra(EXTRA_PUSH_RECEIVED, true);
	        intent.putExtra(EXTRA_PUSH_ID, UUID.randomUUID().toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_PUSH_TITLE, issue.getTitle().getId());
            intent.putExtra(EXTRA_PUSH_ISSUE, issue.getId());

            String pendingTitle = context.getString(R.string.afdpkw_notif_persistent_title);
            String pendingMessage1 = issue.getName();
            String successMessage1 = issue.getName();
            String successMessage2 = isPreview ? context.getString(R.string.afdpkw_notif_preview_success_txt) : context.getString(R.string.afdpkw_notif_success_txt);
            String failureCancelledMessage1 = issue.getName();
            String failureCancelledMessage2 = context.getString(R.string.afdpkw_notif_failed_txt);
            String failureErrorMessage1 = issue.getName();
            String failureErrorMessage2 = context.getString(R.string.afdpkw_notif_failed_txt);

            // The same intent is passed for both of the intent arguments; both direct messages are
            // null.
            taskInfo = new TaskInfo(pendingId, NOTIFICATION_ICON, directSuccessMessage, directFailureMessage, intent, intent, null, pendingTitle, pendingMessage1, successMessage1, successMessage2, failureCancelledMessage1, failureCancelledMessage2, failureErrorMessage1, failureErrorMessage2);
        }

        return taskInfo;
    }

    /**
     * Removes every entry matching the issue id, including duplicates; null entries and entries
     * without an issue id are kept.
     */
    private void removePendingDownload(String issueId) {
        Iterator<PushData> pushIterator = _pendingDownloads.iterator();
        while (pushIterator.hasNext()) {
            PushData pushData = pushIterator.next();
            if(pushData != null && pushData.getIssueId() != null && issueId.contentEquals(pushData.getIssueId())) {
                pushIterator.remove();
            }
        }

        // Runs after every downloadZave, including downloads that never queued anything, so the
        // listener is removed whenever the queue is empty.
        if(_pendingDownloads.isEmpty()) {
            Log.i(LOG_TAG, "Pending downloads done !");
            _kioskKitController.removeKioskKitControllerListener(this);
        }
    }

    /**
     * Silent means there is nothing to show: both message and issue name are null or empty.
     */
    private boolean isSilentPush(@NonNull PushData pushData) {
        return TextUtils.isEmpty(pushData.getMessage()) && TextUtils.isEmpty(pushData.getIssueName());
    }

    /**
     * Source preferences used by downloadZave's getBestSource call; the constructor always
     * overwrites both field defaults.
     */
    public static class PushReceiverDownloadParams{
        SourceInfo.SourceType _sourceType = SourceInfo.SourceType.CONTENT;
        SourceInfo.SourceFormatType _sourceFormat = SourceInfo.SourceFormatType.UNKNOW;

        public PushReceiverDownloadParams(SourceInfo.SourceType sourceType, SourceInfo.SourceFormatType sourceFormat){
            _sourceType = sourceType;
            _sourceFormat = sourceFormat;
        }

        public SourceInfo.SourceType getSourceType() {
            return _sourceType;
        }

        public void setSourceType(SourceInfo.SourceType sourceType) {
            this._sourceType = sourceType;
        }

        public SourceInfo.SourceFormatType getSourceFormat() {
            return _sourceFormat;
        }

        public void setSourceFormat(SourceInfo.SourceFormatType sourceFormat) {
            this._sourceFormat = sourceFormat;
        }
    }
}
