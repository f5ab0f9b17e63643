package com.ralvavan.playerscreen.screenview.navigation;

import java.util.EventListener;

/**
 * Told by the NavigationModel after each move to another page, scene or cursor.
 */
public interface NavigationListener extends EventListener {
	/**
	 * event may be null: PlayerActivity passes null for the first showing.
	 */
	void onNavigationChanged(NavigationEvent event);
}
