package com.ralvavan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Ready-made alert dialogs.
 */
public class DialogUtils {

    /**
     * Answer of a question dialog.
     */
    public interface SimpleQuestionListener {

        /**
         * @param positive true for the "yes" button
         * @param data     the data given with the question
         */
        void dialogResponse(boolean positive, Object data);

        /**
         * The dialog was dismissed without an answer (back key or outside touch).
         */
        void dialogCancelled(Object data);
    }

    /**
     * Shows a message with an OK button; onClose, if any, runs when the dialog goes away.
     *
     * @param iconId an icon resource, or 0 or less for none
     */
    public static AlertDialog showSimpleDialog(Context context, int iconId, String title, String message, final Runnable onClose) {
        // Show's return value lets the caller dismiss the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (onClose != null) {
                            onClose.run();
                        }
                    }
                });
        // An icon id of 0 or less shows no icon.
        if (iconId > 0) {
            builder.setIcon(iconId);
        }
        return builder.show();
    }

    public static AlertDialog showSimpleQuestionDial(Context context, int iconId, String title, String message,
                                                     String yes, String no, SimpleQuestionListener listener) {
        // This overload passes null data to the listener.
        return showSimpleQuestionDial(context, iconId, title, message, yes, no, listener, null);
    }

    /**
     * Shows a question with a yes and a no button; the listener gets the answer, or the cancel,
     * with data.
     *
     * @param iconId an icon resource, or 0 or less for none
     */
    public static AlertDialog showSimpleQuestionDial(Context context, int iconId, String title, String message,
                                                     String yes, String no, final SimpleQuestionListener listener, final Object data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null listener is allowed: the button then only closes the dialog.
                        if (listener != null) {
                            listener.dialogResponse(true, data);
                        }
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.dialogResponse(false, data);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.dialogCancelled(data);
                        }
                    }
                });
        if (iconId > 0) {
            builder.setIcon(iconId);
        }
        return builder.show();
    }
}
