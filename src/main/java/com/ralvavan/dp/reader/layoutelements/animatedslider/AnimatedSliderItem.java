/*
 * Builds one slider row: a center-cropped image that fills the row, with a semi-transparent black
 * band pinned to its bottom holding a two-line title and an optional description. The constructor
 * builds the views once. setCell, reached through updateModel, rebinds them to a Cell and loads
 * its image from a file path. setTextScale resizes both texts, and the slider's adapter later
 * resizes the row through its AbsListView layout params.
 */
package com.ralvavan.dp.reader.layoutelements.animatedslider;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedSliderDescription.Cell;
import com.ralvavan.utils.adapter.AFItem;
import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;
import com.github.jiboo.dwiinaar.bitmapmanager.b_2;

import java.io.File;

public class AnimatedSliderItem extends AFItem {
    /**
     * Last bound cell, compared by identity, so binding the same instance again leaves the views
     * and the image load untouched.
     */
    private Cell cell;

    private TextView titleView;

    private TextView descriptionView;

    private AsyncImageView imageView;

    public AnimatedSliderItem(Context context) {
        super(context);
        initViews();
    }

    public void setCell(Cell cell) {
        // Work is skipped only when the very same Cell instance is already shown; a different
        // instance with equal content is still rebound.
        if (cell != this.cell) {
            titleView.setText(cell.getTitle());
            // Null or empty descriptions are hidden with GONE, so the band shrinks to the title
            // alone. VISIBLE is set again in the other branch because a reused row may have hidden
            // it earlier.
            if (TextUtils.isEmpty(cell.getDescription())) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setText(cell.getDescription());
                descriptionView.setVisibility(View.VISIBLE);
            }
            imageView.a(b_2.a(new File(cell.getImagePath()), 512, 512));
            this.cell = cell;
        }
    }

    private void initViews() {
        // AbsListView params are needed because the row lives in a ListView, and the slider's
        // adapter reads and changes these params in getView, so they must be set here.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);
        setOrientation(LinearLayout.HORIZONTAL);

        FrameLayout container = new FrameLayout(getContext());
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout textContainer = new LinearLayout(getContext());
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.BOTTOM;
        textContainer.setLayoutParams(frameParams);
        // Semi-transparent black behind the white text keeps it readable over any image.
        textContainer.setBackgroundColor(0xAA000000);
        textContainer.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(getContext());
        titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(Color.TRANSPARENT);
        titleView.setLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView = new TextView(getContext());
        descriptionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        descriptionView.setTextColor(Color.WHITE);
        descriptionView.setBackgroundColor(Color.TRANSPARENT);

        textContainer.addView(titleView);
        textContainer.addView(descriptionView);

        // The image view is built with a black ColorDrawable and made neither focusable nor
        // clickable, so taps fall through to the list row and reach the item click listener.
        imageView = new AsyncImageView(getContext(), new ColorDrawable(Color.BLACK));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        imageView.setFocusable(false);
        imageView.setClickable(false);

        // The image is added first so the text band, added second, draws on top of it.
        container.addView(imageView);
        container.addView(textContainer);

        addView(container);
    }

    public void setTextScale(double scale) {
        // Both texts use 12dip times the scale, so a scale of 1.5 gives 18dip.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (12 * scale));
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (12 * scale));
    }

    @Override
    public void updateModel(Object element) {
        // The element must be a Cell; any other type throws ClassCastException.
        setCell((Cell) element);

    }
}
