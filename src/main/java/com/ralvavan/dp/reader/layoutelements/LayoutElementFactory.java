/*
 * Turns a layout element description into the view that shows it. getLayoutElement tests the
 * description's class against each known kind in a fixed order and builds the matching element
 * with the given context. It hands the element its description and returns it. A description that
 * matches no test, null included, gives an LEDefault. release holds no state and does nothing.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.animatedslider.LEAnimatedSlider;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.map.LEMap;
import com.ralvavan.dp.reader.layoutelements.multipledragdrop.LEMultipleDragDrop;
import com.ralvavan.dp.reader.layoutelements.multitrigger.LEMultiTrigger;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.physicslight.LEPhysicsLight;
import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedSliderDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultiTriggerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

/**
 * Builds the layout element of a description, by its kind (an image shown as it asks: panned and
 * zoomed, moving, or still); a kind the reader does not show gives an LEDefault.
 */
public class LayoutElementFactory {

	public static LayoutElement<?> getLayoutElement(LayoutElementDescription description, Context context) {
		LayoutElement<?> layoutElement;
		// The instanceof chain runs top to bottom and the first matching branch wins, so the order
		// of the tests decides the kind of any description that is an instance of more than one of
		// these classes.
		if (description instanceof LEImageDescription) {
			LEImageDescription image = (LEImageDescription) description;
			// The display mode is picked in order. Pan and zoom wins over a Ken Burns description,
			// and an image with neither is shown as Background. For example, isPanZoom true
			// together with a Ken Burns description still gives PanZoom.
			layoutElement = new LEImage(context, image.isPanZoom() ? LEImage.DisplayMode.PanZoom
					: image.getKenBurnsDescription() != null ? LEImage.DisplayMode.KenBurns : LEImage.DisplayMode.Background);
		} else if (description instanceof LEBackgroundPDFDescription) {
			layoutElement = new LEBackgroundPDF(context);
		} else if (description instanceof LEQuizzDescription) {
			layoutElement = new LEQuizz(context);
		} else if (description instanceof LEElementQuizzDescription) {
			layoutElement = new LEElementQuizz(context);
		} else if (description instanceof LEMultipleDragDropDescription) {
			layoutElement = new LEMultipleDragDrop(context);
		} else if (description instanceof LEPhysicsLightDescription) {
			layoutElement = new LEPhysicsLight(context);
		} else if (description instanceof LEMapDescription) {
			layoutElement = new LEMap(context);
		} else if (description instanceof LEWebViewDescription) {
			layoutElement = new LEWebView(context);
		} else if (description instanceof LEAnimatedSliderDescription) {
			layoutElement = new LEAnimatedSlider(context);
		} else if (description instanceof LEMultiTriggerDescription) {
			layoutElement = new LEMultiTrigger(context);
		} else {
			// Any unmatched description falls through to here, and so does a null one, since
			// instanceof is false for null.
			layoutElement = new LEDefault(context);
		}
		// Every branch ends here, so the element already has its description when a caller sets
		// its bounds or loads it, as FullscreenLEActivity does.
		layoutElement.setLayoutElementDescription(description);
		return layoutElement;
	}

	/** Nothing is kept between readings. */
	public static void release() {
	}
}
