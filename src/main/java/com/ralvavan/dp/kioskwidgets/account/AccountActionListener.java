package com.ralvavan.dp.kioskwidgets.account;

/**
 * What an account screen asks of its controller.
 */
public interface AccountActionListener {

    /**
     * Asks the controller for a link; the result comes back to the screen in onAccountLinked.
     */
    void onLinkAccount(String email, String password, boolean checkFormat);

    void onUnlinkAccount();
}
