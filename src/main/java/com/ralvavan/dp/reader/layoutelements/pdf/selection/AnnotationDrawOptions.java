package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.graphics.Paint;

/**
 * How an annotation is drawn: its paint (colour, thickness).
 */
public class AnnotationDrawOptions {

	/**
	 * One paint for every drawing with these options, anti-aliased for smooth edges.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Paint getPaint() {
		// The same instance each time, so changes to it apply to later drawings.
		return paint;
	}
}
