package com.ralvavan.dp.kioskwidgets.debug;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows or hides child views of one root, each child keyed by an enum header. Subclasses fill
 * _headerToViewId in bindHeaderToView.
 */
public abstract class ToggleView<T extends Enum<?>> {

    protected Map<T, Integer> _headerToViewId = new HashMap<T, Integer>();
    /**
     * Weak so this helper does not keep the view hierarchy alive; once it is collected every
     * lookup returns null and toggling does nothing.
     */
    protected WeakReference<View> _view;

    /**
     * Constructor.
     * 
     * @param view
     *            the root view holding the toggled views
     * 
     */
    public ToggleView(View view) {
        _view = new WeakReference<View>(view);
        // Called from the constructor, before subclass field initializers run, so bindHeaderToView
        // must not rely on subclass fields.
        bindHeaderToView();
    }

    /**
     * Shows the views whose header is in the list and hides the others.
     * 
     * @param displayedViews
     *            the headers of the views to show
     */
    public void toggleView(List<T> displayedViews) {
        // Headers with no bound id are ignored, and bound views not found under the root are left
        // untouched.
        for (T dp : _headerToViewId.keySet()) {
            View view = getView(dp);
            if (view != null) {
                if (displayedViews.contains(dp)) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    private View getView(T dp) {
        View toReturn = null;
        if (_headerToViewId.containsKey(dp)) {
            View view = _view.get();
            if (view == null) {
                return null;
            }
            toReturn = view.findViewById(_headerToViewId.get(dp));
        }
        return toReturn;
    }

    protected abstract void bindHeaderToView();
}
