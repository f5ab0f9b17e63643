package com.ralvavan.dp.kioskwidgets.kiosk;

import com.ralvavan.utils.DialogUtils.SimpleQuestionListener;

/**
 * Shows the dialogs that a kiosk controller asks, and gives the answer to its listener.
 */
public interface KioskDialogListener {

    /**
     * Must hand the user's answer to the given listener.
     */
    void showInfoDialog(int icon, String title, String message, SimpleQuestionListener listener);
}
