/*
 * Provides touch feedback and drawn backgrounds for buttons and other views. The touch listener
 * tints a view's background, or an ImageView's image when there is no background, on press and
 * puts the default tint back on release. It also restores the view's padding after the background
 * is re-applied. Separately, centerTextWithDrawables pads a button to balance a left icon. The
 * progress-bar methods build a LayerDrawable whose clipped top layer shows a percentage, clamped
 * to 0 to 100.
 */
package com.ralvavan.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralvavan.framework.utils.view.ViewUtils;

/**
 * Utils for Buttons
 */
public class ButtonUtils {


    // ==================
    // Colors
    // ==================

    /**
     * Generate a default filter for a button
     */
    public static View.OnTouchListener getFilterTouchListener(){
        // The pressed tint is a translucent black ARGB color drawn with SRC_ATOP, so it darkens
        // only the pixels the background or image already covers.
        return getFilterTouchListener(new PorterDuffColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP));
    }

    public static View.OnTouchListener getFilterTouchListener(final ColorFilter pressedFilter){
        // The default filter is null, so on release the tint is removed rather than replaced by
        // another filter.
        return getFilterTouchListener(null, pressedFilter);
    }

    /**
     * The same listener instance holds both filters and can be shared by several views, because it
     * keeps no per-view state.
     */
    public static View.OnTouchListener getFilterTouchListener(final ColorFilter defaultFilter, final ColorFilter pressedFilter){

        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A view with a background is tinted through its background drawable; only a
                // background-less ImageView falls through to tinting its own image.
                if (v.getBackground() != null) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        v.getBackground().setColorFilter(pressedFilter);

                        // Padding is read in the order bottom, top, left, right, so the setPadding
                        // call below takes indices 2, 1, 3, 0 to rebuild left, top, right, bottom.
                        int[] buttonPadding = new int[]{v.getPaddingBottom(),
                                v.getPaddingTop(),
                                v.getPaddingLeft(),
                                v.getPaddingRight()};

                        // The background is set again after the filter change, and the padding
                        // saved just before is restored right after, so any padding change made by
                        // that call is undone.
                        ViewUtils.setBackgroundCompat(v, v.getBackground());

                        v.setPadding(buttonPadding[2], buttonPadding[1], buttonPadding[3], buttonPadding[0]);

                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {

                        v.getBackground().setColorFilter(defaultFilter);

                        int[] buttonPadding = new int[]{v.getPaddingBottom(),
                                v.getPaddingTop(),
                                v.getPaddingLeft(),
                                v.getPaddingRight()};

                        ViewUtils.setBackgroundCompat(v, v.getBackground());

                        v.setPadding(buttonPadding[2], buttonPadding[1], buttonPadding[3], buttonPadding[0]);
                    }

                } else {

                    // A background-less view that is not an ImageView gets no tint, though it is
                    // still re-laid out and redrawn below.
                    if(v instanceof ImageView){

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            ((ImageView)v).setColorFilter(pressedFilter);

                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {

                            ((ImageView)v).setColorFilter(defaultFilter);
                        }

                    }
                }

                //Force to calculate new button position
                v.requestLayout();
                v.invalidate();

                // Returning false leaves the event unconsumed, so the view's own click and press
                // handling still runs after the tint is applied.
                return false;
            }
        };
    }

    /**
     * Adds the left drawable's width to the right padding so the text sits centered as if the icon
     * took no space. For example, a 48 px icon with right padding 16 gives 64. Each call adds the
     * width again.
     */
    public static void centerTextWithDrawables(Button button){
        int rightPadding = 0;

        Drawable[] compoundDrawables = button.getCompoundDrawables();

        if (compoundDrawables != null) {
            if (compoundDrawables.length > 0) {
                if (compoundDrawables[0] != null) {
                    // The left drawable must be a BitmapDrawable, because it is cast before its
                    // intrinsic width is read.
                    int leftDrawableWidth = ((BitmapDrawable) compoundDrawables[0]).getIntrinsicWidth();
                    rightPadding = rightPadding + leftDrawableWidth;

                    button.setPadding(button.getPaddingLeft(),
                            button.getPaddingTop(),
                            button.getPaddingRight() + rightPadding,
                            button.getPaddingBottom());
                }
            }
        }
    }


    // ==================
    // Button Background
    // ==================



    public static void drawProgressBarBackground(Context context, View bar, String backgroundColor, int progressBarId, int percentageOfProgress){
        // The color string goes through Color.parseColor, which throws IllegalArgumentException
        // for a format it does not recognize.
        drawProgressBarBackground(context, bar, new ColorDrawable(Color.parseColor(backgroundColor)), context.getResources().getDrawable(progressBarId), percentageOfProgress);
    }

    public static void drawProgressBarBackground(Context context, View bar, int backgroundId, int progressBarId, int percentageOfProgress){
        drawProgressBarBackground(context, bar, context.getResources().getDrawable(backgroundId), context.getResources().getDrawable(progressBarId), percentageOfProgress);
    }


    @SuppressLint("NewApi")
    public static void drawProgressBarBackground(Context context, View bar, Drawable backgroundProgressBar, Drawable progressBarDrawable, int percentageOfProgress){

        // The percentage is clamped first, so -5 draws an empty bar and 140 draws a full one.
        if(percentageOfProgress < 0){
            percentageOfProgress = 0;
        }else if(percentageOfProgress > 100){
            percentageOfProgress = 100;
        }

        Drawable[] backgrounds= new Drawable[2];
        // Layer 1 is drawn above layer 0, so the clipped progress image covers the background from
        // the left edge.
        backgrounds[1] = new ClipDrawable(progressBarDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        ClipDrawable progressDrawable = (ClipDrawable) backgrounds[1];
        // ClipDrawable levels run from 0 to 10000. Multiplying by 100 maps the percentage onto
        // that range, so 35 becomes 3500 and shows the left 35 percent.
        progressDrawable.setLevel(percentageOfProgress * 100);
        backgrounds[0] = backgroundProgressBar;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            bar.setBackgroundDrawable(new LayerDrawable(backgrounds));
        } else  {
            bar.setBackground(new LayerDrawable(backgrounds));
        }
    }

    @SuppressLint("NewApi")
    public static void drawProgressBar9patchBackground(Context context, View bar, int progressBarId, int percentageOfProgress){

        if(percentageOfProgress < 0){
            percentageOfProgress = 0;
        }else if(percentageOfProgress > 100){
            percentageOfProgress = 100;
        }

        // Unlike drawProgressBarBackground, this uses a single layer with no background drawable,
        // so the uncovered part shows nothing.
        Drawable[] backgrounds= new Drawable[1];
        Drawable progressBarDrawable =  context.getResources().getDrawable(progressBarId);
        ClipDrawable progressDrawable = new ClipDrawable(progressBarDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressDrawable.setLevel(percentageOfProgress * 100);
        backgrounds[0] = progressDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(backgrounds);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            bar.setBackgroundDrawable(layerDrawable);
        } else  {
            bar.setBackground(layerDrawable);
        }
    }
}
