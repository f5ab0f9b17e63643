package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout element that plays a media; the reader gives it the listeners of its media events.
 */
public abstract class LayoutElementMedia<T extends LayoutElementDescription> extends LayoutElement<T> {

	/**
	 * Told of the events of a media element.
	 */
	public interface MediaListener {
	}

	/**
	 * Kept free of duplicates: addMediaListener adds a listener only once, so each listener is
	 * told an event once.
	 */
	protected final List<MediaListener> _mediaListeners = new ArrayList<MediaListener>();

	public LayoutElementMedia(Context context) {
		super(context);
	}

	public void addMediaListener(MediaListener listener) {
		if (!_mediaListeners.contains(listener)) {
			_mediaListeners.add(listener);
		}
	}

	/**
	 * Calls visit with this typed as a media element, so the visitor's overload for media elements
	 * is the one chosen where it has one.
	 */
	@Override
	public void accept(LayoutElementVisitor visitor) {
		visitor.visit(this);
	}
}
