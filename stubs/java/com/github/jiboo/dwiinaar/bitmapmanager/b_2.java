// Stand-in for the picture request of the dwiinaar bitmap manager, under its shrunk names: a(file, width, height) asks for a file's picture at about that size.
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class b_2 {

	private final File file;
	private final int width;
	private final int height;

	private b_2(File file, int width, int height) {
		this.file = file;
		this.width = width;
		this.height = height;
	}

	public static b_2 a(File file, int width, int height) {
		return new b_2(file, width, height);
	}

	/** The picture, read at the smallest power-of-two reduction that keeps it at least the size asked; null when it cannot be read. */
	Bitmap decode() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
