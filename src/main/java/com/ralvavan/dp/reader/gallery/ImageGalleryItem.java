/*
 * Decodes an image's thumbnail file, or its main file when it has no thumbnail, into a bitmap
 * shown fit-centered inside a padded square as tall as the height offered. Touches go to a gesture
 * detector that reports double taps to the listener the adapter sets. The getImage methods measure
 * where the picture is actually drawn, in the coordinates of the window's content view.
 */
package com.ralvavan.dp.reader.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.adapter.AFItem;

/**
 * A thumbnail of the gallery: the picture of an image (its thumbnail file when it has one) fitted
 * in a square as high as the strip, within a margin. A double tap on it tells its listener.
 */
public class ImageGalleryItem extends AFItem {

    /** The room around the picture (px). */
    public static final int MARGIN = 10;

    /**
     * Size limit handed to BitmapUtils when decoding the picture.
     */
    private static final int MAX_PICTURE_SIZE = 512;

    private final ImageView _imageView;
    private final GestureDetector _gestureDetector;
    private Bitmap _bitmap;
    private GalleryItemListener _listener;

    public ImageGalleryItem(Context context) {
        super(context);
        setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
        _imageView = new ImageView(context);
        _imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(_imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Returning true on the down event makes onTouchEvent claim the gesture, so the
                // view keeps receiving the later events a double tap needs.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (_listener != null) {
                    _listener.onGalleryItemDoubleTapPressed(ImageGalleryItem.this);
                }
                return true;
            }
        });
    }

    void setGalleryItemListener(GalleryItemListener listener) {
        _listener = listener;
    }

    @Override
    public void updateModel(Object model) {
        LEImageDescription image = (LEImageDescription) model;
        FileSource source = image.getThumbSource() != null ? image.getThumbSource() : image.getFileSource();
        // With neither source the bitmap is null and the ImageView is cleared, so a recycled item
        // does not keep its previous picture.
        _bitmap = source != null ? BitmapUtils.getOptimizedBitmap(source.getAbsoluteFilePath(), MAX_PICTURE_SIZE, new BitmapFactory.Options()) : null;
        _imageView.setImageBitmap(_bitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions take the offered height exactly, which makes the item square whatever
        // width the parent offers.
        int size = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return _gestureDetector.onTouchEvent(event);
    }

    public Bitmap getImageBitmap() {
        return _bitmap;
    }

    /** The picture as shown, in the content of the screen. */
    private RectF getImageRect() {
        Drawable drawable = _imageView.getDrawable();
        // The drawable's own size, mapped through the ImageView's matrix, gives the picture's
        // drawn rectangle inside the ImageView; with no drawable it is an empty rectangle at the
        // origin.
        RectF rect = drawable != null ? new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()) : new RectF();
        _imageView.getImageMatrix().mapRect(rect);
        int[] image = new int[2];
        int[] content = new int[2];
        _imageView.getLocationInWindow(image);
        View contentView = getRootView().findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.getLocationInWindow(content);
        }
        // Shifting by the ImageView's window position minus the content view's turns it into
        // content coordinates; if no content view is found, that offset stays 0, 0 and the result
        // is in window coordinates.
        rect.offset(image[0] - content[0], image[1] - content[1]);
        return rect;
    }

    public float getImageWidth() {
        return getImageRect().width();
    }

    public float getImageHeight() {
        return getImageRect().height();
    }

    public float getImageMarginTop() {
        return getImageRect().top;
    }

    public float getImageMarginLeft() {
        return getImageRect().left;
    }
}
