package com.ralvavan.dp.reader.layoutelements.cameracapture;

import android.app.Activity;
import android.os.Bundle;

/**
 * Takes a photo for an image element into the files given by the extras
 * "VerticalLayoutElementImagePath" and "horizontalLayoutElementImagePath". This device offers no
 * camera yet: the screen closes without a photo.
 */
public class CameraCaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
