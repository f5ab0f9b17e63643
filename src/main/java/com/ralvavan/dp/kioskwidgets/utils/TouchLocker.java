package com.ralvavan.dp.kioskwidgets.utils;

/*
 * A singleton class to handle touch lock.
 * 
 * This class is meant to be a globally shared variable.
 */
public class TouchLocker {

    public interface TouchLockListener {
        public void onTouchLockStateChanged(boolean locked);
    }

    private static final String TAG = "TouchLocker";
    private static final boolean DEBUG = false;

    private static TouchLocker _instance;

    private boolean isLocked = false;

    private TouchLockListener _listener;

    public static TouchLocker getInstance() {
        if (_instance == null) {
            _instance = new TouchLocker();
        }
        return _instance;
    }

    private TouchLocker() {

    }

    /**
     * Lock touches
     * 
     * @return true if the lock actually changed the current state.
     */
    public boolean lock() {
        // The listener is told only on a real state change, and before the flag is updated.
        boolean actuallyChangedState = false;
        if (!isLocked) {
            if (_listener != null) {
                _listener.onTouchLockStateChanged(true);
            }
            actuallyChangedState = true;
        }

        isLocked = true;
        return actuallyChangedState;
    }

    /**
     * Unlock touches
     * 
     * @return true if the unlock actually changed the current state.
     */
    public boolean unlock() {
        boolean actuallyChangedState = false;

        if (isLocked) {
            actuallyChangedState = true;

            if (_listener != null) {
                _listener.onTouchLockStateChanged(false);
            }
        }
        isLocked = false;
        return actuallyChangedState;
    }

    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Same as unlock() but returns nothing; it clears the lock and notifies only when it was
     * locked.
     */
    public void resetLockCount() {
        if (isLocked && _listener != null) {
            _listener.onTouchLockStateChanged(false);
        }

        isLocked = false;
    }

    /**
     * Holds one listener only; setting a new one replaces the previous, and null turns off
     * notifications.
     */
    public void setListener(TouchLockListener listener) {
        this._listener = listener;
    }

    public TouchLockListener getListener() {
        return _listener;
    }
}
