package com.ralvavan.dp.kioskwidgets.initialize;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told how the start of the kiosk kit goes: initialized, then its first update done, or an error.
 */
public interface KioskKitInitializedListener {

    /**
     * @param isUpdateProcessFinished Whether the first update (login and issue list) is done.
     */
    void onKioskKitInitialized(boolean isUpdateProcessFinished);

    /**
     * Initialization, login or a refresh failed.
     */
    void onErrorKioskKitInitializedHappened(ConnectionError connectionError);

    /**
     * Told after each issue list update.
     */
    void onUpdateSucceed();
}
