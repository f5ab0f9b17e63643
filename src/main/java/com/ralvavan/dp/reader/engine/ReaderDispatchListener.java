package com.ralvavan.dp.reader.engine;

/**
 * Told when a reading ends, so that what was done in it (annotations) can be sent on.
 */
public interface ReaderDispatchListener {

	void onReaderEvent();
}
