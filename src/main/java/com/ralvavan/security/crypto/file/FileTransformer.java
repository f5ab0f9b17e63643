package com.ralvavan.security.crypto.file;

import android.util.Log;

/**
 * Decrypts a protected content file. No decryption is written: the result is always null, which
 * the caller takes as a file it could not load.
 */
public class FileTransformer
{
	private String fileName;
	private byte[] result;

	public FileTransformer(String cacheDirectory, String fileName, String key)
	{
		this.fileName = fileName;
	}

	public void process(byte[] bytes)
	{
		// This logs at error level each time a protected file is asked for.
		Log.e("FileTransformer", "Cannot decrypt " + fileName + ": no decryption here");
		result = null;
	}

	public byte[] getResult()
	{
		// The result is null both before and after process().
		return result;
	}
}
