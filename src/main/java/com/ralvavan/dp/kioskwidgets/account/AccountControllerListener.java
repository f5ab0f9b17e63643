package com.ralvavan.dp.kioskwidgets.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * The account screen of an AccountController: it is given the controller as its action listener,
 * and told the link and unlink results.
 */
public interface AccountControllerListener {

    /**
     * @param accountActionListener The controller to ask for links and unlinks, null when detached.
     */
    void addAccountActionListener(AccountActionListener accountActionListener);

    /**
     * @param name The account linked, null when the link failed.
     */
    void onAccountLinked(String name, ConnectionError error);

    /**
     * Told the result of an unlink asked for through onUnlinkAccount.
     */
    void onAccountUnlinked(ConnectionError error);
}
