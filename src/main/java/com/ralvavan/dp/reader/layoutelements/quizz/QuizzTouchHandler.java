/*
 * Routes gestures on a quiz layout element. When the parent listener accepts a gesture, a
 * confirmed single tap is reported as handled and releases the element's controller. A double tap
 * only drops focus from focused edit fields among the element's direct children. Any other
 * accepted gesture has no effect here.
 */
package com.ralvavan.dp.reader.layoutelements.quizz;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Gesture listener for quiz elements: when a gesture is not handled, the soft keyboard
 * is hidden and focused edit fields lose their focus.
 */
public class QuizzTouchHandler extends EventWellListener<LEElementQuizz>
{
    public QuizzTouchHandler(LEElementQuizz layoutElement)
    {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(GestureEngine.GestureType type, GestureEngine.GestureContext context, Constants.Point modelPoint)
    {

        // Only an accepted confirmed single tap returns true. Double taps and unaccepted gestures
        // are reported as unhandled, even though they change focus.
        boolean handled = false;
        if (super.beginGesture(type, context, modelPoint))
        {
            if (type == GestureEngine.GestureType.SingleTapUpConfirmed)
            {
                handled = true;

                getLayoutElement().releaseController();
            }
            else if (type == GestureEngine.GestureType.DoubleTap)
            {
                // Only direct children are scanned, so edit fields nested inside a child container
                // keep their focus.
                for (int j = 0; j < this.getLayoutElement().getChildCount(); j++)
                {
                    View v = getLayoutElement().getChildAt(j);
                    if (v != null && v instanceof EditText)
                    {
                        if (v.isFocused())
                        {
                            EditText editText = (EditText)v;
                            editText.clearFocus();
                        }
                    }
                }
            }
        }
        else
        {
            Context context1 = getLayoutElement().getContext();
            InputMethodManager inputManager = (InputMethodManager)context1.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the element's window token, and only while an input
            // connection is accepting text.
            if (inputManager.isAcceptingText())
            {
                inputManager.hideSoftInputFromWindow(getLayoutElement().getWindowToken(), 0);
            }
            for (int j = 0; j < this.getLayoutElement().getChildCount(); j++)
            {
                View v = getLayoutElement().getChildAt(j);
                if (v != null)
                {
                    if ((v instanceof EditText || v instanceof AppCompatEditText) && v.isFocused())
                    {
                        v.clearFocus();
                    }
                    else if (v instanceof ScrollView)
                    {
                        // A scroll view child loses focus and releases the controller whatever its
                        // focus state, so several scroll view children cause several releases.
                        v.clearFocus();
                        getLayoutElement().releaseController();
                    }
                }
            }

        }


        return handled;
    }

    @Override
    public boolean isHandledScroll(GestureEngine.GestureType type, GestureEngine.GestureContext context)
    {
        return false;
    }

}
