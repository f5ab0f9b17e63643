package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

/**
 * Builds the layout element of a description, by its kind (an image shown as it asks: panned and
 * zoomed, moving, or still); a kind the reader does not show gives an LEDefault.
 */
public class LayoutElementFactory {

	public static LayoutElement<?> getLayoutElement(LayoutElementDescription description, Context context) {
		LayoutElement<?> layoutElement;
		if (description instanceof LEImageDescription) {
			LEImageDescription image = (LEImageDescription) description;
			layoutElement = new LEImage(context, image.isPanZoom() ? LEImage.DisplayMode.PanZoom
					: image.getKenBurnsDescription() != null ? LEImage.DisplayMode.KenBurns : LEImage.DisplayMode.Background);
		} else if (description instanceof LEBackgroundPDFDescription) {
			layoutElement = new LEBackgroundPDF(context);
		} else {
			layoutElement = new LEDefault(context);
		}
		layoutElement.setLayoutElementDescription(description);
		return layoutElement;
	}

	/** Nothing is kept between readings. */
	public static void release() {
	}
}
