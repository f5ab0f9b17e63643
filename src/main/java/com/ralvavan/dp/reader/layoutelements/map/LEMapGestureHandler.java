/*
 * Handles gestures on a map layout element without consuming any of them. beginGesture returns
 * false on every path, and isHandledScroll returns false, so scrolls are not claimed here. When
 * the base listener's beginGesture returns true and the gesture is a confirmed single tap while
 * neither the Amazon nor the Google map is available, a long toast shows the map error text.
 * Ending, scrolling and scaling go straight to the base listener.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.view.MotionEvent;
import android.widget.Toast;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.model.Constants;

/**
 * GestureHandler for the LEMap layout element.
 */
public class LEMapGestureHandler extends EventWellListener<LEMap>
{
    public LEMapGestureHandler(LEMap layoutElement)
    {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(GestureEngine.GestureType type, GestureEngine.GestureContext context,
            Constants.Point lastTouchPoint)
    {
        if (super.beginGesture(type, context, lastTouchPoint))
        {
            final LEMap lemapview = getLayoutElement();
            if (type == GestureEngine.GestureType.SingleTapUpConfirmed
                    && !lemapview.isAmazonMapsAvailable() && !lemapview.isGoogleMapsAvailable())
            {
                Toast.makeText(lemapview.getContext(), EngineResources.StringIds.afdpreaderengine_lemap_map_error_text_view, Toast.LENGTH_LONG).show();
            }
            return false;
        }
        // Reached only when the base listener's beginGesture returned false. The element's bounds
        // are recomputed, and false is still returned.
        LEMap lemap = getLayoutElement();
        lemap.updateBounds();
        return false;
    }

    @Override
    public boolean endGesture(GestureEngine.GestureType type, GestureEngine.GestureContext context)
    {
        return super.endGesture(type, context);
    }

    @Override
    public boolean isHandledScroll(GestureEngine.GestureType type, GestureEngine.GestureContext context)
    {
        return false;
    }

    @Override
    public GestureEngine.GestureResult scrollVertical(MotionEvent event, float distance)
    {
        return super.scrollVertical(event, distance);
    }

    @Override
    public GestureEngine.GestureResult scrollHorizontal(MotionEvent event, float distance)
    {
        return super.scrollHorizontal(event, distance);
    }

    @Override
    public GestureEngine.GestureResult scale(float scale, float x, float y)
    {
        return super.scale(scale, x, y);
    }
}
