package com.ralvavan.dp.reader.layoutelements.slice;

/**
 * The slice element's link to the reader.
 */
public final class LESlice {

	/**
	 * Keeps the screen from turning while a slice animates.
	 */
	public interface SliceAnimationListener {

		void requestOrientationLock();

		void releaseOrientationLock();
	}

	/**
	 * Holds only the listener type and is never instantiated.
	 */
	private LESlice() {
	}
}
