/*
 * Tracks the reading position in a comic as chapter, page, scene and optional cursor, using the
 * comic's "Screen" page list. openPage jumps to a given or default page and the jump methods move
 * whole pages. stepForward and stepBack walk cursors while cursor mode is on, otherwise scenes,
 * and cross to the neighbouring page at a page edge. Each move records a Direction that the next
 * step reads to choose where to resume, and listeners get a NavigationEvent on changes. The
 * constructor opens the default page, so page and scene are set before any other call.
 */
package com.ralvavan.playerscreen.screenview.navigation;

import android.graphics.RectF;
import android.util.Log;

import com.ralvavan.comic.model.Chapter;
import com.ralvavan.comic.model.Comic;
import com.ralvavan.comic.model.Cursor;
import com.ralvavan.comic.model.Page;
import com.ralvavan.comic.model.PageList;
import com.ralvavan.comic.model.Scene;
import com.ralvavan.utils.EventListenerList;

public class NavigationModel {
	public enum Direction {
		Forward, Back
	};

	private Comic comic;

	private PageList pageProvider;

	private Chapter chapter;
	private Page page;
	private Scene scene;
	private Cursor cursor;

	/**
	 * lastScene is the base for finding the neighbouring scene, and pendingCursor is the base for
	 * finding the next or previous cursor.
	 */
	private Scene lastScene;
	private Cursor pendingCursor;
	private Direction direction;

	/**
	 * navigable is cleared by every step or jump and set again only by openPage or a page change.
	 */
	private boolean initialized = false;
	private boolean navigable = false;
	private boolean cursorActive = false;

	private EventListenerList listeners;

	public NavigationModel(final Comic iComic) {

		this.comic = iComic;
		this.pageProvider = comic.getPageList("Screen");

		this.listeners = new EventListenerList();

		openPage(null, null);
	}

	public Chapter getChapter() {
		return chapter;
	}

	public Page getPage() {
		return page;
	}

	public Scene getScene() {
		return scene;
	}

	public Cursor getCursor() {
		return cursor;
	}

	public Scene getLastScene() {
		return lastScene;
	}

	public Cursor getPendingCursor() {
		return pendingCursor;
	}

	public Direction getDirection() {
		return direction;
	}

	public boolean isNavigable() {
		return navigable;
	}

	public boolean isCursorActive() {
		return cursorActive;
	}

	public void setPendingCursor(Cursor iPendingCursor) {
		this.pendingCursor = iPendingCursor;
	}

	public void setLastScene(Scene iLastScene) {
		this.lastScene = iLastScene;
	}

	public void setCursorActive(boolean iCursorActive) {
		this.cursorActive = iCursorActive;
	}

	/**
	 * Stands in for a page without scenes: index 0 and a frame from 0 to 1 on both axes.
	 */
	private Scene createDefaultScene(Page iPage) {
		Scene defaultScene = new Scene();
		defaultScene.setIndex(0);
		defaultScene.setPageId(iPage.getId());
		defaultScene.setFrame(new RectF(0f, 0f, 1f, 1f));

		return defaultScene;
	}

	public void openPage(String pageId, String sceneID) {
		if (comic == null)
			return;

		if (pageId == null && sceneID == null) {
			page = pageProvider.getDefaultPage();
			chapter = comic.getChapter(page.getId());

			scene = page.getFirstScene();
			if (scene == null) scene = createDefaultScene(page);
			lastScene = scene;
			direction = Direction.Back;
		} else {
			Page oldPage = page;
			Scene oldScene = scene;
			boolean succeeded = false;

			// If getPage yields null, page.getScene throws and the catch below routes to the
			// default page; a null result from getScene alone falls back to the first scene.
			try {
				chapter = comic.getChapter(pageId);
				page = pageProvider.getPage(pageId);
				scene = page.getScene(sceneID);
				if (scene == null) {
					scene = page.getFirstScene();
					if (scene == null) scene = createDefaultScene(page);
				}
				lastScene = scene;

				succeeded = true;
			} catch (NullPointerException n) {
				Log.i("PlayerView", n.toString());
			}

			// Fall back to the default page when the requested one can't be opened
			if (!succeeded) {
				page = pageProvider.getDefaultPage();
				chapter = comic.getChapter(page.getId());
				scene = page.getFirstScene();
				if (scene == null) scene = createDefaultScene(page);
				lastScene = scene;
			}

			// Pages are compared first, then scenes: page index 3 to 5 gives Forward, the same
			// page with scene 4 to 2 gives Back, and an identical position keeps the old
			// direction. oldPage comes from an earlier open, which the constructor guarantees.
			if (oldPage.getIndex() < page.getIndex()) {
				direction = Direction.Forward;
			} else if (oldPage.getIndex() > page.getIndex()) {
				direction = Direction.Back;
			} else if (oldScene.getIndex() < scene.getIndex()) {
				direction = Direction.Forward;
			} else if (oldScene.getIndex() > scene.getIndex()) {
				direction = Direction.Back;
			}
		}

		cursor = null;
		pendingCursor = null;

		this.navigable = true;
		this.initialized = true;
		notifyListeners();
	}

