/*
 * Creates one controller per application context that asks the kiosk kit whether it is
 * initialized, then either marks itself ready, tells the listener and connects, or keeps a
 * missing-initialization error. It listens to the kiosk kit so that the issue-list update that
 * follows connecting sets the update-finished flag, and errors reach the listener. Setting a
 * listener replays the state already reached, so a screen that arrives after the callback still
 * learns it. onResume adds the listener again, while onPause removes it only after the first
 * update, so a pause before that does not lose onIssueListUpdated.
 */
package com.ralvavan.dp.kioskwidgets.initialize;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Starts the kiosk kit once for the application: initializes it, then connects, which updates the
 * issue list; tells its listener each step. A listener set later is told the state reached.
 */
public class KioskKitInitializedController implements KioskKitControllerListener {

    private static KioskKitInitializedController sInstance;

    private final Context _context;
    private final KioskKitController _kioskKitController;
    private KioskKitInitializedListener _listener;
    private boolean _isReady;
    private boolean _isUpdateProcessFinished;
    private ConnectionError _initializationError;

    /**
     * One controller for the application (a new application, as each test has, gets a new one).
     */
    public static synchronized KioskKitInitializedController getInstance(Context context) {
        // Compared with the application context, so any context of the same application finds the
        // instance, while a new application replaces it.
        if (sInstance == null || sInstance._context != context.getApplicationContext()) {
            sInstance = new KioskKitInitializedController(context.getApplicationContext());
        }
        return sInstance;
    }

    private KioskKitInitializedController(Context context) {
        _context = context;
        _kioskKitController = KioskKitController.getInstance(context);
        // Registered before the callback that calls connect(), so the update and errors that
        // follow connecting reach this controller.
        _kioskKitController.addKioskKitControllerListener(this);
        _kioskKitController.isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean initialized) {
                if (initialized) {
                    _isReady = true;
                    if (_listener != null) {
                        // False because the issue list is not updated yet; onUpdateSucceed follows
                        // when it is.
                        _listener.onKioskKitInitialized(false);
                    }
                    _kioskKitController.connect();
                } else {
                    _initializationError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MissingInitializationError);
                    if (_listener != null) {
                        _listener.onErrorKioskKitInitializedHappened(_initializationError);
                    }
                }
            }
        });
    }

    /**
     * @param listener Told from now on, at once of the state reached; null to stop telling.
     */
    public void setKioskKitInitializedListener(KioskKitInitializedListener listener) {
        _listener = listener;
        // The ready flag and the error are set in opposite branches of the one callback, so at
        // most one of them is replayed; before the callback nothing is told.
        if (_listener != null && _isReady) {
            _listener.onKioskKitInitialized(_isUpdateProcessFinished);
        } else if (_listener != null && _initializationError != null) {
            _listener.onErrorKioskKitInitializedHappened(_initializationError);
        }
    }

    /**
     * @return Whether the kiosk kit is initialized.
     */
    public boolean isReady() {
        return _isReady;
    }

    public KioskKitController getKioskKitController() {
        return _kioskKitController;
    }

    public void onStart() {
    }

    public void onResume() {
        _kioskKitController.addKioskKitControllerListener(this);
    }

    public void onPause() {
        // Until the first issue-list update has come, the controller keeps listening through
        // pauses.
        if (_isUpdateProcessFinished) {
            _kioskKitController.removeKioskKitControllerListener(this);
        }
    }

    @Override
    public void onLoginCompleted(KioskKitController sender) {
    }

    @Override
    public void onLoginFailed(KioskKitController sender, ConnectionError connectionError) {
        // A failed login reaches the listener as an initialization error, through the same path as
        // other kiosk kit errors.
        onError(sender, connectionError);
    }

    @Override
    public void onIssueListUpdated(KioskKitController sender) {
        // Set even with no listener, so a listener set later is told true in the replay.
        _isUpdateProcessFinished = true;
        if (_listener != null) {
            _listener.onUpdateSucceed();
        }
    }

    @Override
    public void onIssueContentUpdated(KioskKitController sender, Issue issue) {
    }

    @Override
    public void onError(KioskKitController sender, ConnectionError connectionError) {
        if (_listener != null) {
            _listener.onErrorKioskKitInitializedHappened(connectionError);
        }
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> purgeableIssues) {
    }
}
