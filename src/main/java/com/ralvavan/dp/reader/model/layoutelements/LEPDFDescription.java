package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A page of a PDF file: the file, the page (zero-based) and whether tiles are drawn only once the
 * page is zoomed.
 */
public class LEPDFDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	private FileSource _fileSource;
	/**
	 * Zero-based, so 0 is the first page; it is 0 until setPDFPage.
	 */
	private int _pageIndex;
	private boolean _tileOnlyWhenScaledEnabled;

	/**
	 * All three are set together, and the file source is null until then.
	 */
	public void setPDFPage(FileSource fileSource, int pageIndex, boolean tileOnlyWhenScaledEnabled) {
		_fileSource = fileSource;
		_pageIndex = pageIndex;
		_tileOnlyWhenScaledEnabled = tileOnlyWhenScaledEnabled;
	}

	public FileSource getFileSource() {
		return _fileSource;
	}

	public int getPageIndex() {
		return _pageIndex;
	}

	public boolean isTileOnlyWhenScaledEnabled() {
		return _tileOnlyWhenScaledEnabled;
	}
}
