/*
 * Event passed to navigation listeners, carrying the page id, scene id and direction of a move;
 * only the direction has a getter.
 */
package com.ralvavan.playerscreen.screenview.navigation;

import java.util.EventObject;

public class NavigationEvent extends EventObject {
	private String pageId;
	private String sceneId;
	private NavigationModel.Direction direction;

	public NavigationEvent(Object source, final String iPageId, final String iSceneId, final NavigationModel.Direction iDirection) {
		super(source);
		this.pageId = iPageId;
		this.sceneId = iSceneId;
		this.direction = iDirection;
	}

	public NavigationModel.Direction getDirection() {
		return direction;
	}
}
