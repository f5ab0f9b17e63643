/*
 * Builds the notification data for an issue task. It decodes the issue's locally stored cover and
 * shrinks it to serve as the large icon, sets the notification icons, and fills in the texts for
 * the progress, success, cancel and error states. The progress and success notifications open
 * LauncherActivity.
 */
package com.ralvavan.dp.template.kiosk.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.template.kiosk.activities.LauncherActivity;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.greendroid.ImageSDCache;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.codesrousseau.codesrousseau.R;

/**
 * The issue TaskInfo factory: specialize the notifications for the app
 */
public class IssueTaskInfoFactory extends TaskInfoPushFactory<IssueKiosk> {
    @Override
    public TaskInfo getTaskInfo(@NonNull IssueKiosk taskData, @NonNull Context context) {
        TaskInfo taskInfo = new TaskInfo();
        // image, small icon and opt large icon
        String availableCoverId =  CoverManager.getInstance(context).getAvailableCoverId(taskData.getId());

        // The file name comes from the same bitmap identifier that AsyncImageView derives from the
        // cover URL and cover id. This makes the path match the name the image cache gives that
        // cover.
        String localCoverPath = KioskConstants.buildCoverFilePath(context, ImageSDCache.getFileNameFromUrl (
                AsyncImageView.getBitmapIdentifier(CoverManager.getInstance(context).getCoverURL(availableCoverId),
                        availableCoverId, null)));

        Bitmap coverBitmap = BitmapUtils.decodeDecryptBitmapFromFileOrAsset(context, localCoverPath);
        Bitmap coverBitmapScaled = scaleBitmap(context, coverBitmap);

        // If the cover could not be decoded or scaled, the notification icon resource is used as
        // the large image instead, so the large image is never null.
        taskInfo.setImages(R.drawable.ic_notifications,
                coverBitmapScaled == null
                        ? BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notifications)
                        : coverBitmapScaled,
                null, R.drawable.ic_notifications_small);

        Intent intentProgressing = new Intent(context, LauncherActivity.class);
        // CLEAR_TOP makes a LauncherActivity already in the task come to the front, and any
        // activities above it are closed.
        intentProgressing.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentProgressing.putExtra("extra_tab", 71);

        taskInfo.setProgressing(context.getString(R.string.afdptek_notif_persistent_title),
                taskData.getName(),
                intentProgressing);

        Intent intentSuccess = new Intent(context, LauncherActivity.class);
        intentSuccess.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentSuccess.putExtra("extra_tab", 71);

        taskInfo.setSuccess(taskData.getName(),
                context.getString(R.string.afdptek_notif_success_txt),
                intentSuccess, null, taskData.getName(), context.getString(R.string.afdptek_public_app_name));

        // A cancelled task gets no tap intent, unlike the progress and success states.
        taskInfo.setCancel(taskData.getName(),
                context.getString(R.string.afdptek_notif_failed_txt),
                null);

        taskInfo.setException(taskData.getName(),
                context.getString(R.string.afdptek_notif_failed_txt));

        return taskInfo;
    }

    /**
     * Returns null for a null input, which lets the caller choose its fallback image.
     */
    private static Bitmap scaleBitmap(@NonNull Context context, @Nullable Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        } else {
            int width, height;
            width = DensityUtils.dpToPx(64);
            // Keeps the aspect ratio by scaling the height by the same factor as the width.
            // Multiplying before dividing limits integer truncation. For example, a 600x800 cover
            // with a 128 px width gives 800*128/600 = 170.
            height = (bitmap.getHeight() *  width)/bitmap.getWidth();
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
    }
}
