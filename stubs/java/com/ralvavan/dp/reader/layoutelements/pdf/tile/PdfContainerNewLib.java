// Stand-in for the PDF renderer of the native fpdfembedsdk library: counts the pages of a PDF file and draws them plain white; a search finds nothing.
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The PDF renderer of the reader: one document open at a time, its pages drawn into bitmaps, on
 * its own thread.
 */
public class PdfContainerNewLib {

	/**
	 * The renderer's thread; waiting renderings can be dropped.
	 */
	public static class PdfExecutor extends ThreadPoolExecutor {

		PdfExecutor() {
			super(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}

		/** Drops the renderings not started. */
		public void clear() {
			getQueue().clear();
		}
	}

	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

	private static PdfContainerNewLib instance;
	private static PdfExecutor executor;

	private String path;
	private int pageCount;

	public static synchronized PdfContainerNewLib getInstance() {
		if (instance == null) {
			instance = new PdfContainerNewLib();
		}
		return instance;
	}

	public static synchronized void releaseInstance() {
		instance = null;
	}

	public static synchronized PdfExecutor getExecutor() {
		if (executor == null) {
			executor = new PdfExecutor();
		}
		return executor;
	}

	/** Opens a PDF file, unless it is the one open; a file that cannot be read has no page. */
	public synchronized void open(String path) {
		if (path == null || path.equals(this.path)) {
			return;
		}
		this.path = path;
		pageCount = 0;
		try {
			Matcher matcher = PAGE.matcher(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1));
			while (matcher.find()) {
				pageCount++;
			}
		} catch (IOException e) {
			Log.w("PdfContainerNewLib", "Cannot read " + path, e);
		}
	}

	/**
	 * Draws a region of a page of the open document into the bitmap.
	 *
	 * @return the bitmap, or null when the document has no such page
	 */
	public synchronized Bitmap getPageBitmap(Bitmap bitmap, int pageIndex, int x, int y, int width, int height) {
		if (pageIndex < 0 || pageIndex >= pageCount) {
			return null;
		}
		bitmap.eraseColor(Color.WHITE);
		return bitmap;
	}

	/** The places of a text on a page of the open document. */
	public List<RectF> searchAll(int pageIndex, String text) {
		return new ArrayList<RectF>();
	}
}