	/**
	 * With no next page the cursor state is still cleared and direction set to Forward, but
	 * navigable stays false and nothing is notified.
	 */
	public void jumpToNextPage() {
		boolean changed = false;

		navigable = false;
		cursorActive = false;
		cursor = null;
		pendingCursor = null;
		direction = Direction.Forward;
		Page nextPage = pageProvider.getNextPage(page.getId());

		changed = (nextPage != null);

		if (changed) {
			page = nextPage;
			scene = page.getFirstScene();
			if (scene == null)
				scene = createDefaultScene(page);
			lastScene = scene;

			chapter = comic.getChapter(page.getId());
			navigable = true;
		}

		if (changed) {
			notifyListeners();
		}
	}

	public void jumpToPreviousPage() {
		boolean changed = false;

		navigable = false;
		cursorActive = false;
		cursor = null;
		pendingCursor = null;
		direction = Direction.Back;
		Page previousPage = pageProvider.getPreviousPage(page.getId());
		changed = (previousPage != null);

		if (changed) {
			page = previousPage;
			// Going back lands on the previous page's last scene.
			scene = page.getLastScene();
			if (scene == null)
				scene = createDefaultScene(page);
			lastScene = scene;

			chapter = comic.getChapter(page.getId());
			navigable = true;
		}

		if (changed) {
			notifyListeners();
		}
	}

    public void stepForward()
    {
    // changed is false only past the last page, so cursor moves and same-page scene moves notify
    // too.
    boolean changed = true;
    navigable = false;

    // Cursors advance while none is pending or one follows pendingCursor; after a Back move the
    // shown cursor becomes the base. pendingCursor is not advanced here, only by setPendingCursor
    // or that copy.
    if (cursorActive && (pendingCursor == null || scene.getNextCursor(pendingCursor.getId()) != null))
    {

        if (direction == Direction.Back)
        pendingCursor = cursor;
        if (pendingCursor == null)
            cursor = scene.getFirstCursor();
        else cursor = scene.getNextCursor(pendingCursor.getId());

    }
    else
    {
        cursorActive = false;
        cursor = null;
        pendingCursor = null;
        // The next scene is found from lastScene, which is refreshed from scene only after a Back
        // move; a same-page scene step leaves lastScene unchanged.
        if (direction == Direction.Back)
            lastScene = scene;

        Scene sceneNext = page.getNextScene(lastScene.getId());
        if (sceneNext != null)
        {
            changed = true;
            scene = sceneNext;
        }
        else
        {
            Page nextPage = pageProvider.getNextPage(page.getId());

            changed = (nextPage != null);
            if (changed)
            {
                page = nextPage;
                scene = page.getFirstScene();
                if (scene == null) scene = createDefaultScene(page);
                lastScene = scene;

                chapter = comic.getChapter(page.getId());
                navigable = true;
            }
        }
    }


    direction = Direction.Forward;

    if (changed)
    {
        notifyListeners();
    }
    Log.i("ComicNavigationModel", "pageid:" + page.getId());
    Log.i("ComicNavigationModel", "sceneid:" + scene.getId());

}
	

	public void stepBack() {
		boolean changed = true;
		navigable = false;

		// Cursors are only stepped back from an existing pending cursor
		if (cursorActive && (pendingCursor == null || scene.getPreviousCursor(pendingCursor.getId()) != null) && pendingCursor != null) {
			// After a Forward move the shown cursor becomes the base; if it is null the first
			// cursor is taken.
			if (direction == Direction.Forward) {
				pendingCursor = cursor;
			}
			if (pendingCursor == null)
				cursor = scene.getFirstCursor();
			else
				cursor = scene.getPreviousCursor(pendingCursor.getId());

		} else {
			cursorActive = false;
			cursor = null;
			pendingCursor = null;
			// Mirrors stepForward and ends on the previous page's last scene when already at a
			// page's first scene.
			if (direction == Direction.Forward)
				lastScene = scene;

			Scene sceneNext = page.getPreviousScene(lastScene.getId());
			if (sceneNext != null) {
				changed = true;
				scene = sceneNext;
			} else {
				Page previousPage = pageProvider.getPreviousPage(page.getId());
				changed = (previousPage != null);

				if (changed) {
					page = previousPage;
					scene = page.getLastScene();
					if (scene == null)
						scene = createDefaultScene(page);
					lastScene = scene;

					chapter = comic.getChapter(page.getId());
					navigable = true;
				}
			}
		}

		direction = Direction.Back;

		if (changed) {
			notifyListeners();
		}

		Log.i("ComicNavigationModel", "pageid:" + page.getId());
		Log.i("ComicNavigationModel", "sceneid:" + scene.getId());

	}

	public void addListener(NavigationListener listener) {
		listeners.add(NavigationListener.class, listener);
	}

	/**
	 * Builds a separate event per listener from the current page id, scene id and direction.
	 */
	public void notifyListeners() {
		for (NavigationListener listener : listeners.getListeners(NavigationListener.class)) {
			listener.onNavigationChanged(new NavigationEvent(this, page.getId(), scene.getId(), direction));
		}
	}
}
