package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.DialogUtils.SimpleQuestionListener;

/**
 * Base of the kiosk's controllers: the kiosk kit they work through, the dialogs they show, and the
 * life cycle of the screen that holds them.
 */
public abstract class KioskController {

    protected Context _context;
    protected KioskKitController _kkController;
    protected KioskDialogListener _kioskDialogListener;

    public KioskController(Context context) {
        _context = context;
        // The kit is looked up once, at construction, and is used by every call after.
        _kkController = KioskKitController.getInstance(context);
    }

    /**
     * @param kioskDialogListener Shows the dialogs from now on, or null for the controller's own.
     */
    public void setKioskDialogListener(KioskDialogListener kioskDialogListener) {
        _kioskDialogListener = kioskDialogListener;
    }

    /**
     * Shows a question through the dialog listener, or through the controller's own dialog when
     * none is set.
     */
    public void performShowInfoDialog(int icon, String title, String message, SimpleQuestionListener listener) {
        // The listener is read on each call, so setting or clearing it affects the next dialog.
        if (_kioskDialogListener != null) {
            _kioskDialogListener.showInfoDialog(icon, title, message, listener);
        } else {
            showInfoDialog(icon, title, message, listener);
        }
    }

    protected void showInfoDialog(int icon, String title, String message, SimpleQuestionListener listener) {
        // The platform's yes and no strings label the two answers passed to the listener.
        DialogUtils.showSimpleQuestionDial(_context, icon, title, message, _context.getString(android.R.string.yes),
                _context.getString(android.R.string.no), listener);
    }

    /**
     * The screen holding the controller calls these at its own matching life cycle steps.
     */
    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();
}
