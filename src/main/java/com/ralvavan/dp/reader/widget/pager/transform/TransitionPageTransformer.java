/*
 * Ties the app's transitions to ViewPager.PageTransformer, adding no members.
 */
package com.ralvavan.dp.reader.widget.pager.transform;

import android.support.v4.view.ViewPager;

public interface TransitionPageTransformer extends ViewPager.PageTransformer {
}
