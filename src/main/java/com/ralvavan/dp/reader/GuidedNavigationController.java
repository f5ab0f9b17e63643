package com.ralvavan.dp.reader;

import android.view.View;

import com.ralvavan.dp.reader.engine.ReaderView;

/**
 * The guided reading of a document, scene after scene, and the bars that drive it.
 */
public class GuidedNavigationController {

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

		View getRMNavigationBar();
	}

	/**
	 * The bar that offers to start the guided reading.
	 */
	public interface RMDetectorBarListener {

		View getRMDetectorBar();

		void showDetectorGuidedNavBar(boolean visible);
	}

	private final ReaderView readerView;

	public GuidedNavigationController(ReaderView readerView) {
		this.readerView = readerView;
	}

	/** Turns the guided reading on or off; off, the page is shown whole again. */
	public void setActive(boolean active) {
		readerView.getAVEDocument().getReaderSettings().setGuidedNavigationActivated(active);
		if (!active) {
			readerView.getReadingMotionNavigator().stop();
			if (readerView.getCurrentLayoutContainer() != null) {
				readerView.resetAnimations();
			}
		}
	}
}
