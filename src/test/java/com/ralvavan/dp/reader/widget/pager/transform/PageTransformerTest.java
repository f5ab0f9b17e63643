/*
 * Checks that CrossfadeTransformer keeps a page in place and fades it by its position,
 * horizontally by default and vertically after setOrientation(1).
 */
package com.ralvavan.dp.reader.widget.pager.transform;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageTransformerTest {

    @Test
    public void crossfadePinsThePageAndFadesItOnEitherAxis() {
        View page = new View(RuntimeEnvironment.getApplication());
        page.layout(0, 0, 200, 100);
        CrossfadeTransformer transformer = new CrossfadeTransformer();

        // At position 0.25 the page is moved back by 0.25 × 200 = 50 and its alpha is 1 − 0.25.
        transformer.transformPage(page, 0.25f);
        assertEquals(-50f, page.getTranslationX(), 0);
        assertEquals(0.75f, page.getAlpha(), 0);

        // At position 2, outside the fade range, translation and alpha are reset.
        transformer.transformPage(page, 2f);
        assertEquals(0f, page.getTranslationX(), 0);
        assertEquals(1f, page.getAlpha(), 0);

        transformer.setOrientation(1);
        // On the vertical axis: -0.5 × 100 = -50, and alpha is 0.5.
        transformer.transformPage(page, 0.5f);
        assertEquals(-50f, page.getTranslationY(), 0);
        assertEquals(0.5f, page.getAlpha(), 0);
    }
}
