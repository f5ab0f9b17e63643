package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;

import java.util.Map;

/**
 * Listener of the account requests of the {@link KioskKitController}. Its methods are called on
 * the main thread; the error's type is NoError on success.
 */
public interface KioskKitConnectionListener
{
    /**
     * @param login The login of the account the device is now linked with.
     */
    void onAccountLinked(KioskKitController sender, String login, ConnectionError connectionError);

    /**
     * Told when the device is no longer linked with an account.
     */
    void onAccountUnlinked(KioskKitController sender, ConnectionError connectionError);

    void onAccountCreated(KioskKitController sender, ConnectionError connectionError);

    /**
     * @param founded Whether an account exists for the login looked up.
     */
    void onAccountFounded(KioskKitController sender, boolean founded);

    /**
     * Told the answer to a forgotten password request for an account.
     */
    void onForgottenParswordRequestSent(KioskKitController sender, ConnectionError connectionError);

    void onAdvantageNumberTested(KioskKitController sender, ConnectionError connectionError);

    /**
     * The account's informations by key. Read them only when the error's type is NoError.
     */
    void onInformationsGot(KioskKitController sender, ConnectionError connectionError, Map<String, String> informations);
}
