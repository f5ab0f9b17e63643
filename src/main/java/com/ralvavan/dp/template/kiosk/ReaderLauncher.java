/*
 * Opens an issue in the reader. openReader turns an optional extras map into reader model objects
 * through the extract helpers. It fills a ReaderFactory with those objects and with app settings,
 * locks touches, then starts the factory, which reports back asynchronously. On success the
 * listener swaps ReaderActivity for ReaderPrivateActivity, launches the intent and unlocks touches
 * after 2000 ms; on failure it unlocks at once and shows an error dialog. Every extract helper
 * returns null for a null or empty map or a missing key, so openReader adds only the extras that
 * are present.
 */
package com.ralvavan.dp.template.kiosk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.education.model.TincanData;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.UserData;
import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.template.kiosk.controller.AnnotationSyncController;
import com.ralvavan.dp.template.kiosk.controller.KioskPagePosition;
import com.ralvavan.dp.template.kiosk.support.AppSettings;
import com.ralvavan.moodstocklibrary.R;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;

import java.util.Map;

public class ReaderLauncher
{
    /**
     * Start the reader of the {@link IssueKiosk} model.
     * 
     * @param activity {@link Activity} host used to start the reader
     * @param issueKiosk The {@link IssueKiosk} to read.
     * @param sourceId The opened source for this issue.
     * @param uniqueZaveId Unique ID of the zave archive
     * @param readerKey The key to start the reader.
     * @param extras to start the reader.
     */
    public static void openReader(final @NonNull Activity activity, final @NonNull IssueKiosk issueKiosk,
            final @NonNull String sourceId, final @NonNull String uniqueZaveId, final @NonNull String readerKey, final @Nullable Map<String, Object> extras)
    {

        String issueId = issueKiosk.getId();
        // The integrity key is derived from the activity and issue id and is passed to the factory
        // together with that id.
        String fingerprint = KioskPagePosition.getIntegrityKey(activity, issueId);

        // The extract helpers accept null extras, so openReader needs no null check of its own.
        final ReaderLocation readerLocation = ReaderLauncher.extractReaderLocation(extras);
        QuizzConnectionData quizzConnectionData = ReaderLauncher.extractQuizzConnection(extras);
        AnnotationsSettings annotationsSettings = ReaderLauncher.extractAnnotationsSettings(extras);

        UserData userData = ReaderLauncher.extractUserData(extras);
        IssueData issueData = ReaderLauncher.extractIssueData(extras);

        // The reader draws its pages with the image pipeline, started once.
        if (!Fresco.hasBeenInitialized())
        {
            // The guard keeps repeated openReader calls from initializing Fresco twice.
            Fresco.initialize(activity.getApplicationContext());
        }
        // Every extra must be put on this factory before start is called below.
        final IReaderFactory readerFactory = new ReaderFactory(activity, readerKey);

        // Start the reader
        readerFactory.putExtraIntegrityInfo(fingerprint, issueId);

        // Unique ID of the zave archive
        readerFactory.putExtra("ExtraUniqueZaveID", uniqueZaveId);

        // sourceId must name a source of this issue, because the returned source is used without a
        // null check.
        SourceInfo.SourceType sourceType = issueKiosk.getSourceKiosk(sourceId).getType();

        // Theses options are only available if it's an access right
        if (sourceType != SourceInfo.SourceType.PREVIEW && AppSettings.isClippingTabEnabled(activity))
        {
            readerFactory.putExtra("ExtraOptionClippingActivity", "com.ralvavan.dp.template.kiosk.component.clipping.KioskClippingActivity");
            // This is always true here, since the condition above already required it.
            readerFactory.putExtra("ExtraOptionClippingGestureEnable", AppSettings.isClippingTabEnabled(activity));
        }

        // These extras are keyed by fixed strings that the reader reads back by the same names.
        if (readerLocation != null)
        {
            readerFactory.putExtra("readerLocation", readerLocation);
        }
        if (annotationsSettings != null)
        {
            readerFactory.putExtra("ExtraAnnotationConnectionModel", annotationsSettings);
        }
        if (quizzConnectionData != null)
        {
            readerFactory.putExtra("ExtraQuizzConnectionModel", quizzConnectionData);
        }

        if (userData != null)
        {
            readerFactory.putExtra("ExtraUserData", userData);
        }
        if (issueData != null)
        {
            readerFactory.putExtra("ExtraIssueData", issueData);
        }

        // These two settings are always passed, whatever the extras contain.
        readerFactory.putExtra("ExtraOptionUserScalable", AppSettings.isReaderUserScalable(activity));
        readerFactory.putExtra("ExtraOptionFitInBestLayout", AppSettings.isReaderFitInBestLayout(activity));

        // Prevent the user from making some
        // gestures while the reader activity is
        // starting.
        TouchLocker.getInstance().lock();

        // Both listener paths unlock the TouchLocker locked just above: success after a delay,
        // error immediately.
        readerFactory.start(new IReaderFactory.EventsListener()
        {

            /**
             * Fires when the doc type is determined.
             */
            @Override
            public void onDocTypeDetermined(Object result)
            {
                // The determined result is expected to be an Intent.
                startReaderActivity((Intent) result);
            }

            public void startReaderActivity(Intent intent)
            {
                // Change activity for this activity's
                // code
                if (intent.getComponent().getShortClassName().equals("com.ralvavan.dp.reader.ReaderActivity"))
                    intent.setClass(activity, ReaderPrivateActivity.class);

                // Provides a minimal amount of time
                // for the activity to be launched.
                Handler handler = SafeHandler.getInstance().createHandler();
                // The unlock is posted before the launch, so it fires about 2000 ms after the
                // launch request, whether or not the reader has finished opening.
                handler.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // Allow the user make some gestures
                        TouchLocker.getInstance().unlock();
                    }
                }, 2000);

                // Start the Reader
                activity.startActivity(intent);

            }

