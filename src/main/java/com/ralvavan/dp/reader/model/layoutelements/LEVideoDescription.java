package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A video, from a file of the document or a URL.
 */
public class LEVideoDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	private FileSource _fileSource;

	/**
	 * fileSource is null when the video tag has no file attribute.
	 */
	public LEVideoDescription(FileSource fileSource) {
		_fileSource = fileSource;
	}

	public FileSource getFileSource() {
		return _fileSource;
	}
}
