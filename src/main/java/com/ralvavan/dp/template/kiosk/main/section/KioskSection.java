package com.ralvavan.dp.template.kiosk.main.section;

import com.ralvavan.dp.template.kiosk.controller.IssueGridClickHandler;

/**
 * The sections of the main screen, each under the tab id that AppSettings.getNavigationItems gives
 * it. The shelves carry their shelf mode.
 */
public enum KioskSection {
	/**
	 * Tab ids must stay unique, because fromTabId returns the first section that matches.
	 */
	STORE(70, IssueGridClickHandler.ShelfMode.STORE),
	LIBRARY(71, IssueGridClickHandler.ShelfMode.LIBRARY),
	/**
	 * WEB has no shelf mode, so getShelfMode returns null for it.
	 */
	WEB(72, null);

	private final int tabId;
	private final IssueGridClickHandler.ShelfMode shelfMode;

	KioskSection(int tabId, IssueGridClickHandler.ShelfMode shelfMode) {
		this.tabId = tabId;
		this.shelfMode = shelfMode;
	}

	public int getTabId() {
		return tabId;
	}

	/**
	 * @return The shelf the section shows, null when it is no shelf.
	 */
	public IssueGridClickHandler.ShelfMode getShelfMode() {
		return shelfMode;
	}

	/**
	 * @return The section of the tab id, null when none has it.
	 */
	public static KioskSection fromTabId(int tabId) {
		// An id that no section has yields null, which callers must handle.
		for (KioskSection section : values()) {
			if (section.tabId == tabId) {
				return section;
			}
		}
		return null;
	}
}
