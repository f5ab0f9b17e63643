/*
 * An animated error banner: a linear layout with an error background, holding one centered line of
 * bold white text that fills it.
 */
package com.ralvavan.dp.template.kiosk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.widgets.animatedlayout.AnimatedLinearLayout;
import com.codesrousseau.codesrousseau.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ErrorView class
 */
public class ErrorView extends AnimatedLinearLayout {

    private TextView messageView;
    private List<Object> extraViews;
    private boolean animationEnabled;

    /**
     * Constructor of the view
     * @param context the context which to reference the view
     */
    public ErrorView(Context context) {
        super(context);
        this.extraViews = new ArrayList<>();
        this.animationEnabled = true;
        this.initViews();
    }

    /**
     * This method is protected and called from the constructor, so a subclass that overrides it
     * runs before its own field initializers.
     */
    protected void initViews() {
        int padding = DensityUtils.dpToPx(8);
        setBackgroundResource(R.drawable.afdptek_issues_label_error);
        // Applies only horizontal padding, 8dp converted to pixels.
        setPadding(padding, 0, padding, 0);

        messageView = new TextView(getContext());
        // The text view fills the layout, and its centered gravity places the message in the
        // middle of the banner.
        messageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        messageView.setGravity(Gravity.CENTER);
        // The single-argument setTextSize reads the size as scaled pixels (sp).
        messageView.setTextSize(16.0F);
        messageView.setTypeface(Typeface.DEFAULT_BOLD);
        messageView.setTextColor(Color.WHITE);
        addView(messageView);
    }

    public void setAnimationEnable(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }
}
