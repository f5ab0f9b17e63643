/*
 * Describes a reader's menu bar: its type, position and look, and the ordered list of
 * MenuBarItemDescription entries it shows. getDefaultMenubar builds the standard item list for a
 * document, adding or leaving out entries by document type, table of contents and search support.
 * Settings are plain fields, except the height, which setHeight also copies into the class-wide
 * sMenuBarHeight. getBackgroundColor folds translucency into the colour's alpha.
 */
package com.ralvavan.dp.reader.model.gui;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.R;
import com.ralvavan.framework.utils.annotation.IntEnum;
import com.ralvavan.framework.utils.annotation.IntEnumValue;

import java.util.ArrayList;
import java.util.List;

public class MenuBarDescription {

	/**
	 * These are the values for _barType, as listed by its IntEnum annotation.
	 */
	public static final int BAR_TYPE_STANDARD = 0;
	public static final int BAR_TYPE_APPLE = 1;
	public static final int BAR_TYPE_NONE = 2;

	public static final int POSITION_BOTTOM = 0;
	public static final int POSITION_TOP = 1;

	/**
	 * Shared by all instances: it starts at 44 and then holds the height passed to the most recent
	 * setHeight call on any instance.
	 */
	public static int sMenuBarHeight = 44;

	// --------------------
	// MEMBERS
	// --------------------
	@IntEnum(items = { @IntEnumValue(label = "BAR_TYPE_STANDARD", value = BAR_TYPE_STANDARD), @IntEnumValue(label = "BAR_TYPE_APPLE", value = BAR_TYPE_APPLE),
	        @IntEnumValue(label = "BAR_TYPE_NONE", value = BAR_TYPE_NONE) })
	private int _barType = BAR_TYPE_STANDARD;
	/**
	 * Unlike BrowseBarDescription, the menu bar defaults to the top.
	 */
	@IntEnum(items = { @IntEnumValue(label = "POSITION_BOTTOM", value = POSITION_BOTTOM), @IntEnumValue(label = "POSITION_TOP", value = POSITION_TOP) })
	private int _position = POSITION_TOP;
	private boolean _alwaysVisible = false;
	private boolean _enable = true;
	@ColorInt
	private int _color = Color.rgb(50, 50, 50);
	private int _height = 44;
	private boolean _translucent = true;
	private String _backgroundImageFilePath = null;

	/**
	 * Items in display order; the list starts empty and addItem appends to it.
	 */
	private List<MenuBarItemDescription> _items = new ArrayList<MenuBarItemDescription>();

	public int getColor() {
		return _color;
	}

	public void setColor(int color) {
		this._color = color;
	}

	public int getHeight() {
		return _height;
	}

	public void setHeight(int height) {
		this._height = height;

		// Also updates the static height, so every reader of sMenuBarHeight sees this value, not
		// only this instance.
		sMenuBarHeight = height;
	}

	public boolean isTranslucent() {
		return _translucent;
	}

	public void setTranslucent(boolean translucent) {
		this._translucent = translucent;
	}

	public void setBarType(int barType) {
		_barType = barType;
	}

	public int getBarType() {
		return _barType;
	}

	public void setBackgroundImageFilePath(String backgroundImageFilePath) {
		_backgroundImageFilePath = backgroundImageFilePath;
	}

	public String getBackgroundImageFilePath() {
		return _backgroundImageFilePath;
	}

	/**
	 * Keeps the given list itself, so later changes the caller makes to that list show in this
	 * bar, and addItem appends to it.
	 */
	public void setItems(ArrayList<MenuBarItemDescription> items) {
		_items = items;
	}

	public List<MenuBarItemDescription> getItems() {
		return _items;
	}

	public void addItem(MenuBarItemDescription item) {
		_items.add(item);
	}

	/**
	 * Scans the items by type and stops at the first match; an empty list gives false.
	 */
	public boolean containsItem(int type) {
		boolean contains = false;

		for (int i = 0; i < _items.size() && !contains; i++) {
			if (type == _items.get(i).getType()) {
				contains = true;
			}
		}

		return contains;
	}

	public void setPosition(int position) {
		_position = position;
	}

	public int getPosition() {
		return _position;
	}

	public void setAlwaysVisible(boolean alwaysVisible) {
		_alwaysVisible = alwaysVisible;
	}

	public boolean isAlwaysVisible() {
		return _alwaysVisible;
	}

	public void setEnable(boolean enable) {
		_enable = enable;
	}

	public boolean isEnable() {
		return _enable;
	}

