package com.ralvavan.dp.reader.engine;

/**
 * Asked to close the reader.
 */
public interface QuitReaderListener {

	void onQuitCurrentReaderRequest();
}
