package com.ralvavan.dp.reader.model.actions;

/**
 * Shows the element given by the content id in a popup. Type 0 toggles the popup: a second
 * action closes the popup that is open.
 */
public class AveActionShowPopup extends AveActionDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * Only type 0 toggles. Its number is stored as it comes from the document.
	 */
	private int _popupType;

	public AveActionShowPopup(int popupType) {
		_popupType = popupType;
	}

	public int getPopupType() {
		return _popupType;
	}
}
