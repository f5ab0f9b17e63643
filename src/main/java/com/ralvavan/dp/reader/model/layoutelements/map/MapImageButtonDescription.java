package com.ralvavan.dp.reader.model.layoutelements.map;

import com.ralvavan.dp.reader.model.FileSource;

import java.io.Serializable;

/**
 * A button of a map drawn with an image of the document.
 */
public class MapImageButtonDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	private FileSource _fileSource;

	/**
	 * fileSource is null when the button tag has no file.
	 */
	public MapImageButtonDescription(FileSource fileSource) {
		_fileSource = fileSource;
	}

	public FileSource getFileSource() {
		return _fileSource;
	}
}
