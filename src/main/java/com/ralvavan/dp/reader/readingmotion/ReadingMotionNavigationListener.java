package com.ralvavan.dp.reader.readingmotion;

/**
 * Told when the guided reading has brought a scene to the screen.
 */
public interface ReadingMotionNavigationListener {

	void onSceneReached(String sceneId);
}
