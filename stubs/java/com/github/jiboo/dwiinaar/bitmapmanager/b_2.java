// Stand-in for an image request of the dwiinaar bitmap manager, under its shrunk names: a(file, width, height) asks for a file's image at most that size (0: its own size).
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class b_2 {

	private final File file;
	private final int maxWidth;
	private final int maxHeight;

	private b_2(File file, int maxWidth, int maxHeight) {
		this.file = file;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	public static b_2 a(File file, int maxWidth, int maxHeight) {
		return new b_2(file, maxWidth, maxHeight);
	}

	/** The image, from the cache or read from the file and scaled down by powers of two; null when it can't be read. */
	Bitmap load() {
		String key = file.getPath() + "@" + maxWidth + "x" + maxHeight;
		Bitmap bitmap = BitmapManager.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int sample = 1;
		while (maxWidth > 0 && maxHeight > 0 && (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight)) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap != null) {
			BitmapManager.put(key, bitmap);
		}
		return bitmap;
	}
}
