package com.ralvavan.dp.reader.layoutelements.sublayout;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout element holding a layout of its own, with its markers; the reader gives it the
 * listeners of its events.
 */
public abstract class LESubLayout extends LayoutElement<LayoutElementDescription> {

	/**
	 * Told of the events of a sub-layout.
	 */
	public interface SubLayoutListener {
	}

	/**
	 * Kept in the order added, with no duplicates.
	 */
	protected final List<SubLayoutListener> _subLayoutListeners = new ArrayList<SubLayoutListener>();

	public LESubLayout(Context context) {
		super(context);
	}

	public void addSubLayoutListener(SubLayoutListener listener) {
		// A listener equal to one already added is kept once.
		if (!_subLayoutListeners.contains(listener)) {
			_subLayoutListeners.add(listener);
		}
	}

	@Override
	public void accept(LayoutElementVisitor visitor) {
		// Dispatches to visit(LESubLayout) whatever the caller's static type.
		visitor.visit(this);
	}
}
