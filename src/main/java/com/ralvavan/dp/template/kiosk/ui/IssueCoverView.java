/*
 * Stacks two full-size image views in a frame, both fitted and centred: the default cover resource
 * below, and an AsyncImageView on top. While the top view has no image, the default cover shows
 * through. Callers load the issue's cover through getAsyncImageView.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.utils.widgets.AsyncImageView;
import com.codesrousseau.codesrousseau.R;

/**
 * The cover of an issue: a default cover, under the issue's own once loaded.
 */
public class IssueCoverView extends FrameLayout {

    private final ImageView defaultImageView;
    private final AsyncImageView asyncImageView;

    public IssueCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultImageView = new ImageView(context);
        defaultImageView.setImageResource(R.drawable.afdptek_issue_default_cover);
        defaultImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(defaultImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        asyncImageView = new AsyncImageView(context);
        asyncImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Added second, the async view is drawn above the default one.
        addView(asyncImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public AsyncImageView getAsyncImageView() {
        return asyncImageView;
    }

    public ImageView getDefaultImageView() {
        return defaultImageView;
    }
}
