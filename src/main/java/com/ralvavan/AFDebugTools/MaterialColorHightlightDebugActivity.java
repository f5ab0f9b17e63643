/*
 * Builds a scrolling column with one row per palette colour. Each row holds three equal swatches:
 * the colour labelled with its hex code, its vibrant variant, and a translucent copy, each label
 * coloured by ColorUtils.contrastColor.
 */
package com.ralvavan.AFDebugTools;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvavan.framework.utils.color.ColorUtils;
import com.ralvavan.framework.utils.view.DensityUtils;

/**
 * Debug screen of the colours the reader's overlay derives from a bar colour: for each colour of
 * the material palette, its readable text colour, its vibrant highlight and its translucent form.
 */
public class MaterialColorHightlightDebugActivity extends Activity {

    /**
     * Shown in this order, one row each; every entry is fully opaque, so the translucent swatch's
     * alpha comes only from the mask below.
     */
    private final static int[] PALETTE = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688,
            0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF9E9E9E,
            0xFF607D8B, Color.WHITE, Color.BLACK
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Converted to pixels once, then used as padding on all four sides of every swatch.
        int padding = DensityUtils.dpToPx(8);
        for (int color : PALETTE) {
            LinearLayout row = new LinearLayout(this);
            // %08X prints the int as eight unsigned hex digits, so Color.BLACK is labelled
            // #FF000000.
            row.addView(swatch(String.format("#%08X", color), color, ColorUtils.contrastColor(color), padding));
            int vibrant = ColorUtils.getVibrantColor(color);
            row.addView(swatch("vibrant", vibrant, ColorUtils.contrastColor(vibrant), padding));
            // Keeps the RGB bits and replaces the alpha with 0x6C (108 of 255), so 0xFFF44336
            // becomes 0x6CF44336.
            int translucent = (color & 0xFFFFFF) | 0x6C000000;
            // The text colour is chosen against the opaque base colour, not against the
            // translucent blend.
            row.addView(swatch("translucent", translucent, ColorUtils.contrastColor(color), padding));
            rows.addView(row);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(rows);
        setContentView(scrollView);
    }

    private TextView swatch(String text, int background, int textColor, int padding) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setBackgroundColor(background);
        view.setTextColor(textColor);
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, padding, padding, padding);
        // Zero width with weight 1 splits the row's width equally among its swatches.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return view;
    }
}
