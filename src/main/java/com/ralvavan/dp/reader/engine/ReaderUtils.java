package com.ralvavan.dp.reader.engine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.popup.LayoutElementPopup;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * What the reader does for its pages' elements: their actions bound to the host, web links,
 * popups, markers, and the screen orientation a document asks for.
 */
public class ReaderUtils {

	/**
	 * A document whose layouts all have one shape and which has no spread is read in that shape;
	 * any other turns freely, a spread being shown whole in landscape.
	 */
	public static void applyOrientation(Activity activity, AVEDocument document) {
		boolean portrait = false;
		boolean landscape = false;
		for (LayoutDescription layout : document.getLayoutDescriptions()) {
			// A square layout counts as portrait.
			portrait |= layout.getSize().height >= layout.getSize().width;
			landscape |= layout.getSize().height < layout.getSize().width;
		}
		// Locks only when every layout has one shape; mixed shapes, no layouts, or a spread leave
		// the orientation free.
		if (portrait != landscape && !hasSpread(activity, document)) {
			activity.setRequestedOrientation(portrait ? AFMultiOSWrapper.getScreenOrientationPortraitSensor()
					: AFMultiOSWrapper.getScreenOrientationLandscapeSensor());
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	private static boolean hasSpread(Context context, AVEDocument document) {
		for (Page page : pagesOf(context, document)) {
			// A spread of one page counts as no spread.
			if (page instanceof Spread && ((Spread) page).getPages().size() > 1) {
				return true;
			}
		}
		return false;
	}

	/** Every screen of the document in its best layout. */
	private static List<Page> pagesOf(Context context, AVEDocument document) {
		List<Page> pages = new ArrayList<Page>();
		// Only the best layout for this device is looked at, for every article.
		LayoutDescription layout = document.getBestLayout(context);
		for (Article article : document.getArticles()) {
			pages.addAll(article.getLayout(layout).getPages());
		}
		return pages;
	}

	/** The element's actions are run by the host. */
	public static void bindActions(LayoutElement<?> layoutElement, LayoutElementHost host) {
		layoutElement.setOnActionListener(host);
	}

	/** A mail link opens a mail to write; any other link opens in the browser. */
	public static void handleWebAction(Activity activity, AveActionGoToWeb aveActionGoToWeb) {
		String url = aveActionGoToWeb.getUrl();
		// A null url falls to openWebLink, which then does nothing.
		if (url != null && MailTo.isMailTo(url)) {
			start(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
		} else {
			openWebLink(activity, aveActionGoToWeb);
		}
	}

	public static void openWebLink(Activity activity, AveActionGoToWeb aveActionGoToWeb) {
		if (aveActionGoToWeb.getUrl() != null) {
			start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(aveActionGoToWeb.getUrl())));
		}
	}

	private static void start(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("ReaderUtils", "No application opens " + intent.getData());
		}
	}

	/**
	 * Shows in a popup, by the view that asked for it, the element of the document named by the
	 * action; null when the document has no such element.
	 */
	public static LayoutElementPopup showPopup(Activity activity, View view, AveActionShowPopup aveActionShowPopup, AVEDocument document,
			LayoutElementHost host, Constants.Size pageSize) {
		LayoutElementDescription description = findDescription(activity, document, aveActionShowPopup.getContentID());
		if (description == null) {
			return null;
		}
		LayoutElementPopup popup = new LayoutElementPopup(activity, description, null, host);
		popup.show(view);
		return popup;
	}

	private static LayoutElementDescription findDescription(Context context, AVEDocument document, String id) {
		// A spread is searched as a screen and through its own pages; the first match in reading
		// order wins.
		for (Page screen : pagesOf(context, document)) {
			List<Page> pages = new ArrayList<Page>();
			pages.add(screen);
			if (screen instanceof Spread) {
				pages.addAll(((Spread) screen).getPages());
			}
			for (Page page : pages) {
				for (LayoutElementDescription description : page.getLayoutElements()) {
					// An element without an id never matches.
					if (description.getID() != null && description.getID().equals(id)) {
						return description;
					}
				}
			}
		}
		return null;
	}

	/**
	 * A marker set on a page sends the reader to that page.
	 *
	 * @return false when the marker is not on a page of the document
	 */
	public static boolean handleMarker(LayoutElementHost host, View view, AVEDocument document, AveActionGoToMarker aveActionGoToMarker) {
		Anchor anchor = document.getAnchor(aveActionGoToMarker.getMarkerId());
		// Anchors of any other type do nothing and return false.
		if (anchor == null || anchor.getAnchorType() != Anchor.AnchorType.Page) {
			return false;
		}
		host.getReaderView().goToAnchor(anchor.getName(), true);
		return true;
	}

	public static LayoutElement findLayoutElement(String id, List<LayoutElement> layoutElements) {
		for (LayoutElement layoutElement : layoutElements) {
			LayoutElementDescription description = layoutElement.getLayoutElementDescription();
			// Elements without a description or id are skipped; the first match in list order
			// wins.
			if (description != null && description.getID() != null && description.getID().equals(id)) {
				return layoutElement;
			}
		}
		return null;
	}

	/** The scale at which the best layout of the document fits the screen. */
	public static double getScale(Context context, AVEDocument document) {
		Point screen = DeviceUtils.getDisplaySize(context);
		LayoutDescription layout = document.getBestLayout(context);
		if (layout == null) {
			// No layout: the display density is used as the scale.
			return context.getResources().getDisplayMetrics().density;
		}
		// The smaller ratio, so the whole layout fits. Example: screen 1536 x 3072, layout 768 x
		// 1024 gives min(2, 3) = 2.
		return Math.min(screen.x / layout.getSize().width, screen.y / layout.getSize().height);
	}
}
