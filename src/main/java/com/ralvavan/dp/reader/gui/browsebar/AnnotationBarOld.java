/*
 * Puts an AnnotationBarImpl inside an AnnotationView on a dark translucent background with white
 * and holo-blue colors. Chosen locations go to the browse bar listener without forcing the move.
 * Registered touch listeners see each touch the view intercepts.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.glasspane.AnnotationBar;
import com.ralvavan.dp.reader.glasspane.AnnotationView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @hide
 */
public class AnnotationBarOld extends AnnotationView {

    /**
     * Copy-on-write, so listeners added during dispatch don't disturb the loop that is running.
     */
    protected CopyOnWriteArrayList<OnTouchListener> touchListeners = new CopyOnWriteArrayList<>();

    public AnnotationBarOld(Context context, final AVEDocument doc, final BrowseBar.BrowseBarListener browseBarListener) {
        super(context);
        int highlight = context.getResources().getColor(android.R.color.holo_blue_light);
        // The highlight color is passed both to the implementation and to setColors below.
        AnnotationBar.AnnotationBarImpl impl = new AnnotationBar.AnnotationBarImpl(context, doc, -1 , highlight) {

            @Override
            public void onGoToLocation(ReaderLocation location) {
                browseBarListener.goToLocation(location, false);
            }
        };
        setAnnotationImpl(impl);
        // The implementation is set first and then bound to this view.
        impl.bindView(this);
        _contentView.setBackgroundColor(0xCC000000);
        setColors(Color.WHITE, highlight);
    }

    /**
     * Null listeners are dropped, so the dispatch loop never meets one.
     */
    public void addTouchListener(OnTouchListener touchListener) {
        if (touchListener != null) {
            touchListeners.add(touchListener);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Each listener sees every event, but its return value is ignored, so a listener can't
        // consume the event or change interception.
        for (OnTouchListener listener : touchListeners) {
            listener.onTouch(this, ev);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
