/*
 * Positions and fades pager pages while they move through the open interval between -1 and 1, and
 * resets them at 0 and at or beyond ±1. For positive positions, transformVertical and
 * transformHorizontal shift the page against the position by its own height or width. For negative
 * positions, they only raise the page's elevation on Lollipop and later. applyFadeOverlay then
 * lowers the alpha of the negative-side page, never below minAlpha. Before Lollipop, the
 * positive-side page is faded in the transform methods as well.
 */
package com.ralvavan.dp.reader.widget.pager.transform;

import android.os.Build;
import android.view.View;

/**
 * This class transform a view to slide it (with a parallax effect) and to fade it as well.
 */
public class SlideFadeTransformer extends AbstractPageTransformer
{

    /**
     * Floor for the alpha set in applyFadeOverlay; it is static, so changing it affects every
     * instance at once.
     */
    protected static float minAlpha = 0.5f;

    @Override
    protected void transformVertical(View page, float position)
    {
        final int height = page.getHeight();
        // Undoes earlier translation and alpha so a page that settles at 0 or leaves the range is
        // drawn normally.
        if (position <= -1f || position >= 1f || position == 0f)
        {
            resetView(page);
        }
        else if (position > 0f)
        {
            // Example: height 1000 and position 0.25 give translationY -250.
            page.setTranslationY(height * -position);
            // Below Lollipop the fade is linear, so position 0.25 gives alpha 0.75; from Lollipop
            // on, this branch changes no alpha.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                page.setAlpha(1f - position);
        }
        else
        {
            // Lifting the negative-side page to Z 1 makes it draw above the positive-side page,
            // which stays at its default elevation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                page.setTranslationZ(1f);
        }
    }

    @Override
    protected void transformHorizontal(View page, float position)
    {
        final int width = page.getWidth();
        if (position <= -1f || position >= 1f || position == 0f)
        {
            resetView(page);
        }
        else if (position > 0f)
        {
            // Same steps as transformVertical, using width and the X axis.
            page.setTranslationX(width * -position);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                page.setAlpha(1f - position);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                page.setTranslationZ(1f);
        }
    }

    @Override
    protected void applyFadeOverlay(final View page, final float position)
    {
        // Positions strictly between 0 and 1 match neither branch and keep whatever alpha they
        // already had.
        if (position >= 1f || position <= -1f || position == 0f)
        {
            page.setAlpha(1f);
        }
        else if (position > -1f && position < 0f)
        {
            // Fade the page out.

            float alpha = Math.max(1f + position, minAlpha);
            // Example: position -0.3 gives 0.7, while -0.8 gives 0.2, which is raised to minAlpha,
            // 0.5.
            page.setAlpha(alpha);
        }
    }
}
