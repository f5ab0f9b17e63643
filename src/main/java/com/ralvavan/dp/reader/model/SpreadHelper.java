/*
 * Turns a spread's semicolon-separated page data into display captions, and stitches several page
 * image files into one side-by-side bitmap. Every caption helper goes through splitString.
 * Depending on the reader settings' caption summary, it then either adds one to each stored
 * zero-based index or passes the page names through. The bitmap helpers first make a bounds-only
 * pass over the files to sum the widths and keep the tallest height, then decode each file again
 * and draw it left to right along the top edge. Preview variants pick a power-of-two sample size
 * from a PreviewConstraint, and getSizeOfConcatBitmaps predicts that result without decoding
 * pixels.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import com.ralvavan.utils.Debug;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

public class SpreadHelper {
	/**
	 * Tag for the debug and warning lines logged when a page image can't be read or a preview
	 * can't be scaled.
	 */
	private static final String LOG_TAG = "SpreadHelper";

	/**
	 * Splits on every semicolon, so "3;4" gives ["3", "4"]. A null string gives an empty list
	 * rather than null, so callers can iterate without a check. String.split drops trailing empty
	 * pieces, so "3;" also gives ["3"].
	 */
	public static List<String> splitString(String s) {
		List<String> result = new ArrayList<String>();
		if (s != null) {
			String[] splited = s.split(";");
			for (int i = 0; i < splited.length; i++) {
				result.add(splited[i]);
			}
		}
		return result;
	}

	/**
	 * @return index of current page
	 */
	public static int getPageIndex(Page page, int index) {
		// Defaults to 0 when the page has no index entries. An out-of-range index falls back to
		// the first entry: for "4;5", index 1 returns 5 and index 3 returns 4. Entries must be
		// integers, or parseInt throws NumberFormatException.
		int result = 0;
		List<String> splitedPageCaption = SpreadHelper.splitString(page.getPageIndex());
		if (index < splitedPageCaption.size()) {
			result = Integer.parseInt(splitedPageCaption.get(index));
		}
		else if (splitedPageCaption.size() > 0) {
			result = Integer.parseInt(splitedPageCaption.get(0));
		}
		return result;
	}

	/**
	 * @return page captions for display
	 */
	public static String getPageIndexForDisplay(Page page) {
		List<String> splitedPageCaption = SpreadHelper.splitString(page.getPageIndex());
		String result = "";
		// Entries are converted one by one and joined with dashes in stored order, so "4;5"
		// becomes "5-6" and "5;4" becomes "6-5".
		Iterator<String> iterator = splitedPageCaption.iterator();
		while (iterator.hasNext()) {
			String caption = iterator.next();
			result += Integer.parseInt(caption) + 1; // Page index starts at 0... Caption starts at 1 ; uhoh
			result += "-";
		}
		// Drops the dash appended after the last entry; the length check keeps substring from
		// running on an empty result when there are no entries.
		if (result.length() != 0) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * @return page captions for display
	 */
	public static String getPageCaptionForDisplay(Page page) {
		String result = "";
		// Only the PageIndex summary shows numbers; a null summary or any other value falls
		// through to the page names.
		if (page.getReaderSettings().getPageCaptionSummary() != null
				&& page.getReaderSettings().getPageCaptionSummary().equals(Constants.PageCaptionSummary.PageIndex)) {
			List<String> pageCaption = SpreadHelper.splitString(page.getPageIndex());
			// The TreeSet sorts the one-based numbers and drops duplicates, so "5;4;4" becomes
			// "5-6", unlike getPageIndexForDisplay, which keeps stored order and repeats.
			SortedSet<Integer> orderedCaptionValues = new TreeSet<Integer>();
			for (String p : pageCaption) {
				orderedCaptionValues.add(Integer.parseInt(p) + 1);
			}
			Iterator<Integer> iterator = orderedCaptionValues.iterator();
			while (iterator.hasNext()) {
				Integer caption = iterator.next();
				// Page index starts at 0... Caption starts at 1 ; uhoh
				result += caption;
				result += "-";
			}
			if (result.length() != 0) {
				result = result.substring(0, result.length() - 1);
			}
		}
		else {
			// Names are joined as stored, with no sorting or number conversion, so names "A;B"
			// give "A-B".
			List<String> pageCaption = SpreadHelper.splitString(page.getName());
			Iterator<String> iterator = pageCaption.iterator();
			while (iterator.hasNext()) {
				String caption = iterator.next();
				result += caption;
				result += "-";
			}
			if (result.length() != 0) {
				result = result.substring(0, result.length() - 1);
			}
		}
		return result;
	}

	/**
	 * @return pages captions for display
	 */
	public static List<String> getPagesDisplay(Page page) {
		// Returns one caption per entry instead of a joined string: one-based indexes in stored
		// order, so "0;1" gives ["1", "2"], or else the split page names.
		List<String> pageCaption = new ArrayList<String>();
		if (page.getReaderSettings().getPageCaptionSummary() != null
				&& page.getReaderSettings().getPageCaptionSummary().equals(Constants.PageCaptionSummary.PageIndex)) {
			List<String> pages = SpreadHelper.splitString(page.getPageIndex());
			SortedSet<Integer> orderedCaptionValues = new TreeSet<Integer>();
			for (String p : pages) {
				pageCaption.add(Integer.valueOf(Integer.parseInt(p) + 1).toString());
			}
		}
		else {
			List<String> pages = SpreadHelper.splitString(page.getName());
			for (String s : pages) {
				pageCaption.add(s);
			}
		}
		return pageCaption;
	}

	/**
	 * @return page captions for display
	 */
	public static String getPageCaptionForDisplay(Page page, int index) {
		// Returns an empty string when index is past the last entry, unlike getPageIndex, which
		// falls back to the first entry. Index must not be negative, since List.get would throw.
		// For index 1 of "4;5" the PageIndex summary gives "6".
		String result = "";
		if (page.getReaderSettings().getPageCaptionSummary() != null
				&& page.getReaderSettings().getPageCaptionSummary().equals(Constants.PageCaptionSummary.PageIndex)) {
			List<String> splitedPageCaption = SpreadHelper.splitString(page.getPageIndex());
			if (index < splitedPageCaption.size()) {
				result = Integer.toString(Integer.parseInt(splitedPageCaption.get(index)) + 1);
			}
		}
		else {
			List<String> splitedPageCaption = SpreadHelper.splitString(page.getName());
			if (index < splitedPageCaption.size()) {
				result = splitedPageCaption.get(index);
			}
		}
		return result;
	}

	/**
	 * Builds one full-resolution RGB_565 bitmap, which has no alpha channel, as wide as all pages
	 * together and as tall as the tallest. Pages shorter than the tallest leave the area below
	 * them unpainted. A file that fails to decode in the drawing pass is logged and skipped
	 * without advancing left, so the following pages shift into its slot.
	 */
	public static Bitmap concatBitmaps(List<String> bitmaps) {
		int bitmapWidth = 0;
		int bitmapHeight = 0;
		InputStream inputStream = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// One Options object is reused for every file; with inJustDecodeBounds only outWidth and
		// outHeight are filled and no bitmap is returned.
		options.inJustDecodeBounds = true;
		// first get the size of the bitmaps to decode ...
		for (String bitmapFilepath : bitmaps) {
			try {
				inputStream = InputStreamFactory.getInstance().createInputStream(bitmapFilepath);
				BitmapFactory.decodeStream(inputStream, null, options);
				// Widths add up because pages sit side by side, while the height is the maximum:
				// pages of 800x1200 and 900x1100 give a 1700x1200 canvas.
				bitmapWidth += options.outWidth;
				bitmapHeight = bitmapHeight < options.outHeight ? options.outHeight : bitmapHeight;
			}
			catch (Exception e) {
				Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapFilepath);
				e.printStackTrace();
			}
			finally {
				IOUtils.closeQuietly(inputStream);
			}
		}
		// then create the concatenated bitmap ...
		Bitmap spreadBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas();
		canvas.setBitmap(spreadBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int left = 0;
		for (String bitmapFilepath : bitmaps) {
			try {
				// A new file input stream is opened for decoding
				inputStream = InputStreamFactory.getInstance().createFileInputStream(bitmapFilepath);
				// Decoded with default options at full size, so memory use grows with page
				// resolution.
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, left, 0.0F, paint);
					// Each page starts where the previous decoded page ended; recycling right
					// after drawing is possible because its pixels are now in spreadBitmap.
					left += bitmap.getWidth();
					bitmap.recycle();
				}
			}
			catch (Exception e) {
				Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapFilepath);
				e.printStackTrace();
			}
			finally {
				IOUtils.closeQuietly(inputStream);
			}
		}
		return spreadBitmap;
	}

	/**
	 * return an array with the bitmaps width (index = 0) and height (index = 1)
	 */
	public static int[] decodeSizeBitmaps(List<String> bitmaps) {
		// Repeats the first pass of concatBitmaps without allocating the result, so 800x1200 and
		// 900x1100 pages return {1700, 1200}. A file that throws while opening or decoding is
		// logged and adds nothing.
		int bitmapWidth = 0;
		int bitmapHeight = 0;
		InputStream inputStream = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// first get the size of the bitmaps to decode ...
		for (String bitmapFilepath : bitmaps) {
			try {
				inputStream = InputStreamFactory.getInstance().createInputStream(bitmapFilepath);
				BitmapFactory.decodeStream(inputStream, null, options);
				bitmapWidth += options.outWidth;
				bitmapHeight = bitmapHeight < options.outHeight ? options.outHeight : bitmapHeight;
			}
			catch (Exception e) {
				Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapFilepath);
				e.printStackTrace();
			}
			finally {
				IOUtils.closeQuietly(inputStream);
			}
		}
		return new int[] { bitmapWidth, bitmapHeight };
	}

	/**
	 * return an array with the bitmaps width (index = 0) and height (index = 1)
	 */
	public static int[] decodeSizeBitmaps(String bitmapFilePath) {
		// Both start at 0, so a file that throws while opening or decoding yields {0, 0}.
		int bitmapWidth = 0;
		int bitmapHeight = 0;
		InputStream inputStream = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// get the size of the bitmaps to decode ...
		try {
			inputStream = InputStreamFactory.getInstance().createInputStream(bitmapFilePath);
			BitmapFactory.decodeStream(inputStream, null, options);
			bitmapWidth = options.outWidth;
			bitmapHeight = options.outHeight;
		}
		catch (Exception e) {
			Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapFilePath);
			e.printStackTrace();
		}
		finally {
			IOUtils.closeQuietly(inputStream);
		}
		return new int[] { bitmapWidth, bitmapHeight };
	}

	/**
	 * Preview variant: sizes the spread like concatBitmaps, then decodes every page with one
	 * shared power-of-two inSampleSize chosen from constraint. Returns null when the summed width
	 * or maximum height is 0, for instance for an empty list.
	 */
	public static Bitmap concatBitmaps(List<String> bitmaps, PreviewConstraint constraint) {
		int bitmapWidth = 0;
		int bitmapHeight = 0;
		InputStream inputStream = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// first get the size of the bitmaps to decode ...
		for (String bitmapFilepath : bitmaps) {
			// A failed open leaves null for the finally block, rather than the previous file's
			// already-closed stream.
			inputStream = null;
			try {
				inputStream = InputStreamFactory.getInstance().createInputStream(bitmapFilepath);
				BitmapFactory.decodeStream(inputStream, null, options);
			}
			catch (Exception e) {
				Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapFilepath);
				e.printStackTrace();
			}
			finally {
				IOUtils.closeQuietly(inputStream);
			}

			bitmapWidth += options.outWidth;
			bitmapHeight = bitmapHeight < options.outHeight ? options.outHeight : bitmapHeight;
		}

		if (Debug.LOGENABLED) {
			Log.v("concatBitmaps", bitmapWidth + "/" + bitmapHeight);
		}
		// then get the sampleSize ...
		float scale = 1;
		int value;
		if (constraint != null) {
			// value is the spread dimension compared with constraint.size: the height, the width,
			// or the larger of the two, and the width for any other orientation.
			if (constraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT) {
				// ask target height ...
				value = bitmapHeight;
			}
			else if (constraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH) {
				// ask target width ...
				value = bitmapWidth;
			}
			else if (constraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH_AND_HEIGHT) {
				value = Math.max(bitmapWidth, bitmapHeight);
			}
			else {
				value = bitmapWidth;
			}
			// scale is how many times larger the chosen dimension is than the target: a width of
			// 2000 against a size of 500 gives 4.0.
			scale = value * (1.0f / constraint.size);
			// ... and we don't want to enlarge the image
			if (scale < 1) {
				scale = 1;
			}

		}
		else {
			Log.w(LOG_TAG, "Preview constraint is null => can't scale preview!");
			// Without a constraint, scale stays 1, so pages are decoded at full size and the exact
			// rescale below is skipped.
			value = bitmapWidth;
		}

		int sampleSize = 0;
		Bitmap spreadBitmap = null;

		// Zero width or height means nothing was measured; spreadBitmap stays null and is returned
		// as such.
		if (bitmapWidth != 0 && bitmapHeight != 0) {
			if (scale <= 1) {
				sampleSize = 1;
			}
			int maxSC = 2;
			int lastsc = 1;
			// Doubles maxSC until it reaches scale and keeps the previous power, so sampleSize is
			// the largest power of two strictly below scale, or 1. Scale 1.5 gives 1, 3.0 gives 2,
			// 4.0 gives 2 and 5.0 gives 4. Rounding down keeps the sampled spread at least as
			// large as the target along the chosen dimension.
			while (sampleSize == 0) {
				if (scale <= maxSC) {
					sampleSize = lastsc;
				}
				else {
					lastsc = maxSC;
					maxSC *= 2;
				}
			}

			// Both dimensions are divided by the same sampleSize each page is decoded with below,
			// so a 2000x1500 spread at 2 becomes a 1000x750 canvas that the sampled pages line up
			// with.
			spreadBitmap = Bitmap.createBitmap(bitmapWidth / sampleSize, bitmapHeight / sampleSize,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas();
			canvas.setBitmap(spreadBitmap);

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			int left = 0;
			for (String bitmapFilepath : bitmaps) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = sampleSize;
				opts.inJustDecodeBounds = false;
				// Decoding to RGB_565 matches the canvas config and uses two bytes per pixel.
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				inputStream = null;
				try {
					// A new input stream is opened for decoding
					inputStream = InputStreamFactory.getInstance().createInputStream(bitmapFilepath);
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
					if (bitmap != null) {
						canvas.drawBitmap(bitmap, left, 0.0F, paint);
						// Offsets advance by the decoded, already sampled widths, matching the
						// canvas that was divided by sampleSize.
						left += bitmap.getWidth();
						bitmap.recycle();

					}
				}
				catch (Exception e) {
					Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapFilepath);
					e.printStackTrace();
				}
				finally {
					IOUtils.closeQuietly(inputStream);
				}
			}

			// value equals bitmapHeight for the height orientation, or when the larger side is the
			// height, and then the sampled height is the reference; otherwise the sampled width
			// is. For a 1000x750 sampled spread and a width size of 500, scaleFact is 0.5 and the
			// result is 500x375.
			if (constraint != null && constraint.exactly) {
				int reference;
				if (value == bitmapHeight) {
					reference = spreadBitmap.getHeight();
				}
				else {
					reference = spreadBitmap.getWidth();
				}

				float scaleFact = (1.0f * constraint.size) / reference;
				// Adding 0.5f before the int cast rounds to the nearest pixel instead of
				// truncating.
				int finalWidth = (int) ((scaleFact * spreadBitmap.getWidth()) + 0.5f);
				int finalHeight = (int) ((scaleFact * spreadBitmap.getHeight()) + 0.5f);
				Bitmap unscaled = spreadBitmap;
				spreadBitmap = Bitmap.createScaledBitmap(spreadBitmap, finalWidth, finalHeight, true);

				unscaled.recycle();
			}

		}

		return spreadBitmap;
	}

	/**
	 * Screen-fitted variant: each page first gets its own inSampleSize from getScale against
	 * screenSize, and the canvas is sized from those per-page sampled dimensions. A shared
	 * power-of-two factor from constraint then shrinks everything further through the canvas
	 * matrix. It has no exact rescale step, and returns null when the summed width or maximum
	 * height is 0.
	 */
	public static Bitmap concatBitmaps(List<String> bitmaps, PreviewConstraint constraint, Point screenSize) {
		int bitmapWidth = 0;
		int bitmapHeight = 0;
		InputStream inputStream = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Separate Options let the second bounds decode carry inSampleSize without altering the
		// raw bounds read through options.
		BitmapFactory.Options optionsDecode = new BitmapFactory.Options();
		optionsDecode.inJustDecodeBounds = true;
		// Holds one sample size per file in list order; the drawing loop reads it back by the same
		// index, so both loops must walk bitmaps in the same order.
		int[] scales = new int[bitmaps.size()];
		// first get the size of the bitmaps to decode ...
		int index = 0;
		for (String bitmapFilepath : bitmaps) {

			inputStream = null;
			try {
				inputStream = InputStreamFactory.getInstance().createInputStream(bitmapFilepath);
				BitmapFactory.decodeStream(inputStream, null, options);
				// getScale reads the raw outWidth and outHeight just filled into options.
				scales[index] = getScale(options, screenSize);
				optionsDecode.inSampleSize = scales[index];
				// The second bounds decode, on a new stream, reports dimensions after inSampleSize
				// is applied. Those sampled sizes are what get summed into the canvas size.
				IOUtils.closeQuietly(inputStream);
				inputStream = InputStreamFactory.getInstance().createInputStream(bitmapFilepath);
				BitmapFactory.decodeStream(inputStream, null, optionsDecode);
			}
			catch (Exception e) {
				Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapFilepath);
				e.printStackTrace();
			}
			finally {
				IOUtils.closeQuietly(inputStream);
			}

			// Sums the sizes reported for the sampled decode, not the raw ones, so the canvas
			// matches what the drawing loop produces before the canvas scale.
			bitmapWidth += optionsDecode.outWidth;
			bitmapHeight = bitmapHeight < optionsDecode.outHeight ? optionsDecode.outHeight : bitmapHeight;
			index++;
		}

		if (Debug.LOGENABLED) {
			Log.v("concatBitmaps", bitmapWidth + "/" + bitmapHeight);
		}

		// then get the sampleSize ...
		float scale = 1;
		int value;
		if (constraint != null) {
			if (constraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT) {
				// ask target height ...
				value = bitmapHeight;
			}
			else if (constraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH) {
				// ask target width ...
				value = bitmapWidth;
			}
			else if (constraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH_AND_HEIGHT) {
				value = Math.max(bitmapWidth, bitmapHeight);
			}
			else {
				value = bitmapWidth;
			}
			// Here scale compares the per-page-sampled spread, not the raw images, with
			// constraint.size.
			scale = value * (1.0f / constraint.size);
			// ... and we don't want to enlarge the image
			if (scale < 1) {
				scale = 1;
			}

		}
		else {
			// value is left unassigned on this branch; it is not read later in this method.
			Log.w(LOG_TAG, "Preview constraint is null => can't scale preview!");
		}

		int sampleSize = 0;
		Bitmap spreadBitmap = null;

		if (bitmapWidth != 0 && bitmapHeight != 0) {
			if (scale <= 1) {
				sampleSize = 1;
			}
			int maxSC = 2;
			int lastsc = 1;
			// pick the largest power of two below the scale
			while (sampleSize == 0) {
				if (scale <= maxSC) {
					sampleSize = lastsc;
				}
				else {
					lastsc = maxSC;
					maxSC *= 2;
				}
			}

			spreadBitmap = Bitmap.createBitmap(bitmapWidth / sampleSize, bitmapHeight / sampleSize,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas();
			canvas.setBitmap(spreadBitmap);

			// Scaling the canvas matrix by 1/sampleSize lets pages be drawn at their per-page
			// sampled size with offsets in those units. With sampleSize 2, a page at left 1000
			// lands at x 500 in the half-size bitmap.
			canvas.scale(1.0f / sampleSize, 1.0f / sampleSize);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			int left = 0;
			index = 0;
			for (String bitmapFilepath : bitmaps) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Uses the per-page sample size from the first loop rather than the shared
				// sampleSize, because the canvas scale applies the shared factor.
				opts.inSampleSize = scales[index];
				opts.inJustDecodeBounds = false;
				inputStream = null;
				try {
					// A new input stream is opened for decoding
					inputStream = InputStreamFactory.getInstance().createInputStream(bitmapFilepath);
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
					if (bitmap != null) {
						canvas.drawBitmap(bitmap, left, 0.0F, paint);
						// left stays in pre-scale units, because the canvas matrix divides it.
						left += bitmap.getWidth();
						bitmap.recycle();

					}
				}
				catch (Exception e) {
					Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapFilepath);
					e.printStackTrace();
				}
				finally {
					IOUtils.closeQuietly(inputStream);
				}
				// Incremented outside the try, so a failed file still moves on to the next entry
				// in scales.
				index++;
			}
		}

		return spreadBitmap;
	}

	/**
	 * Returns 1 when the image fits the screen in both dimensions. A 4000x3000 image on a
	 * 1000x1000 screen gives 3 for height and 4 for width, so 3. A ratio rounds to 0 when one side
	 * is under half the screen's size, and BitmapFactory treats a sample size below 1 as 1.
	 */
	public static int getScale(BitmapFactory.Options options, Point screenSize) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > screenSize.y || width > screenSize.x) {
			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height / (float) screenSize.y);
			final int widthRatio = Math.round((float) width / (float) screenSize.x);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * Predicts the size concatBitmaps(List, PreviewConstraint) would return, using only bounds
	 * decodes, and returns null when the summed width or maximum height is 0.
	 */
	public static Constants.Size getSizeOfConcatBitmaps(List<String> bitmaps, PreviewConstraint constraint) {
		int bitmapWidth = 0;
		int bitmapHeight = 0;
		InputStream inputStream = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// first get the size of the bitmaps to decode ...
		for (String bitmapFilepath : bitmaps) {

			try {
				inputStream = InputStreamFactory.getInstance().createInputStream(bitmapFilepath);
				BitmapFactory.decodeStream(inputStream, null, options);
				bitmapWidth += options.outWidth;
				bitmapHeight = bitmapHeight < options.outHeight ? options.outHeight : bitmapHeight;
			}
			catch (Exception e) {
				Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapFilepath);
				e.printStackTrace();
			}
			finally {
				IOUtils.closeQuietly(inputStream);
			}
		}
		// then get the sampleSize ...
		float scale = 1;
		int value;
		if (constraint != null) {
			if (constraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT) {
				// ask target height ...
				value = bitmapHeight;
			}
			else if (constraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH) {
				// ask target width ...
				value = bitmapWidth;
			}
			else if (constraint.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH_AND_HEIGHT) {
				value = Math.max(bitmapWidth, bitmapHeight);
			}
			else {
				value = bitmapWidth;
			}
			scale = value * (1.0f / constraint.size);
			// ... and we don't want to enlarge the image
			if (scale < 1) {
				scale = 1;
			}

		}
		else {
			Log.w(LOG_TAG, "Preview constraint is null => can't scale preview!");
			value = bitmapWidth;
		}

		int sampleSize = 0;
		// The total width and the largest height of the spread's pages, sampled.
		int sampledWidth = bitmapWidth;
		int sampledHeight = bitmapHeight;
		Constants.Size size = null;
		if (bitmapWidth != 0 && bitmapHeight != 0) {
			if (scale <= 1) {
				sampleSize = 1;
			}
			int maxSC = 2;
			int lastsc = 1;
			// pick the largest power of two below the scale
			while (sampleSize == 0) {
				if (scale <= maxSC) {
					sampleSize = lastsc;
				}
				else {
					lastsc = maxSC;
					maxSC *= 2;
				}
			}

			// For 2000x1500 raw pages and a sampleSize of 2, this gives 1000x750.
			sampledWidth = (int) (bitmapWidth * (1.0f / sampleSize));
			sampledHeight = (int) (bitmapHeight * (1.0f / sampleSize));

			if (constraint != null && constraint.exactly) {
				// As in concatBitmaps, the chosen dimension of the sampled size becomes the size.
				float scaleFact = (1.0f * constraint.size * sampleSize) / value;
				sampledWidth = (int) ((scaleFact * sampledWidth) + 0.5f);
				sampledHeight = (int) ((scaleFact * sampledHeight) + 0.5f);
			}

			size = new Constants.Size(sampledWidth, sampledHeight);
		}

		return size;
	}
}
