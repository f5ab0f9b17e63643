// Stand-in for the image view of the dwiinaar bitmap manager: the picture asked for is read on a background thread and shown when read.
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageView extends ImageView {

	private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

	private b_2 request;

	public AsyncImageView(Context context) {
		super(context);
	}

	/** @param placeholder shown until the picture is read */
	public AsyncImageView(Context context, Drawable placeholder) {
		super(context);
		setImageDrawable(placeholder);
	}

	/** @param placeholder the drawable resource shown until the picture is read */
	public AsyncImageView(Context context, int placeholder) {
		super(context);
		setImageResource(placeholder);
	}

	/** Shows a file's picture, at most 2048 pixels a side. */
	public void setImageFile(File file) {
		a(b_2.a(file, 2048, 2048));
	}

	/** Shows the picture of a request; a later request replaces it. */
	public void a(final b_2 request) {
		this.request = request;
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = request.decode();
				post(new Runnable() {
					@Override
					public void run() {
						if (AsyncImageView.this.request == request && bitmap != null) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