    /**
     * Builds a new bar in this order: close, summary, flexible space, then bookmark, note, show
     * bookmarks and screenshot, followed by the optional entries. Example: a magazine with no
     * table of contents and no search gets 8 items: close, summary, flexible space, bookmark,
     * note, show bookmarks, screenshot and browser.
     */
    public static MenuBarDescription getDefaultMenubar(Context context, AVEDocument document) {

        MenuBarDescription menuBar = new MenuBarDescription();

        /** close Item **/
        MenuBarItemDescription closeItem = new MenuBarItemDescription();
        closeItem.setType(MenuBarItemDescription.TYPE_CLOSE);
        closeItem.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_close));
        menuBar.addItem(closeItem);

        /** Goto Summary display item */
        MenuBarItemDescription summaryItem = new MenuBarItemDescription();
        summaryItem.setType(MenuBarItemDescription.TYPE_SUMMARY);
        summaryItem.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_summary));
        menuBar.addItem(summaryItem);

        /** Navigation bar item for every document type */
        MenuBarItemDescription genericItem = new MenuBarItemDescription();
        genericItem.setType(MenuBarItemDescription.TYPE_PAGE_LABEL);
        MenuBarItemDescription itemPageSlide = new MenuBarItemDescription();
        itemPageSlide.setType(MenuBarItemDescription.TYPE_FLEXIBLE_SPACE);

        // For PDF, the page label sits between two flexible spaces, and both are the same
        // itemPageSlide object added twice. Other document types get one flexible space, and the
        // page label item is never added.
        if (document.getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            menuBar.addItem(itemPageSlide);
            menuBar.addItem(genericItem);
            menuBar.addItem(itemPageSlide);
        } else {
            menuBar.addItem(itemPageSlide);
        }

        /** Add a Bookmark button **/
        MenuBarItemDescription bookmarkButton = new MenuBarItemDescription();
        bookmarkButton.setType(MenuBarItemDescription.TYPE_BOOKMARK);
        bookmarkButton.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_addbookmark));
        menuBar.addItem(bookmarkButton);

        /** Add a Note button **/
        MenuBarItemDescription noteButton = new MenuBarItemDescription();
        noteButton.setType(MenuBarItemDescription.TYPE_NOTE);
        noteButton.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_addnote));
        menuBar.addItem(noteButton);

        /** Show Bookmarks view button **/
        MenuBarItemDescription showBookmarkButton = new MenuBarItemDescription();
        showBookmarkButton.setType(MenuBarItemDescription.TYPE_SHOW_BOOKMARKS_NOTES);
        showBookmarkButton.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_showbookmarks));
        menuBar.addItem(showBookmarkButton);

        /** screenshot button **/
        MenuBarItemDescription screenshotButton = new MenuBarItemDescription();
        screenshotButton.setType(MenuBarItemDescription.TYPE_SCREENSHOT);
        screenshotButton.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_screenshot));
        menuBar.addItem(screenshotButton);

        if (document.getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag) {
            /** browser item button (only for mag) */
            MenuBarItemDescription websiteItem = new MenuBarItemDescription();
            websiteItem.setType(MenuBarItemDescription.TYPE_BROWSER);
            websiteItem.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_browser));
            menuBar.addItem(websiteItem);

        }

        /** Add a Table Content popover button **/
        if(document.getTocContent() != null && document.getTocContent().getChildren().size()>0){
            // Added only when the document has a table of contents with at least one child.
            MenuBarItemDescription tocButton = new MenuBarItemDescription();
            tocButton.setType(MenuBarItemDescription.TYPE_TOC);
            tocButton.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_show_toc));
            menuBar.addItem(tocButton);
        }

        if (document.canSearch()) {
            /** Search button **/
            MenuBarItemDescription searchButton = new MenuBarItemDescription();
            searchButton.setType(MenuBarItemDescription.TYPE_SEARCH);
            searchButton.setTitle(context.getString(R.string.afdpreadermodel_menubar_item_search));
            menuBar.addItem(searchButton);
        }

        /** add navigation button (only for PDF) */
        if (document.getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            // PDF bars end with previous-page and next-page items, which get no title; a PDF with
            // a table of contents and search ends up with 13 items.
            MenuBarItemDescription prevItem = new MenuBarItemDescription();
            prevItem.setType(MenuBarItemDescription.SPECIAL_TYPE_GOTO_PREVIOUS_PAGE);
            menuBar.addItem(prevItem);

            MenuBarItemDescription nextItem = new MenuBarItemDescription();
            nextItem.setType(MenuBarItemDescription.SPECIAL_TYPE_GOTO_NEXT_PAGE);
            menuBar.addItem(nextItem);
        }

        return menuBar;
	}

	public int getBackgroundColor() {
		// Same alpha rule as BrowseBarDescription: 0x90 when translucent, or 0xFF otherwise, over
		// the colour's RGB bytes.
		final int alpha = _translucent ? 0x90 : 0xFF;
		final int opaqueColor = getColor() & 0x00FFFFFF;

		return (alpha << 24) | opaqueColor;
	}
	
	/**
	 * Gives the same result as containsItem, returning true at the first item whose type matches.
	 */
	public boolean hasItemType(int type) {
        for (MenuBarItemDescription item : _items) {
            if (item.getType() == type) {
                return true;
            }
        }
        return false;
    }
}
