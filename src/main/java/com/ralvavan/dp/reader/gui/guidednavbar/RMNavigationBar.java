/*
 * Creates five equally weighted buttons whose clicks all go through one handler, which maps an
 * action code to a listener method. Where each button is inserted depends on the rightToLeft flag,
 * so the same creation order yields mirrored rows. The enable methods let the owner enable or
 * disable each button separately.
 */
package com.ralvavan.dp.reader.gui.guidednavbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

/**
 * The buttons of the guided reading: previous and next scene, zoom out and in, and the text of
 * the scene (reflow); in a right-to-left document they run from right to left.
 */
public class RMNavigationBar extends RemoveableLinearLayout {

    /**
     * Told the button pressed.
     */
    public interface OnRMNavigationBarListener {

        void onGoToPreviousRM();

        void onGoToNextRM();

        void onDecreaseZoomRM();

        void onIncreaseZoomRM();

        void onGoToReflow();
    }

    protected OnRMNavigationBarListener _listener;
    protected Button _previous;
    protected Button _next;
    protected Button _decreaseZoom;
    protected Button _increaseZoom;
    protected Button _reflow;

    public RMNavigationBar(Context context, boolean rightToLeft) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xC0202020);
        // Appending in this order gives, left to right, previous, zoom out, reflow, zoom in, next.
        // With rightToLeft each button is inserted at index 0, so the row reads next, zoom in,
        // reflow, zoom out, previous.
        _previous = addButton(R.string.afdpreader_guided_previous, 0, rightToLeft);
        _decreaseZoom = addButton(R.string.afdpreader_guided_zoom_out, 2, rightToLeft);
        _reflow = addButton(R.string.afdpreader_guided_reflow, 4, rightToLeft);
        _increaseZoom = addButton(R.string.afdpreader_guided_zoom_in, 3, rightToLeft);
        _next = addButton(R.string.afdpreader_guided_next, 1, rightToLeft);
    }

    private Button addButton(int text, final int action, boolean rightToLeft) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, a tap does nothing.
                if (_listener == null) {
                    return;
                }
                // Codes 0 to 3 select previous, next, zoom out and zoom in; 4, and any other
                // value, goes to reflow.
                switch (action) {
                    case 0:
                        _listener.onGoToPreviousRM();
                        break;
                    case 1:
                        _listener.onGoToNextRM();
                        break;
                    case 2:
                        _listener.onDecreaseZoomRM();
                        break;
                    case 3:
                        _listener.onIncreaseZoomRM();
                        break;
                    default:
                        _listener.onGoToReflow();
                        break;
                }
            }
        });
        // Zero width with weight 1 gives each of the five buttons a fifth of the bar's width.
        addView(button, rightToLeft ? 0 : getChildCount(), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public void setOnRMNavigationBarListener(OnRMNavigationBarListener listener) {
        _listener = listener;
    }

    public void enableGoToPreviousRMButton(boolean enabled) {
        _previous.setEnabled(enabled);
    }

    public void enableGoToNextRMButton(boolean enabled) {
        _next.setEnabled(enabled);
    }

    public void enableDecreaseZoomRMButton(boolean enabled) {
        _decreaseZoom.setEnabled(enabled);
    }

    public void enableIncreaseZoomRMButton(boolean enabled) {
        _increaseZoom.setEnabled(enabled);
    }

    public void enableGoToReflowButton(boolean enabled) {
        _reflow.setEnabled(enabled);
    }
}
