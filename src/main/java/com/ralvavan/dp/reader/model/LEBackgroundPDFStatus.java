package com.ralvavan.dp.reader.model;

/**
 * The status of a PDF page background, with the state of its high-resolution preview, which is made
 * apart from the page (property PREVIEW_STATE, new value the LoadState).
 */
public class LEBackgroundPDFStatus extends Status {

	private static final long serialVersionUID = 1L;

	public enum Properties {
		PREVIEW_STATE
	}

	private LoadState _previewState = LoadState.None;

	public LoadState getPreviewState() {
		return _previewState;
	}
}
