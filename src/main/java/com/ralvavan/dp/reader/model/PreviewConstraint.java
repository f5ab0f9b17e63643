package com.ralvavan.dp.reader.model;

/**
 * The size asked of a spread preview (SpreadHelper.concatBitmaps): the dimension it bounds, the
 * size in pixels, and whether the result must have exactly that size rather than at most about it.
 */
public class PreviewConstraint {

	public static final int PREVIEW_CONSTRAINT_WIDTH = 0;
	public static final int PREVIEW_CONSTRAINT_HEIGHT = 1;
	public static final int PREVIEW_CONSTRAINT_WIDTH_AND_HEIGHT = 2;

	public int orientation;
	public int size;
	public boolean exactly;

	public PreviewConstraint(int orientation, int size, boolean exactly) {
		this.orientation = orientation;
		this.size = size;
		this.exactly = exactly;
	}
}
