package com.ralvavan.dp.reader.layoutelements.cameracapture;

import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;

/**
 * An element whose picture can be replaced by a photo taken with the camera.
 */
public interface CameraCaptureListener {

	/**
	 * Receives the photo-capture action to act on.
	 */
	void onPhotoCapture(AveActionPhotoCapture aveActionPhotoCapture);
}