            /**
             * Fires when an error occured during the
             * doc type determination.
             *
             * @param e error
             */
            @Override
            public void onDocTypeDeterminationException(Exception e)
            {
                // Unlocking first leaves the error dialog usable.
                TouchLocker.getInstance().unlock();

                // The exception message fills the placeholder in the error string.
                String msg = String.format(activity.getString(R.string.afdpreader_fatal_error_cant_find_reader), e.getMessage());
                String title = activity.getString(R.string.afdpreaderengine_dialog_title_error);
                DialogUtils.showSimpleDialog(activity, -1, title, msg, null);
                e.printStackTrace();
            }
        });
    }

    /**
     * The clipping indices take priority over a ready-made location, and all three keys are
     * needed. Example: clippingArticleIndex 2, clippingPageInex 0 and clippingSpreadIndex 5 give
     * PagePositionLocation(2, 5, 0). If only two of the keys are present, the "readerLocation"
     * entry is used instead.
     */
    public static ReaderLocation extractReaderLocation(@Nullable Map<String, Object> readerOpeningExtras)
    {
        if (readerOpeningExtras != null && !readerOpeningExtras.isEmpty())
        {
            if (readerOpeningExtras.containsKey("clippingArticleIndex") && readerOpeningExtras.containsKey("clippingPageInex") && readerOpeningExtras.containsKey
                    ("clippingSpreadIndex"))
            {
                // Values must be Integers, and the order is article, spread, page, which differs
                // from the order of the key checks.
                return new PagePositionLocation((Integer) readerOpeningExtras.get("clippingArticleIndex"), (Integer) readerOpeningExtras.get("clippingSpreadIndex"),
                        (Integer) readerOpeningExtras.get("clippingPageInex"));
            }
            else if (readerOpeningExtras.containsKey("readerLocation"))
            {
                return (ReaderLocation) readerOpeningExtras.get("readerLocation");
            }
        }
        return null;
    }

    /**
     * Education data takes priority over a prepared ExtraQuizzConnectionModel entry.
     */
    public static QuizzConnectionData extractQuizzConnection(@Nullable Map<String, Object> readerOpeningExtras)
    {
        if (readerOpeningExtras != null && !readerOpeningExtras.isEmpty())
        {
            if (readerOpeningExtras.containsKey("READER_EXTRA_EDUCATION_DATA"))
            {
                EducationData educationData = (EducationData) readerOpeningExtras.get("READER_EXTRA_EDUCATION_DATA");

                QuizzConnectionData quizzConnectionData = new QuizzConnectionData();

                // Education data of any other type still returns a QuizzConnectionData, left with
                // its defaults, not null.
                if (educationData instanceof TincanData)
                {
                    quizzConnectionData.setEndPoint(((TincanData) educationData).getEndpoint());
                    quizzConnectionData.setUserName(((TincanData) educationData).getUserName());
                    quizzConnectionData.setPassword(((TincanData) educationData).getPassword());


                    // For Tincan data, READER_EXTRA_USER_DATA must also be present, since its mail
                    // is read without a check.
                    com.ralvavan.dp.connection.UserData userData = (com.ralvavan.dp.connection.UserData) readerOpeningExtras.get("READER_EXTRA_USER_DATA");
                    quizzConnectionData.setActorMail(userData.getUserMail());
                }

                return quizzConnectionData;
            }
            else if (readerOpeningExtras.containsKey("ExtraQuizzConnectionModel"))
            {
                return (QuizzConnectionData) readerOpeningExtras.get("ExtraQuizzConnectionModel");
            }
        }
        return null;
    }

    /**
     * Annotation data takes priority over a prepared ExtraAnnotationConnectionModel entry.
     */
    public static AnnotationsSettings extractAnnotationsSettings(@Nullable Map<String, Object> readerOpeningExtras)
    {
        if (readerOpeningExtras != null && !readerOpeningExtras.isEmpty())
        {
            if (readerOpeningExtras.containsKey("READER_EXTRA_ANNOTATION_DATA"))
            {
                AnnotationData annotationData = (AnnotationData) readerOpeningExtras.get("READER_EXTRA_ANNOTATION_DATA");

                AnnotationsSettings annotationsSettings = new AnnotationsSettings();
                // The sync service is the factory class registered for the runtime class of the
                // annotation data.
                annotationsSettings.setSynchServiceClassName(AnnotationSyncController.getSyncFactory(annotationData.getClass()).getName());
                annotationsSettings.setDistantSettings(annotationData.getMetaData());

                return annotationsSettings;
            }
            else if (readerOpeningExtras.containsKey("ExtraAnnotationConnectionModel"))
            {
                return (AnnotationsSettings) readerOpeningExtras.get("ExtraAnnotationConnectionModel");
            }
        }
        return null;
    }

    /**
     * Converts the connection-layer user into the reader model, copying the mail as login along
     * with its crypted form.
     */
    public static UserData extractUserData(@Nullable Map<String, Object> readerOpeningExtras)
    {
        if (readerOpeningExtras != null && !readerOpeningExtras.isEmpty() && readerOpeningExtras.containsKey("READER_EXTRA_USER_DATA"))
        {
            com.ralvavan.dp.connection.UserData userData = (com.ralvavan.dp.connection.UserData) readerOpeningExtras.get("READER_EXTRA_USER_DATA");

            com.ralvavan.dp.reader.model.UserData newUserData = new com.ralvavan.dp.reader.model.UserData();
            newUserData.setLogin(userData.getUserMail());
            newUserData.setCryptedLogin(userData.getCryptedMail());
            return newUserData;
        }
        return null;
    }

    /**
     * Only the issue id is carried over into the reader's IssueData.
     */
    public static IssueData extractIssueData(@Nullable Map<String, Object> readerOpeningExtras)
    {
        if (readerOpeningExtras != null && !readerOpeningExtras.isEmpty() && readerOpeningExtras.containsKey("READER_EXTRA_ISSUE_DATA"))
        {
            IssueKiosk issueKiosk = (IssueKiosk) readerOpeningExtras.get("READER_EXTRA_ISSUE_DATA");

            IssueData newIssueData = new IssueData();
            newIssueData.setIssueId(issueKiosk.getId());
            return newIssueData;
        }
        return null;
    }
}
