package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * Where an element's content is: a file or a folder of the document (relative path, and absolute
 * path once resolved against the document root), or a URL.
 */
public class FileSource implements Serializable {

	private static final long serialVersionUID = 1L;

	private Constants.FileSourceType _type = Constants.FileSourceType.File;
	private String _relativePath;
	private String _absoluteFilePath;

	public Constants.FileSourceType getType() {
		return _type;
	}

	public void setType(Constants.FileSourceType type) {
		_type = type;
	}

	public String getRelativePath() {
		return _relativePath;
	}

	public void setRelativePath(String relativePath) {
		_relativePath = relativePath;
	}

	/** For a URL source, the URL itself. */
	public String getAbsoluteFilePath() {
		return _absoluteFilePath;
	}

	public void setAbsoluteFilePath(String absoluteFilePath) {
		_absoluteFilePath = absoluteFilePath;
	}
}
