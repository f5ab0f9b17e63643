package com.ralvavan.dp.reader.gui.quickaction;

/**
 * A single bookmark toggle button with the same fade behaviour as ActionButtonsView.
 */
public interface QuickActionButton {

    void addListener(OnQuickActionListener listener);
    void flashButtons();
    void setBookmarkChecked(boolean checked);

    /**
     * Fired when the button's state is changed by user-interaction.
     */
    public static interface OnQuickActionListener {
        void onTriggered();
    }


}
