package com.ralvavan.dp.reader.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The image gallery of the document read: one for the reader, made when the reader opens, or made
 * by a gallery screen from the gallery it is given. It keeps the images in the order of the sort
 * chosen (by group, or by caption grouped by their first letter), the groups of that order, the
 * current image, and the state of the screens of a gallery session: the thumbnails screen is open,
 * a screen asked to leave the gallery.
 */
public class GalleryController {

	/** The spacing GalleryActivity sets between its thumbnails, and the heights of its bars (dp). */
	private static final int THUMBNAIL_SPACING = 100;
	/**
	 * 40 dp is the height GalleryNavigationBar gives itself; the other 60 dp is counted for the
	 * remaining bar.
	 */
	private static final int BARS_HEIGHT_DP = 40 + 60;

	private static GalleryController instance;

	private final Context context;
	private final AVEGallery gallery;
	private final List<LEImageDescription> documentOrder;
	private final List<String> groups = new ArrayList<String>();
	private final String[] sortTypes;
	private boolean byGroup;
	private int currentIndex;
	private boolean galleryOpened;
	private boolean exitRequested;

	public static synchronized void init(Activity activity, AVEGallery gallery) {
		// Without a gallery the reader has no controller, so getInstance() then gives null.
		instance = gallery != null ? new GalleryController(activity, gallery) : null;
	}

	public static synchronized void release() {
		instance = null;
	}

	/** The gallery of the reader, or null when its document has none. */
	public static synchronized GalleryController getInstance() {
		return instance;
	}

	/** The controller of the gallery, made for it when there is none or it holds another gallery. */
	public static synchronized GalleryController getInstance(Context context, AVEGallery gallery) {
		// Galleries are compared by identity. Another gallery object gets a fresh controller,
		// which resets the sort and the current image.
		if (instance == null || instance.gallery != gallery) {
			instance = new GalleryController(context, gallery);
		}
		return instance;
	}

	public static GalleryController getController(Context context, AVEGallery gallery) {
		return getInstance(context, gallery);
	}

	private GalleryController(Context context, AVEGallery gallery) {
		// The application context is kept, so the static instance holds no activity.
		this.context = context.getApplicationContext();
		this.gallery = gallery;
		// The document's order is copied before the first sort. Every sort starts again from this
		// copy.
		documentOrder = new ArrayList<LEImageDescription>(gallery.getImageCollection());
		sortTypes = context.getResources().getStringArray(R.array.afdpreader_gallery_sort_types);
		// Sorting by the first sort type sets up the groups and the current image for the first
		// screen.
		setSort(sortTypes[0]);
	}

	public AVEGallery getGallery() {
		return gallery;
	}

	public String[] getSortTypes() {
		return sortTypes;
	}

	public String[] getPositions() {
		return getSortTypes();
	}

	/**
	 * Orders the gallery's images (the list of the gallery itself, so that the lists built on it
	 * follow) and their groups: by group name, each group in the document's order, the images of no
	 * group last; or by caption, grouped by the caption's first letter. Back to the first image.
	 */
	public void setSort(String sortType) {
		// Only the second sort type sorts by caption; any other string, the first included, sorts
		// by group. The array needs at least two entries.
		byGroup = !sortTypes[1].equals(sortType);
		List<LEImageDescription> images = gallery.getImageCollection();
		// The gallery's own list is refilled in place from the document's order, not resorted from
		// the last sort.
		images.clear();
		images.addAll(documentOrder);
		// Collections.sort is stable, so images with equal keys, such as those of one group, keep
		// the document's order.
		Collections.sort(images, new Comparator<LEImageDescription>() {
			@Override
			public int compare(LEImageDescription first, LEImageDescription second) {
				String firstKey = byGroup ? first.getGalleryGroup() : first.getCaption();
				String secondKey = byGroup ? second.getGalleryGroup() : second.getCaption();
				if (firstKey == null || secondKey == null) {
					// Null keys sort last, and two nulls compare equal.
					return firstKey == secondKey ? 0 : firstKey == null ? 1 : -1;
				}
				// Case is ignored only in the order. The group names themselves keep their case.
				return firstKey.compareToIgnoreCase(secondKey);
			}
		});
		groups.clear();
		for (LEImageDescription image : images) {
			String group = groupOf(image);
			// Groups are listed in the order of their first image, each once. Images without a
			// group or caption add none.
			if (group != null && !groups.contains(group)) {
				groups.add(group);
			}
		}
		// A new order would leave the old index on another image, so the current image goes back
		// to the first.
		currentIndex = 0;
	}

