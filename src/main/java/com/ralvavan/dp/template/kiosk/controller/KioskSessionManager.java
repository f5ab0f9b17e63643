/*
 * Holds one shared session object that links the kiosk controller to the screen. It turns login,
 * issue-list and error events into refresh and error calls on a single KioskStateListener and
 * keeps the touch lock in step. On creation it registers itself and AllIssuesController as
 * controller listeners and sets up the persistent download notification. Most update and error
 * callbacks release the touch lock, and errors reach the listener only when one is set.
 */
package com.ralvavan.dp.template.kiosk.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.codesrousseau.codesrousseau.R;

import java.util.List;

public class KioskSessionManager implements KioskKitControllerListener, IssueController.IssueControllerListener, KioskDialogListener,
		DialogUtils.SimpleQuestionListener {
	private KioskStateListener listener;
	private static KioskSessionManager instance = null;

	/**
	 * Created when the class is initialized, before any instance exists.
	 */
	private static final Handler handler = SafeHandler.getInstance().createHandler();

	private KioskKitController kioskKitController;

	private boolean loading;

	private Context context;

	public static KioskSessionManager getInstance(Context context) {
		// A new instance, with fresh listener registrations, is built when none exists or the
		// current one has a null context.
		if (instance == null || !instance.hasContext()) {
			instance = new KioskSessionManager(context);
		}
		return instance;
	}

	private KioskSessionManager(Context context) {
		this.context = context;

		this.loading = false;
		this.listener = null;

		kioskKitController = KioskKitController.getInstance(context);
		kioskKitController.addKioskKitControllerListener(this);
		kioskKitController.addKioskKitControllerListener(AllIssuesController.getInstance(context));

		// The download notification reopens KioskMainTabActivity, clearing activities above it,
		// and carries the extra_tab value.
		Intent downloadNotificationIntent = new Intent(context, KioskMainTabActivity.class);
		downloadNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		downloadNotificationIntent.putExtra("extra_tab", 71);

		ZaveDownloadManager.getInstance(this.context).setTasksManagerNotifView(
				new TasksManagerNotifView(context,
						android.R.drawable.stat_sys_download,
						this.context.getString(R.string.afdptek_notif_persistent_ticker),
						this.context.getString(R.string.afdptek_notif_persistent_title) + "...",
						downloadNotificationIntent)
		);
	}

	/**
	 * Calling this static method loads the class, which creates the static handler at that point.
	 */
	public static void init() {
		handler.getLooper();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	private boolean hasContext() {
		return context != null;
	}

	public void loadAllTitles() {
		kioskKitController.requestAllTitles();
	}

	@Override
	public void dialogResponse(boolean positive, Object data) {
		// The dialog's data runs only on a positive answer, and only when it is a Runnable.
		if (positive && data instanceof Runnable) {
			((Runnable) data).run();
		}
	}

	@Override
	public void onLockUserInterface(boolean lock) {
		if (lock) {
			TouchLocker.getInstance().lock();
		}
		else {
			TouchLocker.getInstance().unlock();
		}
	}

	@Override
	public void showInfoDialog(int resId, String error, String title, DialogUtils.SimpleQuestionListener listener) {
	}


	private void forwardError(ConnectionError error) {
		if (listener != null) {
			listener.onConnectionError(error);
		}
	}


	public void notifyRefresh() {
		if (listener != null) {
			listener.onRefresh();
		}
	}

	@Override
	public void dialogCancelled(Object data) {
	}

	@Override
	public void canRemoveDataForIssue(List<Issue> list) {

	}

	@Override
	public void onLoginCompleted(KioskKitController kioskKitController) {
	}

	@Override
	public void onLoginFailed(KioskKitController kioskKitController, ConnectionError error) {
		// A failed login refreshes first and then passes the error on; the touch lock is left as
		// it is.
		notifyRefresh();
		forwardError(error);
	}

	@Override
	public void onIssueListUpdated(KioskKitController kioskKitController) {
		notifyRefresh();
		TouchLocker.getInstance().unlock();
	}

	@Override
	public void onIssueContentUpdated(KioskKitController kioskKitController, Issue issue) {
		notifyRefresh();
		TouchLocker.getInstance().unlock();
	}

	@Override
	public void onError(KioskKitController kioskKitController, ConnectionError error) {
		// Errors release the lock and are forwarded, but they do not trigger a refresh.
		TouchLocker.getInstance().unlock();
		forwardError(error);
	}

	public interface KioskStateListener {
		public void onRefresh();

		public void onConnectionError(ConnectionError error);
	}


	/**
	 * Only one listener is kept; setting another replaces it, and null stops all refresh and error
	 * calls.
	 */
	public void setListener(KioskStateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onIssuesUpdated(List<IssueKiosk> kioskIssues) {
		TouchLocker.getInstance().unlock();
		notifyRefresh();
	}

	@Override
	public void onIssuesErrorOccurred(ConnectionError error) {
		TouchLocker.getInstance().unlock();
		notifyRefresh();
	}
}
