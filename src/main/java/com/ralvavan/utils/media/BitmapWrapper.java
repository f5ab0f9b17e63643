package com.ralvavan.utils.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads the bitmap of a drawable resource for a listener, which may switch to another resource
 * with reuse and load again.
 */
public class BitmapWrapper {

    public interface BitmapWrapperListener {

        void onValidBitmap(BitmapWrapper wrapper, Bitmap bitmap);

        void onInvalidBitmap(BitmapWrapper wrapper, Throwable error);
    }

    private final Context _context;
    private final BitmapWrapperListener _listener;
    private int _resId;

    public BitmapWrapper(Context context, BitmapWrapperListener listener) {
        // Resource 0 is not a valid id, so call reuse before load.
        this(context, 0, listener);
    }

    public BitmapWrapper(Context context, int resId, BitmapWrapperListener listener) {
        _context = context;
        _resId = resId;
        _listener = listener;
    }

    /**
     * Switches to another resource; the next load decodes it.
     */
    public void reuse(int resId) {
        _resId = resId;
    }

    /**
     * Decodes the resource and gives the bitmap to the listener, or the failure when it cannot be
     * decoded.
     */
    public void load() {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeResource(_context.getResources(), _resId);
        } catch (RuntimeException | OutOfMemoryError e) {
            _listener.onInvalidBitmap(this, e);
            return;
        }
        // decodeResource gives null when the data cannot be decoded as an image.
        if (bitmap == null) {
            _listener.onInvalidBitmap(this, new IllegalArgumentException("No bitmap in resource " + _resId));
        } else {
            _listener.onValidBitmap(this, bitmap);
        }
    }
}
