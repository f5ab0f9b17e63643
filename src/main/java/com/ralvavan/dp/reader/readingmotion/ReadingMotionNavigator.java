package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.AnimationTarget;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.utils.AnimationMultiple;

import java.util.ArrayList;
import java.util.List;

/**
 * The guided reading: it zooms the page shown onto a scene, then tells its listeners the scene
 * reached.
 */
public class ReadingMotionNavigator implements AnimationMultiple.AnimationMultipleListener {

	private static final long SCENE_DURATION = 500;

	private static ReadingMotionNavigator instance;

	private ReaderView readerView;
	private ReadingMotionNavigationListener navigationListener;
	private ReadingMotionNavigationListener navigationListenerReflow;
	private String sceneId;
	private List<ReadingMotion> readingMotions = new ArrayList<ReadingMotion>();
	private boolean navigating;

	public static synchronized ReadingMotionNavigator getInstance() {
		if (instance == null) {
			instance = new ReadingMotionNavigator();
		}
		return instance;
	}

	/** The reader view shown, whose controllers then listen anew. */
	public void setReaderView(ReaderView readerView) {
		this.readerView = readerView;
		navigationListener = null;
		navigationListenerReflow = null;
	}

	public void setNavigationListener(ReadingMotionNavigationListener listener) {
		navigationListener = listener;
	}

	public void setNavigationListenerReflow(ReadingMotionNavigationListener listener) {
		navigationListenerReflow = listener;
	}

	/** The steps of the reading of a scene. */
	public void setReadingMotions(String sceneId, List<ReadingMotion> readingMotions) {
		this.sceneId = sceneId;
		this.readingMotions = readingMotions != null ? readingMotions : new ArrayList<ReadingMotion>();
	}

	/** Zooms the page shown onto a scene (its rect in fractions of the page). */
	public void goToScene(String sceneId, Constants.Rect sceneRect) {
		LayoutContainer layoutContainer = readerView != null ? readerView.getCurrentLayoutContainer() : null;
		if (layoutContainer == null || sceneRect == null) {
			return;
		}
		this.sceneId = sceneId;
		navigating = true;
		layoutContainer.getAnimationsManager().setAnimationMultipleListener(this);
		layoutContainer.getAnimationsManager().animateToRect(sceneRect, SCENE_DURATION);
	}

	public boolean isNavigating() {
		return navigating;
	}

	public void stop() {
		navigating = false;
	}

	@Override
	public void onAnimationMultipleStarted(Object animator) {
	}

	@Override
	public void onAnimationMultipleChanged(Object animator, float[] value) {
	}

	@Override
	public void onAnimationMultipleEnded(Object animator) {
		((AnimationTarget) animator).setAnimationMultipleListener(null);
		navigating = false;
		if (navigationListener != null) {
			navigationListener.onSceneReached(sceneId);
		}
		if (navigationListenerReflow != null) {
			navigationListenerReflow.onSceneReached(sceneId);
		}
	}

	@Override
	public void onAnimationMultipleStopped(Object animator) {
		navigating = false;
	}
}
