/*
 * Abstract base that caches a list of titles produced by the subclass hook getTitles and pushes it
 * to registered TitlesControllerListeners, while relaying title selections from those listeners to
 * SelectTitleActionListeners. Between onResume and onPause it is registered with the kiosk kit
 * controller, so each kiosk-kit titles update reloads the list through retrieveTitles. Listeners
 * are notified directly when retrieveTitles runs on the main looper, otherwise through a post on
 * _handler. Adding a listener wires it back to this controller and either fetches titles or
 * re-sends the cached list.
 */
package com.ralvavan.dp.kioskwidgets.titles;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TitlesController extends KioskController implements KioskKitTitlesListener,TitlesActionListener {

    public interface SelectTitleActionListener {

        public void onTitleSelected(Title title);
    }

    /**
     * Starts empty and is replaced by retrieveTitles rather than filled in place; an empty list is
     * what makes addTitlesControllerListener fetch instead of re-sending.
     */
    protected List<Title> _titles;
    /**
     * Copy-on-write lists, so the dispatch loops can run while listeners are being added or
     * removed without a ConcurrentModificationException.
     */
    protected CopyOnWriteArrayList<TitlesControllerListener> _titlesControllerlisteners;
    protected CopyOnWriteArrayList<SelectTitleActionListener> _selectTitleActionListeners;
    protected Handler _handler;

    protected TitlesController(Context context) {
        super(context);

        _titles = new ArrayList<Title>();
        _titlesControllerlisteners = new CopyOnWriteArrayList<TitlesControllerListener>();
        _selectTitleActionListeners = new CopyOnWriteArrayList<SelectTitleActionListener>();
        _handler = SafeHandler.getInstance().createHandler();
    }

    public Title getTitle(String titleId) {
        return _kkController.getTitleWithId(titleId);
    }

    /**
     * retrieveTitles runs in doInBackground and already notifies every registered listener; the
     * callback then receives the same cached list in onPostExecute, and a null callback is
     * allowed.
     */
    public void getTitles(final OnTitlesUpdatedListener onTitlesUpdatedListener) {
        new BaseAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                retrieveTitles();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (onTitlesUpdatedListener != null) {
                    onTitlesUpdatedListener.onTitlesUpdated(_titles);
                }
            }

        }.submit();
    }

    public void retrieveTitles() {

        // Subclass hook; the result replaces the cached list before anyone is notified.
        _titles = getTitles();

        // Notifies synchronously on the main looper, otherwise hands the dispatch to _handler so
        // listeners are not called from the thread that fetched the titles.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            performTitlesUpdated();
        } else {
            postPerformTitlesUpdated();
        }
    }

    public void addTitlesControllerListener(TitlesControllerListener value) {

        // Done before the duplicate check, so a listener added twice is also registered twice as
        // an action source for onTitlesSelected.
        value.addTitlesActionListener(this);

        if (!_titlesControllerlisteners.contains(value)) {
            _titlesControllerlisteners.add(value);
        }

        // The new listener receives data at once, but either way every registered listener is
        // notified, not only the new one.
        if (_titles.isEmpty()) {
            retrieveTitles();
        } else {
            performTitlesUpdated();
        }
    }

    public void removeTitlesControllerListener(TitlesControllerListener value) {
        value.removeTitlesActionListener(this);

        if (_titlesControllerlisteners.contains(value)) {
            _titlesControllerlisteners.remove(value);
        }
    }

    /**
     * Unlike removeTitlesControllerListener, this does not call removeTitlesActionListener on the
     * listeners it drops.
     */
    public void removeAllTitlesControllerListener() {
        _titlesControllerlisteners.clear();
    }

    public void addSelectTitleActionListener(SelectTitleActionListener value) {
        if (!_selectTitleActionListeners.contains(value)) {
            _selectTitleActionListeners.add(value);
        }
    }

    public void removeSelectTitleActionListener(SelectTitleActionListener value) {
        _selectTitleActionListeners.remove(value);
    }

    @Override
    public void onTitlesUpdated(KioskKitController controller) {
        retrieveTitles();
    }

    protected void performTitlesUpdated() {
        for (TitlesControllerListener listener : _titlesControllerlisteners) {
            listener.onTitlesUpdated(_titles);
        }
    }

    protected void postPerformTitlesUpdated() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                performTitlesUpdated();
            }
        });
    }

    /**
     * May be called off the main thread when titles are fetched through
     * getTitles(OnTitlesUpdatedListener).
     */
    protected abstract List<Title> getTitles();

    /**
     * Called on every onResume, right after registering for kiosk-kit titles updates.
     */
    protected abstract void updateTitles();

    @Override
    public void onTitlesSelected(Title title) {
        for (SelectTitleActionListener listener : _selectTitleActionListeners) {
            listener.onTitleSelected(title);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        // Registered before updateTitles so an update it triggers can reach onTitlesUpdated.
        _kkController.addKioskKitTitlesListener(this);
        updateTitles();
    }

    @Override
    public void onPause() {
        _kkController.removeKioskKitTitlesListener(this);
    }

    @Override
    public void onStop() {
    }
}
