/*
 * Serializable holder of an animated image's frames in a list that starts empty and is filled in
 * place through getFrames.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * An image animated by its frames, shown in turn.
 */
public class LEAnimatedImageDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	private List<LEImageDescription> _frames = new ArrayList<LEImageDescription>();

	public List<LEImageDescription> getFrames() {
		// Returns the live list, whose order is the order of the frames.
		return _frames;
	}
}
