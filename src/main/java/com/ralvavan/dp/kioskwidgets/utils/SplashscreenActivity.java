/*
 * Abstract splash activity that shows a subclass view and waits for kiosk kit initialization
 * before calling startMainActivity. forceStart is the launch path: it sets _forceStartCalled,
 * detaches the initialization listener, cancels any pending start check and delays
 * startMainActivity until the splash has been visible for at least the splashscreen_minimum_delay
 * resource, in milliseconds. Readiness schedules a start after 5000 ms, an update success or a
 * non-demo error starts at once, and a demo error shows a dialog and starts after 4000 ms. Delayed
 * starts re-check _forceStartCalled so a launch already under way is not repeated.
 */
package com.ralvavan.dp.kioskwidgets.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedController;
import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedListener;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.RequestMonitor;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;

public abstract class SplashscreenActivity extends Activity implements KioskKitInitializedListener {

    /**
     * Uptime in milliseconds at onCreate; uptimeMillis stops during deep sleep.
     */
    protected long _timeStarted;

    protected KioskKitInitializedController _kioskKitInitializedController;
    /**
     * Set by forceStart, and early by the demo-error path so other callbacks skip starting while
     * its 4000 ms delay runs.
     */
    protected boolean _forceStartCalled;

    private FrameLayout _rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken before building the UI so the minimum display time counts from creation.
        _timeStarted = SystemClock.uptimeMillis();
        _forceStartCalled = false;

        buildUI();
        intialized();
    }
    
    protected void intialized() {
        _kioskKitInitializedController = KioskKitInitializedController.getInstance(this);
        _kioskKitInitializedController.setKioskKitInitializedListener(new KioskKitInitializedListener() {
            
            @Override
            public void onKioskKitInitialized(boolean isUpdateProcessFinished) {
                if(_kioskKitInitializedController.isReady()) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!_forceStartCalled) {
                                forceStart();
                            }
                        }
                    }, 5000);
                }
            }
            
            @Override
            public void onErrorKioskKitInitializedHappened(ConnectionError connectionError) {
                if(connectionError.getType() == ConnectionError.ConnectionErrorType.DemoEnable) {
                    showDialogError(connectionError.getMessage(), null);
                    if(!_forceStartCalled) {
                        _forceStartCalled = true;
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                forceStart();
                            }
                        }, 4000);
                    }
                }
                else {
                    if(! _forceStartCalled) {
                        forceStart();                        
                    }
                }
            }

            @Override
            public void onUpdateSucceed() {
                if(!_forceStartCalled) {
                    forceStart();                        
                }
            }
        });
        
        _kioskKitInitializedController.setKioskKitInitializedListener(this);
        
        RequestMonitor.initWhenKioskControllerIsReady(_kioskKitInitializedController.getKioskKitController());
    }

    protected void buildUI() {
        _rootLayout = new FrameLayout(this);
        _rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        
        View rootView = onCreateView();
        _rootLayout.addView(rootView);
        
        setContentView(_rootLayout);
    }

    /**
     * Milliseconds since onCreate, used by forceStart to compute the remaining display time.
     */
    public long getTimeElapsed() {
        long now = SystemClock.uptimeMillis();
        return now - _timeStarted;
    }

    // ------------------------------------------------------------
    // ABSTRACT METHODS
    // ------------------------------------------------------------

    protected abstract View onCreateView();

    protected abstract void startMainActivity();

    /**
     * Run by _checkRunnable; by default it starts unconditionally and always returns true.
     */
    protected boolean checkCanStart() {
        forceStart();
        return true;
    }
    
    protected void forceStart() {
        _forceStartCalled = true;
        // Stop listening to events
        _kioskKitInitializedController.setKioskKitInitializedListener(null);

        // Launch start
        removeStartCheck();
        int minimumDisplayCount = getResources().getInteger(R.integer.splashscreen_minimum_delay);
        int delay = 0;

        // Example: with a minimum of 2000 and 700 ms elapsed, the delay is 1300 ms; after 2500 ms
        // it stays 0 and the launch is posted immediately.
        if (getTimeElapsed() < minimumDisplayCount) {
            delay = (int) (minimumDisplayCount - getTimeElapsed());
        }

        SafeHandler.getInstance().createHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        }, delay);
    }
    
    protected void showDialogError(String message, Runnable cancelRunnable) {
        // Shows a dialog with an empty title; cancelRunnable is passed through to DialogUtils.
        DialogUtils.showSimpleDialog(this, 0, "", message, cancelRunnable);
    }

    /**
     * Kept as a single instance so removeCallbacks can cancel it from startCheckImmediately,
     * startCheckDelayed and forceStart.
     */
    private Runnable _checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkCanStart();
        }
    };

    public void startCheckImmediately() {
        // Cancels a queued check first so the check does not run twice.
        _rootLayout.removeCallbacks(_checkRunnable);
        _checkRunnable.run();
    }

    public void startCheckDelayed(long millis) {
        _rootLayout.removeCallbacks(_checkRunnable);
        // Replaces any earlier scheduled check, so only the latest delay applies.
        _rootLayout.postDelayed(_checkRunnable, millis);
    }

    public void removeStartCheck() {
        _rootLayout.removeCallbacks(_checkRunnable);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The controller is set in onCreate, so it is non-null for every lifecycle forward.
        _kioskKitInitializedController.onStart();
    }
    
    @Override
    protected void onResume() {
        // Forwarded before super.onResume, and onPause likewise before super.onPause.
        _kioskKitInitializedController.onResume();
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        _kioskKitInitializedController.onPause();
        super.onPause();
    }

    @Override
    public void onKioskKitInitialized(boolean isUpdateProcessFinished) {
        // Readiness alone waits 5000 ms, leaving time for onUpdateSucceed or an error to start
        // first; the flag is read when the timer fires, so an earlier start wins.
        if(_kioskKitInitializedController.isReady()) {
            // new Handler() binds to the calling thread's looper, so this callback must arrive on
            // a looper thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!_forceStartCalled) {
                        forceStart();
                    }
                }
            }, 5000);
        }
    }

    @Override
    public void onErrorKioskKitInitializedHappened(ConnectionError error) {
        // Demo mode shows its message and sets the flag at once, then starts after 4000 ms so the
        // dialog stays visible for a while.
        if(error.getType() == ConnectionError.ConnectionErrorType.DemoEnable) {
            showDialogError(error.getMessage(), null);
            if(!_forceStartCalled) {
                _forceStartCalled = true;
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        forceStart();
                    }
                }, 4000);
            }
        }
        else {
            // Any other error starts the main activity immediately unless a start is already under
            // way.
            if(! _forceStartCalled) {
                forceStart();                        
            }
        }
    }

    @Override
    public void onUpdateSucceed() {
        // A finished update starts at once instead of waiting for the readiness timer.
        if(!_forceStartCalled) {
            forceStart();                        
        }
    }

    public boolean isForceStartCalled() {
        return _forceStartCalled;
    }
}
