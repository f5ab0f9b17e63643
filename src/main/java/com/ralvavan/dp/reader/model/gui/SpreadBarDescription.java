package com.ralvavan.dp.reader.model.gui;

/**
 * A browse bar showing the document's spreads, with arrows or not.
 */
public class SpreadBarDescription extends BrowseBarDescription {

	/**
	 * False by default, so there are no arrows unless set.
	 */
	private boolean _useArrows;

	public boolean useArrows() {
		return _useArrows;
	}

	public void setUseArrows(boolean useArrows) {
		_useArrows = useArrows;
	}
}
