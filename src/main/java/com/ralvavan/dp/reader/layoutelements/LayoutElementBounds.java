package com.ralvavan.dp.reader.layoutelements;

import android.graphics.Point;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * The size of an element shown out of its page (in a popup, full screen).
 */
public class LayoutElementBounds {

	/**
	 * The element's frame on its page at a scale, made smaller if needed to fit in a size, its
	 * shape kept; placed at the origin.
	 */
	public static Constants.Rect computeBounds(LayoutElementDescription description, Point maxSize, double scale) {
		Constants.Rect frame = description.getRelativeFrame();
		Constants.Size pageSize = description.getOriginalPageSize();
		// Without a frame or a page size the element takes the whole maximum size.
		double width = frame != null && pageSize != null ? frame.size.width * pageSize.width * scale : maxSize.x;
		double height = frame != null && pageSize != null ? frame.size.height * pageSize.height * scale : maxSize.y;
		// min with 1 means the frame is only ever shrunk, never enlarged. Example: 600×400 into
		// 300×400 gives fit 0.5 and 300×200.
		double fit = Math.min(1, Math.min(maxSize.x / width, maxSize.y / height));
		return new Constants.Rect(0, 0, width * fit, height * fit);
	}
}
