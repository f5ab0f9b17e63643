package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.kioskkit.KioskKitController;

/**
 * Told when the titles stored by the {@link KioskKitController} were refreshed.
 */
public interface KioskKitTitlesListener
{
    /**
     * The refreshed titles are read back from the controller's store.
     */
    void onTitlesUpdated(KioskKitController sender);
}
