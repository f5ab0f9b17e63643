package com.ralvavan.comic.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a page list: its image (a path relative to the comic's folder) and its scenes in
 * reading order.
 */
public class Page {
	private String id;
	private int index;
	private String image;
	private List<Scene> scenes = new ArrayList<Scene>();

	/**
	 * The index is the page's position in its page list, given by PageList.addPage.
	 */
	public Page(String iId, int iIndex, String iImage) {
		this.id = iId;
		this.index = iIndex;
		this.image = iImage;
	}

	public String getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public String getImage() {
		return image;
	}

	/** Adds the scene after the others; it takes its index and this page's id. */
	public void addScene(Scene iScene) {
		// Taken from the size before adding, so the first scene gets 0 and the third gets 2.
		iScene.setIndex(scenes.size());
		iScene.setPageId(id);
		scenes.add(iScene);
	}

	public Scene getFirstScene() {
		return scenes.isEmpty() ? null : scenes.get(0);
	}

	public Scene getLastScene() {
		return scenes.isEmpty() ? null : scenes.get(scenes.size() - 1);
	}

	/** @return the scene of that id, or null (also for a null id) */
	public Scene getScene(String iId) {
		int position = indexOf(iId);
		return position >= 0 ? scenes.get(position) : null;
	}

	/** @return the scene after the one of that id, or null after the last or for an unknown id */
	public Scene getNextScene(String iId) {
		int position = indexOf(iId);
		return position >= 0 && position + 1 < scenes.size() ? scenes.get(position + 1) : null;
	}

	/** @return the scene before the one of that id, or null before the first or for an unknown id */
	public Scene getPreviousScene(String iId) {
		int position = indexOf(iId);
		// position > 0 rules out both the first scene and an unknown id (-1).
		return position > 0 ? scenes.get(position - 1) : null;
	}

	private int indexOf(String iId) {
		for (int i = 0; i < scenes.size(); i++) {
			// Scenes without an id are never found. A null iId matches nothing, since equals(null)
			// is false.
			if (scenes.get(i).getId() != null && scenes.get(i).getId().equals(iId))
				return i;
		}
		return -1;
	}
}
