// Stand-in for the image view of the dwiinaar bitmap manager: it shows its default image, reads the asked image off the main thread and shows it when read.
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;

public class AsyncImageView extends ImageView {

	private Drawable defaultDrawable;
	private b_2 request;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, int defaultResId) {
		this(context, context.getResources().getDrawable(defaultResId, context.getTheme()));
	}

	public AsyncImageView(Context context, Drawable defaultDrawable) {
		super(context);
		this.defaultDrawable = defaultDrawable;
		setImageDrawable(defaultDrawable);
	}

	public void setImageFile(File file) {
		a(b_2.a(file, 0, 0));
	}

	/** Shows the image of the request once read; a later request replaces it. */
	public void a(final b_2 imageRequest) {
		request = imageRequest;
		setImageDrawable(defaultDrawable);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = imageRequest.load();
				post(new Runnable() {
					@Override
					public void run() {
						if (request == imageRequest && bitmap != null) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}
}
