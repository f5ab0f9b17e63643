package com.ralvavan.dp.reader.model.actions;

/**
 * Shows the item at an index of the image collection given by the content id.
 */
public class AveActionChangeContentIndex extends AveActionDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries no bounds. Its range is that of the collection it is applied to.
	 */
	private int _index;

	public int getIndex() {
		return _index;
	}

	public void setIndex(int index) {
		_index = index;
	}
}
