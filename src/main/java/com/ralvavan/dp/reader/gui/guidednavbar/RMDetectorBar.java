/*
 * Shows a single start button on a translucent dark background, placed at the left edge for
 * right-to-left documents and at the right edge otherwise. A tap only forwards to the listener,
 * when one is set.
 */
package com.ralvavan.dp.reader.gui.guidednavbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

/**
 * The bar that offers the guided reading of the page shown, scene after scene.
 */
public class RMDetectorBar extends RemoveableLinearLayout {

    /**
     * Told when the reader asks for the guided reading.
     */
    public interface OnRMDetectorBarListener {

        void onStartGuidedNavigation();
    }

    protected OnRMDetectorBarListener _listener;

    public RMDetectorBar(Context context, boolean rightToLeft) {
        super(context);
        setGravity(rightToLeft ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xC0202020);
        Button start = new Button(context);
        start.setText(R.string.afdpreader_guided_start);
        start.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until setOnRMDetectorBarListener is called, taps do nothing.
                if (_listener != null) {
                    _listener.onStartGuidedNavigation();
                }
            }
        });
        addView(start);
    }

    public void setOnRMDetectorBarListener(OnRMDetectorBarListener listener) {
        _listener = listener;
    }
}
