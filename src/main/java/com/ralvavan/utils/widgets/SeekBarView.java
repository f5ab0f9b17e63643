package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

/**
 * A slider from 0 to 100, with the platform's look or with images read from files: the cursor, the
 * track on its left (the progress) and on its right. It stands centred at the right of its bar.
 */
public class SeekBarView extends SeekBar {

    public SeekBarView(Context context) {
        // seekBarStyle gives the platform's slider look when no images are given.
        super(context, null, android.R.attr.seekBarStyle);
        setMax(100);
    }

    /**
     * @param middlePath the image of the middle of the track, or null
     */
    public SeekBarView(Context context, String cursorPath, String leftPath, String middlePath, String rightPath) {
        this(context);
        setThumb(drawable(cursorPath));
        // A middle image, when given, covers the whole unfilled track, and the right image is then
        // not used.
        Drawable right = drawable(middlePath != null ? middlePath : rightPath);
        // The clip shows the left image from the left edge up to the progress, through the level
        // the SeekBar sets.
        Drawable left = new ClipDrawable(drawable(leftPath), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable track = new LayerDrawable(new Drawable[] {right, left});
        // The ids tell the SeekBar which layer is the track and which is the progress to clip.
        track.setId(0, android.R.id.background);
        track.setId(1, android.R.id.progress);
        setProgressDrawable(track);
    }

    private Drawable drawable(String path) {
        return new BitmapDrawable(getResources(), BitmapFactory.decodeFile(path));
    }

    /**
     * @param height the height in pixels, or 0 for the height of the slider's look
     */
    public void setSeekBarSize(int width, int height) {
        // A height of 0 or less means wrap content. These are RelativeLayout parameters, so the
        // parent must be a RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        setLayoutParams(params);
    }

    public void setSeekBarChangeListener(OnSeekBarChangeListener listener) {
        setOnSeekBarChangeListener(listener);
    }

    /**
     * The SeekBar keeps progress within 0 to 100, the max set in the constructor.
     */
    public void setSeekBarProgress(int progress) {
        setProgress(progress);
    }
}
