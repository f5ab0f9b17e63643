package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;

import com.ralvavan.tasks.TaskInfo;

/**
 * Makes the notification texts of the download of what a push brings (for the kiosk, an
 * IssueKiosk).
 */
public abstract class TaskInfoPushFactory<T> {

    /**
     * T is whatever a push carries; the result describes the notifications of its download.
     */
    public abstract TaskInfo getTaskInfo(T data, Context context);
}
