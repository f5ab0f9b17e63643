package com.ralvavan.dp.reader;

import android.view.View;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectorListener;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigationListener;
import com.ralvavan.dp.reader.reflow.ReflowListener;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The guided reading of a document, scene after scene, and the bars that drive it: the detector
 * bar starts it on the page shown, the navigation bar goes to the previous or next scene of the
 * page, zooms out or in around the scene, or asks for its text (reflow). With the document's guided
 * navigation on, a page with scenes offers it through the detector bar.
 */
public class GuidedNavigationController implements RMNavigationBar.OnRMNavigationBarListener, RMDetectorBar.OnRMDetectorBarListener,
		ReadingMotionDetectorListener, ReadingMotionNavigationListener {

	/**
	 * The bar of the guided reading's buttons.
	 */
	public interface RMNavigationBarListener {

		void showGuidedNavBar(boolean visible);

		void setPreviousRMButtonEnabled(boolean enabled);

		void setNextRMButtonEnabled(boolean enabled);

		void setDecreaseZoomRMButtonEnabled(boolean enabled);

		void setIncreaseZoomRMButtonEnabled(boolean enabled);

		void setReflowButtonEnabled(boolean enabled);

		void setNavigationBarListener(RMNavigationBar.OnRMNavigationBarListener listener);

		View getRMNavigationBar();
	}

	/**
	 * The bar that offers to start the guided reading.
	 */
	public interface RMDetectorBarListener {

		void setDetectorBarListener(RMDetectorBar.OnRMDetectorBarListener listener);

		View getRMDetectorBar();

		void showDetectorGuidedNavBar(boolean visible);
	}

	private final ReaderActivity activity;
	private final ReaderView readerView;
	/** The page of the guided reading while it runs, the scene shown and the part of the page shown around it. */
	private Page guidedPage;
	private String sceneId;
	private Constants.Rect sceneRect;

	public GuidedNavigationController(ReaderActivity activity, ReaderView readerView) {
		this.activity = activity;
		this.readerView = readerView;
		readerView.setOnReadingMotionDetectorListener(this);
		readerView.setOnReadingMotionNavigationListener(this);
	}

	private RMDetectorBarListener detectorBar() {
		// Looked up on each use rather than kept. The bar registered under this feature id must
		// implement the interface, or the cast throws.
		return (RMDetectorBarListener) activity.getGlasspane().getBarByFeatureID(10);
	}

	private RMNavigationBarListener navigationBar() {
		// Same rule for the navigation bar.
		return (RMNavigationBarListener) activity.getGlasspane().getBarByFeatureID(11);
	}

	/** Turns the guided reading on or off; off, the page is shown whole again, without its bar. */
	public void setActive(boolean active) {
		readerView.getAVEDocument().getReaderSettings().setGuidedNavigationActivated(active);
		if (!active) {
			guidedPage = null;
			navigationBar().showGuidedNavBar(false);
			// Stops the scene motion, then resets the animations so the page shows whole. With no
			// page laid out there is nothing to reset.
			readerView.getReadingMotionNavigator().stop();
			if (readerView.getCurrentLayoutContainer() != null) {
				readerView.resetAnimations();
			}
		}
	}

	@Override
	public void onStartGuidedNavigation() {
		// Turned on first, so the setting holds before the page is taken.
		setActive(true);
		guidedPage = readerView.getCurrentLayoutContainer().getPageModel();
		// With sceneId null, indexOf gives -1, so goToScene(1) lands on index 0, the first scene.
		// A page without scenes stays as it is.
		sceneId = null;
		navigationBar().showGuidedNavBar(true);
		goToScene(1);
	}

	/** A page reached other than the one of the guided reading offers it when it has scenes. */
	@Override
	public void onVisibleRectChanged(LayoutContainer layoutContainer, Constants.Rect visibleRect) {
		// Only the page shown counts, and only while guided navigation is on. Reaching another
		// page ends the guided reading of the former one.
		if (layoutContainer == readerView.getCurrentLayoutContainer() && layoutContainer.getPageModel() != guidedPage
				&& readerView.getAVEDocument().getReaderSettings().isGuidedNavigationActivated()) {
			guidedPage = null;
			// The detector bar appears only if the new page has at least one scene.
			detectorBar().showDetectorGuidedNavBar(!scenesOfPage().isEmpty());
		}
	}

	/** The scene reached has a scene of its page before it or after it, or not. */
	@Override
	public void onSceneReached(String sceneId) {
		List<String> scenes = scenesOfPage();
		// indexOf gives -1 when the scene is not one of the page's, which disables both buttons.
		// With 3 scenes, index 2 enables previous and disables next.
		int index = scenes.indexOf(sceneId);
		navigationBar().setPreviousRMButtonEnabled(index > 0);
		navigationBar().setNextRMButtonEnabled(index >= 0 && index < scenes.size() - 1);
	}

	@Override
	public void onGoToPreviousRM() {
		goToScene(-1);
	}

	@Override
	public void onGoToNextRM() {
		goToScene(1);
	}

	@Override
	public void onDecreaseZoomRM() {
		// 1.25 and 0.8 are inverses, so zooming out then in restores the scene's size unless a
		// side was capped at 1.
		zoom(1.25);
	}

	@Override
	public void onIncreaseZoomRM() {
		zoom(0.8);
	}

	@Override
	public void onGoToReflow() {
		// The reflow is left to every registered ReflowListener; this controller only dispatches
		// the click.
		DispatchListenersManager.getInstance().perform(new DispatchEvent<ReflowListener>(ReflowListener.class) {
			@Override
			public void dispatch(ReflowListener listener) {
				listener.onReflowClicked();
			}
		});
	}

	/** The scenes of the page shown, from top to bottom and then in the reading direction. */
	private List<String> scenesOfPage() {
		final Map<String, Constants.Rect> rects = readerView.getAVEDocument().getSceneRect();
		Page page = readerView.getCurrentLayoutContainer() != null ? readerView.getCurrentLayoutContainer().getPageModel() : null;
		List<String> scenes = new ArrayList<String>();
		for (Map.Entry<String, Page> scene : readerView.getAVEDocument().getScenes().entrySet()) {
			// Pages match by identity. Scenes without a rect are left out, so the comparator never
			// gets a null rect.
			if (scene.getValue() == page && rects.get(scene.getKey()) != null) {
				scenes.add(scene.getKey());
			}
		}
		final int direction = readerView.getAVEDocument().isRightToLeftMode() ? -1 : 1;
		Collections.sort(scenes, new Comparator<String>() {
			@Override
			public int compare(String first, String second) {
				Constants.Rect a = rects.get(first);
				Constants.Rect b = rects.get(second);
				// Rows are ordered by exact y, then by x, reversed for right-to-left. Two scenes
				// on the same y at x 0.1 and 0.6 come 0.1 first, or 0.6 first when right-to-left.
				return a.origin.y != b.origin.y ? Double.compare(a.origin.y, b.origin.y) : direction * Double.compare(a.origin.x, b.origin.x);
			}
		});
		return scenes;
	}

	/** Zooms onto the scene before (-1) or after (1) the one shown, if the page has one. */
	private void goToScene(int step) {
		List<String> scenes = scenesOfPage();
		// For a scene not on this page, indexOf gives -1: step 1 then starts at the first scene,
		// and step -1 does nothing.
		int index = scenes.indexOf(sceneId) + step;
		if (index >= 0 && index < scenes.size()) {
			sceneId = scenes.get(index);
			// Zoom works from this rect, so each scene reached starts from its own bounds.
			sceneRect = new Constants.Rect(readerView.getAVEDocument().getSceneRect().get(sceneId));
			readerView.getReadingMotionNavigator().goToScene(sceneId, sceneRect);
		}
	}

	/** Shows more (factor above 1) or less of the page around the scene. */
	private void zoom(double factor) {
		// There is nothing to zoom around before a scene has been reached.
		if (sceneRect == null) {
			return;
		}
		Constants.Point center = sceneRect.getCenter();
		// Sizes are capped at 1, the page's full extent.
		double width = Math.min(1, sceneRect.size.width * factor);
		double height = Math.min(1, sceneRect.size.height * factor);
		// The center is kept where it can be, then the origin is pulled back inside 0..1. For
		// example, width 0.5 around x 0.9 gives origin min(0.5, 0.65) = 0.5, so the rect ends at
		// the right edge.
		sceneRect = new Constants.Rect(Math.max(0, Math.min(1 - width, center.x - width / 2)), Math.max(0, Math.min(1 - height, center.y - height / 2)), width, height);
		readerView.getReadingMotionNavigator().goToScene(sceneId, sceneRect);
	}
}
