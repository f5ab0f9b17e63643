package com.ralvavan.dp.reader.model;

import android.graphics.RectF;

import java.io.Serializable;

/**
 * Geometry types and enumerations shared by the document model, the parsers and the reader.
 */
public class Constants {

	public enum AVEDocumentType {
		AVEDocumentTypeMag, AVEDocumentTypePdf
	}

	/** How a page is captioned: by its names, or by its zero-based indexes shown one-based. */
	public enum PageCaptionSummary {
		PageName, PageIndex
	}

	public enum PageDisplay {
		PageDisplayDefault, PageDisplayFit, PageDisplayFill
	}

	public enum FileSourceType {
		File, Folder, URL
	}

	public static class Point implements Serializable {
		private static final long serialVersionUID = 1L;

		public double x;
		public double y;

		public Point() {
		}

		public Point(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	public static class Size implements Serializable {
		private static final long serialVersionUID = 1L;

		public double width;
		public double height;

		public Size() {
		}

		public Size(double width, double height) {
			this.width = width;
			this.height = height;
		}
	}

	public static class Rect implements Serializable {
		private static final long serialVersionUID = 1L;

		public Point origin = new Point();
		public Size size = new Size();

		public Rect() {
		}

		public Rect(double x, double y, double width, double height) {
			origin.x = x;
			origin.y = y;
			size.width = width;
			size.height = height;
		}

		public Rect(Rect rect) {
			this(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height);
		}

		public boolean isEmpty() {
			return size.width <= 0 || size.height <= 0;
		}

		public Point getCenter() {
			return new Point(origin.x + size.width / 2, origin.y + size.height / 2);
		}

		public boolean contains(Point point) {
			return point.x >= origin.x && point.x < origin.x + size.width && point.y >= origin.y
					&& point.y < origin.y + size.height;
		}

		/** True when both rects share an area; touching edges do not count. */
		public boolean isIntersect(Rect rect) {
			return rect != null && origin.x < rect.origin.x + rect.size.width && rect.origin.x < origin.x + size.width
					&& origin.y < rect.origin.y + rect.size.height && rect.origin.y < origin.y + size.height;
		}

		/** Sets this rect to its intersection with the given one; it is left unchanged when they don't intersect. */
		public boolean intersect(Rect rect) {
			if (!isIntersect(rect)) {
				return false;
			}
			double right = Math.min(origin.x + size.width, rect.origin.x + rect.size.width);
			double bottom = Math.min(origin.y + size.height, rect.origin.y + rect.size.height);
			origin.x = Math.max(origin.x, rect.origin.x);
			origin.y = Math.max(origin.y, rect.origin.y);
			size.width = right - origin.x;
			size.height = bottom - origin.y;
			return true;
		}

		/** The smallest rect holding both. */
		public Rect union(Rect rect) {
			double left = Math.min(origin.x, rect.origin.x);
			double top = Math.min(origin.y, rect.origin.y);
			double right = Math.max(origin.x + size.width, rect.origin.x + rect.size.width);
			double bottom = Math.max(origin.y + size.height, rect.origin.y + rect.size.height);
			return new Rect(left, top, right - left, bottom - top);
		}

		public RectF toRectF() {
			return new RectF((float) origin.x, (float) origin.y, (float) (origin.x + size.width),
					(float) (origin.y + size.height));
		}
	}

	/** "1" and "true" (any case) are true; anything else, null included, is false. */
	public static boolean parseBoolean(String value) {
		return "1".equals(value) || Boolean.parseBoolean(value);
	}

	/** The integer of the text, or 0 when it is empty or not a number. */
	public static int parseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
