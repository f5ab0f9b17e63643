package com.ralvavan.dp.reader.widget.pager.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.BaseAdapter;

import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.widget.pager.transform.AbstractPageTransformer;
import com.ralvavan.dp.reader.widget.pager.transform.TransformerRegistry;

import java.util.HashMap;

/**
 * Base adapter of the pager, able to resolve the page shown on a given screen.
 * 
 */
public abstract class BasePagerAdapter extends BaseAdapter {

    private static String LOG_TAG = "PagerAdapter";

    /**
     * Get the transformer for the transition between two given screens.<br>
     * Also initializes the parallax of both pages.
     * 
     * @param context
     *            is the current context.
     * @param nextScreenIndex
     *            is the index of the first screen.
     * @param currentScreenIndex
     *            is the index of the screen whose transition is used.
     * @return the transformer for the transition between those two screens, or null if there is none.
     */
    public AbstractPageTransformer getPageTransformer(Context context, int nextScreenIndex, int currentScreenIndex) {

        // A negative index on either side means there is no pair of screens, so no transformer and
        // no parallax setup.
        if (nextScreenIndex < 0 || currentScreenIndex < 0) {
            return null;
        }

        // The page of nextScreenIndex is held as "current" and the page of currentScreenIndex as
        // "next"; the transition read below always comes from the page of currentScreenIndex.
        Page current = getPage(context, nextScreenIndex);
        Page next = getPage(context, currentScreenIndex);

        if (next != null) {
            PageTransition transition = next.getTransition();
            if (transition != null) {
                PageTransition.TransitionType type = transition.getType();

                PageTransition.ParallaxItem parallax = transition.getParallaxItem();

                AbstractPageTransformer transformer;
                // A transition with no type falls back to the NONE transformer rather than
                // returning null.
                if (type != null) {
                    transformer = TransformerRegistry.getInstance().getTransformer(type);
                } else {
                    transformer = TransformerRegistry.getInstance().getTransformer(PageTransition.TransitionType.NONE);
                }

                if (transformer != null) {
                    transformer.setFadeEnabled(transition.isUseFade());

                    // Both pages get the same map, so they are initialized with the same parallax
                    // item.
                    HashMap<Page.ExtraInfo, Object> extra = new HashMap<Page.ExtraInfo, Object>();
                    extra.put(Page.ExtraInfo.PARALLAX, parallax);

                    next.onPagerLayoutParallaxInitialize(extra);

                    if (current != null) {
                        current.onPagerLayoutParallaxInitialize(extra);
                    } else {
                        Log.e(LOG_TAG, "Current page is null in adapter : impossible.");
                    }

                    return transformer;
                } else {

                    // With no registered transformer, both pages still get their parallax reset to
                    // null before null is returned.
                    HashMap<Page.ExtraInfo, Object> extra = new HashMap<Page.ExtraInfo, Object>();
                    extra.put(Page.ExtraInfo.PARALLAX, null);
                    if (next != null) {
                        next.onPagerLayoutParallaxInitialize(extra);
                    }

                    if (current != null) {
                        current.onPagerLayoutParallaxInitialize(extra);
                    } else {
                        Log.e(LOG_TAG, "Current page is null in adapter : impossible.");
                    }

                    return transformer;

                }
            }
        }

        // Reached when the page of currentScreenIndex is missing or has no transition.
        Log.v(LOG_TAG, "No transition found in getPageTransformer.");
        return null;

    }

    /**
     * Reset the parallax of the pages of two given screens.
     * 
     * @param context
     * @param nextScreenIndex
     * @param currentScreenIndex
     */
    public void applyTransformer(Context context, int nextScreenIndex, int currentScreenIndex) {
        // Negative indices are logged and ignored, so no page is touched.
        if (nextScreenIndex < 0 || currentScreenIndex < 0) {
            Log.e(LOG_TAG, "Invalid page index in getPageTransformer.");
            return;
        }

        Page current = getPage(context, nextScreenIndex);
        Page next = getPage(context, currentScreenIndex);

        resetParallax(current, next);
    }

    /**
     * Either page may be null; only the non-null ones get a null parallax item.
     */
    protected void resetParallax(Page current, Page next) {
        HashMap<Page.ExtraInfo, Object> extra = new HashMap<Page.ExtraInfo, Object>();
        extra.put(Page.ExtraInfo.PARALLAX, null);
        if (next != null) {
            next.onPagerLayoutParallaxInitialize(extra);
        }

        if (current != null) {
            current.onPagerLayoutParallaxInitialize(extra);
        }
    }

    /**
     * Retrieve a page object given an index of screen.
     * 
     * @param context
     * @param screenIndex
     * @return the appropriate {@link Page}
     */
    public abstract Page getPage(Context context, int screenIndex);

}
