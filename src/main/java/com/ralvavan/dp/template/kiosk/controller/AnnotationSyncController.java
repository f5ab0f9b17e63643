/*
 * Runs annotation synchronization for the linked account in the background, starting it after
 * login, after an account link and when the reader opens. A static map from annotation data class
 * to synchronization factory class decides which factory name goes into the settings, and
 * AmazonData is registered when the class loads. The sync service is built once, on the first
 * login or link callback whose controller has annotation data, and startSync does nothing before
 * that. Each sync is a single AsyncTask on the serial executor, and a new one starts only when the
 * previous one is not running.
 */
package com.ralvavan.dp.template.kiosk.controller;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.ralvavan.dp.sync.amazon.AmazonSynchronizationFactory;
import com.ralvavan.dp.connection.annotation.model.AmazonData;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitReaderListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.reader.engine.ReaderDispatchListener;
import com.ralvavan.dp.reader.model.annotations.AnnotationSynchronizationService;
import com.ralvavan.dp.reader.model.annotations.SynchronizationServiceFactory;
import com.ralvavan.dp.reader.model.annotations.settings.AnnotationsSettings;
import com.ralvavan.events.DispatchListenersManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationSyncController implements KioskKitConnectionListener, KioskKitControllerListener {
	private AnnotationSynchronizationService syncService;
	private String linkedLogin;
	private Context context;
	/**
	 * Last started sync task, checked so that a new sync does not start while this one is running.
	 */
	private AsyncTask<Object, Object, Object> syncTask = null;

    /**
     * Holds raw Class keys and values; only registerSyncFactory adds entries, and its signature
     * limits what can go in.
     */
    private static final Map<Class, Class> syncFactories = new HashMap<>();

    static {
        registerSyncFactory(AmazonData.class, AmazonSynchronizationFactory.class);
    }

	public AnnotationSyncController(Context context) {
		this.context = context;
		// Listens for reader opens on the shared AllIssuesController. Each open syncs at once and
		// adds a one-shot ReaderDispatchListener, which syncs again on the next reader event and
		// then removes itself.
		AllIssuesController.getInstance(context).addReaderListener(new KioskKitReaderListener() {
			@Override
			public void onReaderCalled(Activity activity, String titleId, String issueId, String linkUrl, String readerName, final Map<String, Object> extraParams) {
				startSync();
				DispatchListenersManager.getInstance().addListener(ReaderDispatchListener.class, new ReaderDispatchListener() {
					@Override
					public void onReaderEvent() {
						startSync();
	                    DispatchListenersManager.getInstance().removeListener(ReaderDispatchListener.class, this);
					}
				});
			}
		});
	}


    /**
     * The first registration for a data class wins and later calls for the same class are ignored,
     * so the Amazon factory registered in the static block cannot be replaced this way.
     */
    public static void registerSyncFactory(Class<? extends AnnotationData> dataClass, Class<? extends SynchronizationServiceFactory> factoryClass) {
        if (!syncFactories.containsKey(dataClass)) {
            syncFactories.put(dataClass, factoryClass);
        }
    }


	@SuppressWarnings("unchecked")
    public static Class<? extends SynchronizationServiceFactory> getSyncFactory(Class<? extends AnnotationData> dataClass) {
        return syncFactories.get(dataClass);
    }

	/**
	 * Builds the service at most once, and only when the controller has annotation data; the
	 * settings carry the factory class name chosen by the data's class and the data's metadata.
	 */
	private void initSyncService(KioskKitController controller) {
		if (syncService == null && controller != null && controller.getAnnotationData() != null) {
			AnnotationsSettings settings = new AnnotationsSettings();
			settings.setSynchServiceClassName(getSyncFactory(controller.getAnnotationData().getClass()).getName());
			settings.setDistantSettings(controller.getAnnotationData().getMetaData());
			syncService = new AnnotationSynchronizationService(context, settings);
		}
	}

	private void startSync() {
		// Skipped when no service exists yet or a sync is running; a finished or never-started
		// task lets a new one begin.
		if (syncService != null && (syncTask == null || syncTask.getStatus() != AsyncTask.Status.RUNNING)) {
			syncTask = new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... objects) {
					try {
						// linkedLogin is read when the task runs, so it uses the login current at
						// that moment, which is null after an unlink.
						syncService.synchronize(linkedLogin, context.getApplicationContext().getPackageName());
					}
                    catch (Exception e) {
                        e.printStackTrace();
                    }
					return null;
				}

				@Override
				protected void onPostExecute(Object o) {
					super.onPostExecute(o);
				}
			};
			// On the serial executor, sync tasks run one after another in the app process.
			syncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}


	/**
	 * Account events other than link, unlink and login do not change syncing.
	 */
	@Override
	public void onAccountCreated(KioskKitController kioskKitController, ConnectionError connectionError) {

	}

	@Override
	public void onAccountFounded(KioskKitController kioskKitController, boolean b) {

	}

	@Override
	public void onForgottenParswordRequestSent(KioskKitController kioskKitController, ConnectionError connectionError) {

	}

	@Override
	public void onAdvantageNumberTested(KioskKitController kioskKitController, ConnectionError connectionError) {

	}

	@Override
	public void onInformationsGot(KioskKitController kioskKitController, ConnectionError connectionError, Map<String, String> map) {

	}

	@Override
	public void onAccountLinked(KioskKitController kioskKitController, String s, ConnectionError connectionError) {
		// The login is stored before the service is built and the sync started, so the first sync
		// uses it.
		linkedLogin = kioskKitController.getMD5LinkedLogin();
		initSyncService(kioskKitController);
		startSync();
	}

	@Override
	public void onAccountUnlinked(KioskKitController kioskKitController, ConnectionError connectionError) {
		// Only the login is cleared; the service built earlier is kept.
		linkedLogin = null;
	}

	@Override
	public void onLoginCompleted(KioskKitController kioskKitController) {
		linkedLogin = kioskKitController.getMD5LinkedLogin();
		initSyncService(kioskKitController);
		startSync();
	}

	@Override
	public void onLoginFailed(KioskKitController kioskKitController, ConnectionError connectionError) {

	}

	@Override
	public void onIssueListUpdated(KioskKitController kioskKitController) {

	}

	@Override
	public void canRemoveDataForIssue(List<Issue> list) {

	}

	@Override
	public void onIssueContentUpdated(KioskKitController kioskKitController, Issue issue) {

	}

	@Override
	public void onError(KioskKitController kioskKitController, ConnectionError connectionError) {

	}
}
