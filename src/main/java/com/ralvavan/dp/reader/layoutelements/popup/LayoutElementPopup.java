/*
 * Builds an arrow popup that shows one layout element, built from a description and sized to fit
 * inside the screen. The constructor picks a scale, computes the element's bounds, creates the
 * element and wraps it in a touch-event layer, then registers it with the host and binds its
 * actions. show only opens the popup when that work added a child view, and dismiss undoes the
 * registration and tears the element down.
 */
package com.ralvavan.dp.reader.layoutelements.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.LayoutElementHost;
import com.ralvavan.dp.reader.engine.ReaderUtils;
import com.ralvavan.dp.reader.layoutelements.LEDefault;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementBounds;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.widgets.ArrowPopup;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class LayoutElementPopup extends ArrowPopup
{
	private LayoutElementHost host;
	private LayoutElement<?> layoutElement;
	private EventWellLayout eventWell;
	
	public LayoutElementPopup(Context context, LayoutElementDescription layoutElementDescription, Point point, LayoutElementHost host)
	{
		// Base constructor
		super(context, 500);
		
		this.host = host;
		// Reader settings are copied into the description only when the host has a reader;
		// otherwise the description keeps whatever it held.
		if(this.host.getReader() != null)
		{
			layoutElementDescription.setReaderSettings(this.host.getReader().getReaderSettings());
		}
		
		AFMultiOSWrapper.setSystemUiStatusBarVisible(_containerLayout, false);
		
		// Settings
		double scale;
		// With an anchor point the plain display density is used; without one the scale comes from
		// the reader.
		if(point != null)
		{
			scale = context.getResources().getDisplayMetrics().density;
		}
		else
		{
			scale = ReaderUtils.getScale(context, this.host.getReader());
		}			
		
		final float UI_POPUP_SCREEN_RATIO_X = 0.95f;
		final float UI_POPUP_SCREEN_RATIO_Y = 0.95f;
		final int UI_POPUP_MARGIN = DensityUtils.dpToPx(48);
		
		Point screenSize = DeviceUtils.getDisplaySize(context);
		// The bounds must fit in 95% of each screen side minus a fixed margin: on a 1080x1920
		// screen with a 144 px margin the limit is 1026-144=882 by 1824-144=1680 pixels.
		Constants.Rect bounds = LayoutElementBounds.computeBounds(layoutElementDescription, new Point((int) (UI_POPUP_SCREEN_RATIO_X * screenSize.x) - UI_POPUP_MARGIN , (int) (UI_POPUP_SCREEN_RATIO_Y * screenSize.y) - UI_POPUP_MARGIN), scale);
		
		layoutElement = LayoutElementFactory.getLayoutElement(layoutElementDescription, getContext());
		layoutElement.setBounds(bounds);
		
		eventWell  = EventWellLayout.create(getContext());
		eventWell.setLayoutParams(new FrameLayout.LayoutParams((int)bounds.size.width, (int)bounds.size.height));
		eventWell.setPositionFromScreen(true);
		eventWell.addEventWellListener(layoutElement.getEventWellListener());
		
		// An LEDefault element adds no view, so the container stays empty and show displays the
		// toast instead of opening.
		if(layoutElement != null && !(layoutElement instanceof LEDefault))
		{
			if(layoutElement.getEventWellListener() != null)
			{
				_containerLayout.addView(eventWell);
			}
			
			_containerLayout.addView(layoutElement);
			
			layoutElement.loadManually();
		}
		
		// Attaching runs for every element, LEDefault included, so dismiss always has a
		// registration to undo.
		attachElement();
	}
	
	@Override
	public void show(View v)
	{
		// Zero children means no usable element was added in the constructor.
		if(_containerLayout.getChildCount() > 0)
		{
			super.show(v);
		}
		else
		{
			Toast.makeText(this.getContext(), "Can't show popup : Unknown content type.", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void dismiss()
	{
		// The element is unregistered from the host before it is unloaded and destroyed.
		super.dismiss();
		detachElement();
		layoutElement.unload();
		layoutElement.destroy();
		eventWell.removeEventWellListener(layoutElement.getEventWellListener());
	}
	
	/**
	 * Attach the element
	 */
	public void attachElement()
	{
		// The host API takes a list, so the single element is wrapped in a one-item list; actions
		// are bound only after the host knows the element.
		List<LayoutElement<?>> list = new ArrayList<LayoutElement<?>>();
		list.add(layoutElement);
		this.host.addLayoutElements(list);
		ReaderUtils.bindActions(layoutElement, this.host);
	}
	
	/**
	 * Detach the element
	 */
	public void detachElement()
	{
		List<LayoutElement<?>> list = new ArrayList<LayoutElement<?>>();
		list.add(layoutElement);
		host.removeLayoutElements(list);
	}
}
