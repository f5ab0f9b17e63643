/*
 * Checks that a text style becomes a CSS declaration scaled by its text scale, with its colour as
 * rgba and its font given by an @font-face rule.
 */
package com.ralvavan.dp.reader.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextStyleTest {

    @Test
    public void styleBecomesScaledCssWithRgbaColour() {
        TextStyle style = new TextStyle();
        style.setTextFont("Serif", "/fonts/serif.ttf");
        style.setTextSize(12);
        style.setLineSpacing(3);
        style.setKern(1);
        style.setTextAlignment("left");
        style.setTextColor("#80FF0000");
        style.setTextScale(2);

        // The alpha byte 0x80 becomes 128/255, 0.5019608. Scale 2 doubles size 12 to 24px and kern
        // 1 to 2px, and the given declaration comes first.
        assertEquals("font-weight:bold; font-family:'Serif', 'Arial', 'verdana'; font-size:24.0px; "
                + "color:rgba(255, 0, 0, 0.5019608); text-align:left; letter-spacing:2.0px; line-height:40.0px; ",
                style.toCSSAttibute("font-weight:bold;"));
        assertEquals(" @font-face { font-family: \"Serif\"; src: url(\"file:///fonts/serif.ttf\"); } ",
                style.getFontFaceCSSDeclaration());
    }
}
