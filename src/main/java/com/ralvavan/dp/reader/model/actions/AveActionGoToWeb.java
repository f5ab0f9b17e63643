package com.ralvavan.dp.reader.model.actions;

/**
 * Opens a web address, in the reader or in the device's browser (extern mode).
 */
public class AveActionGoToWeb extends AveActionDescription {

	private static final long serialVersionUID = 1L;

	private String _url;
	/**
	 * True opens the device's browser. False keeps the page in the reader.
	 */
	private boolean _externMode;

	public AveActionGoToWeb(String url, boolean externMode) {
		_url = url;
		_externMode = externMode;
	}

	public String getUrl() {
		return _url;
	}

	public boolean isExternMode() {
		return _externMode;
	}
}
