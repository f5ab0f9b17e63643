package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;

/**
 * A PDF page that is the background of a page of the document, with its images (background,
 * thumbnail and high-resolution preview, absolute paths) and the preview's size. Its status tells
 * when the preview is ready.
 */
public class LEBackgroundPDFDescription extends LEPDFDescription {

	private static final long serialVersionUID = 1L;

	private String _backgroundImagePath;
	private String _backgroundThumbPath;
	private String _pdfPreviewPath;
	private int _previewWidth;
	private int _previewHeight;

	public LEBackgroundPDFDescription() {
		// Replaces the inherited status with a LEBackgroundPDFStatus, the kind this element uses
		// to tell when its preview is ready.
		_status = new LEBackgroundPDFStatus();
	}

	/**
	 * All five are set together. Until then the paths are null and the preview size is 0 by 0.
	 */
	public void setImages(String backgroundImagePath, String backgroundThumbPath, String pdfPreviewPath, int previewWidth,
			int previewHeight) {
		_backgroundImagePath = backgroundImagePath;
		_backgroundThumbPath = backgroundThumbPath;
		_pdfPreviewPath = pdfPreviewPath;
		_previewWidth = previewWidth;
		_previewHeight = previewHeight;
	}

	public String getBackgroundImagePath() {
		return _backgroundImagePath;
	}

	public String getBackgroundThumbPath() {
		return _backgroundThumbPath;
	}

	public String getPDFPreviewPath() {
		return _pdfPreviewPath;
	}

	public int getPreviewWidth() {
		return _previewWidth;
	}

	public int getPreviewHeight() {
		return _previewHeight;
	}
}