	public void setPosition(String position) {
		setSort(position);
	}

	private String groupOf(LEImageDescription image) {
		if (byGroup) {
			return image.getGalleryGroup();
		}
		String caption = image.getCaption();
		// By caption, the group is the first letter upper-cased in the device's locale: "apple"
		// and "Avocado" both fall in "A". A missing or empty caption has no group.
		return caption == null || caption.isEmpty() ? null : caption.substring(0, 1).toUpperCase(Locale.getDefault());
	}

	public int getCurrentImageIndex() {
		return currentIndex;
	}

	public int getCurrentIndex() {
		return getCurrentImageIndex();
	}

	public void setCurrentImage(int index) {
		currentIndex = index;
	}

	public void setCurrentIndex(int index) {
		setCurrentImage(index);
	}

	/** The index of the image of that id, or the first one when none has it. */
	public int getImageIndex(String imageId) {
		List<LEImageDescription> images = gallery.getImageCollection();
		for (int i = 0; i < images.size(); i++) {
			// Images without an id never match, and a null imageId matches none.
			if (images.get(i).getID() != null && images.get(i).getID().equals(imageId)) {
				return i;
			}
		}
		// The fallback is 0 rather than -1, so a non-empty gallery always gives a usable index.
		return 0;
	}

	public int findImageIndex(String imageId) {
		return getImageIndex(imageId);
	}

	/** The groups of the images in the order of the sort. */
	public List<String> getGroups() {
		// This is the live list, emptied and refilled by every sort.
		return groups;
	}

	/** The group of an image, or -1 when it belongs to none. */
	public int getGroupIndex(int image) {
		List<LEImageDescription> images = gallery.getImageCollection();
		if (image < 0 || image >= images.size()) {
			return -1;
		}
		// An image of no group also gives -1, because the groups never hold null.
		return groups.indexOf(groupOf(images.get(image)));
	}

	/** The place of an image among the images of its group. */
	public int getGroupPosition(int group, int image) {
		int position = 0;
		// Counts the earlier images of the same group. With groups A, A, B, B, image 3 is at
		// position 1 in group 1.
		for (int i = 0; i < image; i++) {
			if (getGroupIndex(i) == group) {
				position++;
			}
		}
		return position;
	}

	/**
	 * The width of GalleryActivity's strip of thumbnails: each thumbnail as wide as the strip is high
	 * (the screen less the bars and the group strip), spaced apart.
	 */
	public int getImagesWidth() {
		Point display = DeviceUtils.getDisplaySize(context);
		// With a 1200 px high screen at 2 px per dp and 60 px of groups: 1200 - 200 + 20 - 60 - 7
		// = 953. Each thumbnail then takes 953 + 100 px.
		int stripHeight = display.y - DensityUtils.dpToPx(BARS_HEIGHT_DP) + ImageGalleryItem.MARGIN * 2
				- gallery.getGalleryDescription().getGroupsHeight() - 7;
		// GroupGalleryItem divides this total by the image count to size each group's name.
		return gallery.getImageCollection().size() * (stripHeight + THUMBNAIL_SPACING);
	}

	/** A gallery session begins: the thumbnails screen is open. */
	public void prepare() {
		// A new session clears any exit request left from the last one.
		galleryOpened = true;
		exitRequested = false;
	}

	public boolean isGalleryOpened() {
		return galleryOpened;
	}

	public void setGalleryOpened() {
		galleryOpened = true;
	}

	/** A screen over the thumbnails goes back to them. */
	public void resetState() {
		exitRequested = false;
	}

	/** A screen over the thumbnails asks to leave the whole gallery. */
	public void clear() {
		exitRequested = true;
		// Asking to leave also ends the session, so isGalleryOpened() turns false.
		galleryOpened = false;
	}

	public boolean isExitRequested() {
		return exitRequested;
	}

	/** The gallery session ends: the next gallery screen builds its controller from its intent. */
	public void close() {
		// After this, getInstance() gives null until init or getInstance(context, gallery) makes a
		// controller again.
		release();
	}

	public void clearSession() {
		close();
	}
}
