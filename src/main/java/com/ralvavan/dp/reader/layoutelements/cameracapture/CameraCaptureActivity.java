package com.ralvavan.dp.reader.layoutelements.cameracapture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.ralvavan.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes a photo for an image element with the device's camera and writes it, cut to the element's
 * width to height ratio in portrait ("LayoutElementVRatio") and in landscape
 * ("LayoutElementHRatio"), into the files given by the extras "VerticalLayoutElementImagePath"
 * and "horizontalLayoutElementImagePath"; the element shows it when the reader comes back. The
 * screen closes without a photo when the device has no camera or the photo is not taken.
 */
public class CameraCaptureActivity extends Activity {

	private static final int REQUEST_PHOTO = 1;
	private static final int MAX_PHOTO_SIZE = 2048;

	private File photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Always the same cache file. It is set again after a re-creation so onActivityResult can
		// still read it.
		photo = new File(new File(getCacheDir(), "photos"), "capture.jpg");
		// A re-created screen is still waiting for the camera it started; starting another would
		// take a second photo.
		if (savedInstanceState != null) {
			return;
		}
		photo.getParentFile().mkdirs();
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes through a FileProvider URI with the authority package name +
		// ".photos", which must cover the cache's photos folder.
		capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".photos", photo));
		capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// With no camera app, the screen closes at once and nothing is written.
		if (capture.resolveActivity(getPackageManager()) == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		startActivityForResult(capture, REQUEST_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = resultCode == RESULT_OK ? BitmapUtils.getOptimizedBitmap(photo.getPath(), MAX_PHOTO_SIZE, new BitmapFactory.Options()) : null;
		// RESULT_OK only when both files are written; the landscape file is skipped when the
		// portrait one fails. A missing ratio counts as 1, a square.
		if (bitmap != null && write(bitmap, getIntent().getFloatExtra("LayoutElementVRatio", 1), getIntent().getStringExtra("VerticalLayoutElementImagePath"))
				&& write(bitmap, getIntent().getFloatExtra("LayoutElementHRatio", 1), getIntent().getStringExtra("horizontalLayoutElementImagePath"))) {
			setResult(RESULT_OK);
		}
		// The cache copy is removed whatever the outcome.
		photo.delete();
		finish();
	}

	/** Writes the middle of the photo that has the ratio given as a JPEG file. */
	private static boolean write(Bitmap bitmap, float ratio, String path) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Photo 4000x3000 at ratio 0.75: 4000 > 2250, so the middle 2250x3000 is kept. At ratio 2:
		// 4000 <= 6000, so height becomes 2000.
		if (width > height * ratio) {
			width = Math.round(height * ratio);
		} else {
			height = Math.round(width / ratio);
		}
		// Both offsets are zero or more, since width and height only shrink; they centre the cut.
		Bitmap cut = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
		File file = new File(path);
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return cut.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// the photo is written or not: the result says it
				}
			}
		}
	}
}
