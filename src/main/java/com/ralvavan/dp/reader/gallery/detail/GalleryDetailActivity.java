/*
 * Reads the image list from the shared GalleryController and starts at the index from the intent,
 * or at the controller's current image. It builds its layout in code according to the screen
 * orientation. Every image shown, the first one and each one reached by a fling, goes through
 * show. That method updates the picture and both captions, moves the controller's current image
 * and resets the activity result to that index.
 */
package com.ralvavan.dp.reader.gallery.detail;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.gallery.GalleryController;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.BitmapUtils;

import java.util.List;

/**
 * The details of an image of the gallery: the picture (above in portrait, at the right in
 * landscape) with its caption and its full screen caption. A fling goes to the next or previous
 * image. The screen gives back the index of the image it shows ("ExtraDiaporamaIndex"), which
 * also becomes the gallery's current image.
 */
public class GalleryDetailActivity extends Activity {

    private static final String EXTRA_INDEX = "ExtraDiaporamaIndex";

    /**
     * Size limit handed to BitmapUtils when decoding the full picture, twice the thumbnails' 512.
     */
    private static final int MAX_PICTURE_SIZE = 1024;

    private List<LEImageDescription> _images;
    private int _index;
    private ImageView _imageView;
    private TextView _captionView;
    private TextView _descriptionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GalleryController controller = GalleryController.getInstance();
        _images = controller.getGallery().getImageCollection();
        // Without the extra, the screen opens on the image the gallery already has as current.
        _index = getIntent().getIntExtra(EXTRA_INDEX, controller.getCurrentImageIndex());

        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.setBackgroundColor(controller.getGallery().getGalleryDescription().getBackgroundColor());
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        _captionView = new TextView(this);
        _captionView.setTextColor(Color.WHITE);
        _captionView.setTextSize(20);
        _descriptionView = new TextView(this);
        _descriptionView.setTextColor(Color.LTGRAY);
        texts.addView(_captionView);
        texts.addView(_descriptionView);
        _imageView = new ImageView(this);
        _imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Returning true on the down event lets the detector keep getting the rest of the
                // gesture; without it onFling would not be reached.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent first, MotionEvent event, float velocityX, float velocityY) {
                // A fling toward the left (negative horizontal speed) goes to the next image, and
                // any other fling to the previous one; vertical speed is not looked at.
                show(velocityX < 0 ? _index + 1 : _index - 1);
                return true;
            }
        });
        _imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // Landscape splits the width 1 to 2, the texts a third and the picture two thirds.
        // Portrait splits the height 2 to 3, the picture two fifths on top and the texts three
        // fifths below.
        if (landscape) {
            root.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            root.addView(_imageView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
        } else {
            root.addView(_imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            root.addView(texts, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3));
        }
        setContentView(root);
        show(_index);
    }

    private void show(int index) {
        // Past either end nothing changes, so a fling on the first or last image is ignored and
        // _index stays within the list.
        if (index < 0 || index >= _images.size()) {
            return;
        }
        _index = index;
        LEImageDescription image = _images.get(index);
        _imageView.setImageBitmap(BitmapUtils.getOptimizedBitmap(image.getFileSource().getAbsoluteFilePath(), MAX_PICTURE_SIZE, new BitmapFactory.Options()));
        _captionView.setText(image.getCaption());
        _descriptionView.setText(image.getFullScreenCaption());
        GalleryController.getInstance().setCurrentImage(index);
        // Replaced on each change, so the caller gets the last image viewed when the screen
        // closes.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_INDEX, index));
    }
}
