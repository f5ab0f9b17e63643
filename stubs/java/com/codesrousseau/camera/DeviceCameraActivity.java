// Stand-in for the device's camera app: it answers a photo request (MediaStore.ACTION_IMAGE_CAPTURE) with a plain picture written to the output the request gives.
package com.codesrousseau.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes a "photo": a 640 x 480 picture, orange with a white disc in the middle, written as a JPEG
 * file to the output of the request.
 */
public class DeviceCameraActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.rgb(230, 120, 30));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(320, 240, 120, paint);
		// With no output this stub cancels; the intent's contract returns a thumbnail in "data".
		setResult(RESULT_CANCELED);
		if (output != null) {
			try (OutputStream out = getContentResolver().openOutputStream(output)) {
				if (picture.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
					setResult(RESULT_OK);
				}
			} catch (IOException e) {
				// no photo
			}
		}
		finish();
	}
}
