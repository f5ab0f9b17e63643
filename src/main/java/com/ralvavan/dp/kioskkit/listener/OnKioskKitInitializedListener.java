package com.ralvavan.dp.kioskkit.listener;

/**
 * Told when the {@link com.ralvavan.dp.kioskkit.KioskKitController} is ready to connect.
 */
public interface OnKioskKitInitializedListener
{
    /**
     * @param initialized Whether the connection layer read its certificate.
     */
    void onKioskKitInitialized(boolean initialized);
}
