package com.ralvavan.dp.reader.engine;

import android.util.Log;
import android.view.View;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.ActionDataListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementActionListener;
import com.ralvavan.dp.reader.layoutelements.cameracapture.CameraCaptureListener;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.map.LEMap;
import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.checkbox.CheckboxQuizzElement;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionBindImageToCheckbox;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.actions.AveGenAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the actions raised by the elements of the reader's pages, and by those shown out of the
 * pages (in popups, in the side toolbar): navigation and links through the reader, the other
 * actions on the element they name.
 */
public class LayoutElementHost implements LayoutElementActionListener {

	private final ReaderView readerView;
	/**
	 * Duplicates are kept when added twice; removeAll drops every copy.
	 */
	private final List<LayoutElement> layoutElements = new ArrayList<LayoutElement>();

	public LayoutElementHost(ReaderView readerView) {
		this.readerView = readerView;
	}

	public ReaderView getReaderView() {
		return readerView;
	}

	/** The document read. */
	public AVEDocument getReader() {
		return readerView.getAVEDocument();
	}

	/** Elements shown out of the pages, that actions can name. */
	public void addLayoutElements(List<LayoutElement<?>> elements) {
		layoutElements.addAll(elements);
	}

	public void removeLayoutElements(List<LayoutElement<?>> elements) {
		layoutElements.removeAll(elements);
	}

	/** The element with this id on the page shown, or out of the pages; null if none. */
	public LayoutElement<?> findLayoutElement(String id) {
		LayoutContainer layoutContainer = readerView.getCurrentLayoutContainer();
		// The shown page's element wins; the out-of-page elements are searched only when the page
		// has none, or when no page is shown.
		LayoutElement<?> layoutElement = layoutContainer != null ? layoutContainer.getChildrenCollection().get(id) : null;
		return layoutElement != null ? layoutElement : ReaderUtils.findLayoutElement(id, layoutElements);
	}

	@Override
	public void onAveAction(LayoutElement<?> layoutElement, AveActionDescription aveAction) {
		performAction(layoutElement, aveAction);
	}

	@Override
	public void onAveActions(LayoutElement<?> layoutElement, List<AveActionDescription> aveActions) {
		for (AveActionDescription aveAction : aveActions) {
			performAction(layoutElement, aveAction);
		}
	}

	/**
	 * @param view the view that raised the action, or null
	 */
	public void performAction(View view, AveActionDescription aveAction) {
		// Web, marker and popup actions go to the reader without a target lookup; the rest need an
		// element named by their content id. A null action does nothing.
		if (aveAction instanceof AveActionGoToWeb) {
			readerView.openWebAction(view, (AveActionGoToWeb) aveAction);
		} else if (aveAction instanceof AveActionGoToMarker) {
			readerView.executeMarker(view, (AveActionGoToMarker) aveAction);
		} else if (aveAction instanceof AveActionShowPopup) {
			readerView.showPopupAction(view, (AveActionShowPopup) aveAction);
		} else if (aveAction != null) {
			LayoutElement<?> target = findLayoutElement(aveAction.getContentID());
			if (target == null) {
				// A missing target is only logged; the action is dropped.
				Log.w("LayoutElementHost", "No element " + aveAction.getContentID() + " for " + aveAction);
			} else if (aveAction instanceof AveActionSetTapActions) {
				target.setTapActions(aveAction);
			} else if (aveAction instanceof AveActionChangeContentIndex) {
				// Order matters: an action whose type matches but whose target is of the wrong
				// kind falls through to the log below.
				target.changeContentIndex(((AveActionChangeContentIndex) aveAction).getIndex());
			} else if (aveAction instanceof AveActionPhotoCapture && target instanceof CameraCaptureListener) {
				((CameraCaptureListener) target).onPhotoCapture((AveActionPhotoCapture) aveAction);
			} else if (aveAction instanceof AveGenAction) {
				performGenericAction(view, target, (AveGenAction) aveAction);
			} else if (aveAction instanceof AveActionBindImageToCheckbox && target instanceof LEImage) {
				toggleCheckbox((LEImage) target, (AveActionBindImageToCheckbox) aveAction);
			} else if (aveAction instanceof AveActionMapGoToLocation && target instanceof LEMap) {
				AveActionMapGoToLocation goTo = (AveActionMapGoToLocation) aveAction;
				((LEMap) target).moveCamera(goTo.getLatitude(), goTo.getLongitude(), goTo.getZoom(), goTo.getMapType());
			} else {
				Log.w("LayoutElementHost", target + " takes no " + aveAction);
			}
		}
	}

	/**
	 * The image that stands for a box of a checkbox question. The first time the question names it,
	 * the image takes the box as the action of its taps and shows its state; each time after (from
	 * the question or a tap), the box is checked or unchecked as its question allows and the question
	 * is told, unless the question itself moved its single answer away from it (unchecked, no word
	 * back). A box whose edition is stopped does not change.
	 */
	private void toggleCheckbox(LEImage image, AveActionBindImageToCheckbox checkbox) {
		if (!image.getOnTapActions().contains(checkbox)) {
			// On first binding the image gets a tap-action set holding only this box.
			AveActionSetTapActions tap = new AveActionSetTapActions(Integer.MAX_VALUE);
			tap.getTapActions().add(checkbox);
			image.setTapActions(tap);
		} else if (checkbox.isUpdated()) {
			// The question moved its single answer away from this box: it is unchecked and the
			// question is not told.
			checkbox.setIsUpdated(false);
			checkbox.setCheck(false);
		} else {
			LayoutElement<?> question = findLayoutElement(checkbox.getCheckboxId());
			// Stopped edition, or a name that is no checkbox question: the box and its image stay
			// as they are.
			if (checkbox.isStopEdition() || !(question instanceof LEElementQuizz)
					|| !(((LEElementQuizz) question).getLEElementQuiz() instanceof CheckboxQuizzElement)) {
				return;
			}
			CheckboxQuizzElement controller = (CheckboxQuizzElement) ((LEElementQuizz) question).getLEElementQuiz();
			// A refused answer leaves state and image unchanged.
			if (!controller.isAnswerAllowed(checkbox.getContentID())) {
				return;
			}
			// Flipped first, so the question is told the new state.
			checkbox.setCheck(!checkbox.isCheck());
			controller.updateAnswer(checkbox.getContentID(), checkbox.isCheck());
		}
		// Every path that gets here shows the image matching the box's state.
		image.setImageBitmap(checkbox.isCheck() ? checkbox.getCheckImage() : checkbox.getUncheckImage());
	}

	/** An element that takes generic actions gets them; any element can be shown, hidden or toggled. */
	private void performGenericAction(View view, LayoutElement<?> target, AveGenAction aveAction) {
		// An element taking generic actions gets every one; others take only show, hide and
		// toggle, and any other name is ignored.
		if (target instanceof ActionDataListener) {
			((ActionDataListener<?>) target).onAction(view, aveAction);
		} else if ("show".equals(aveAction.getActionName())) {
			target.setVisibilityWithAnimation(View.VISIBLE);
		} else if ("hide".equals(aveAction.getActionName())) {
			// INVISIBLE, not GONE, so the element keeps its place in the layout.
			target.setVisibilityWithAnimation(View.INVISIBLE);
		} else if ("toggle".equals(aveAction.getActionName())) {
			// Anything not VISIBLE, GONE included, counts as hidden and is shown.
			target.setVisibilityWithAnimation(target.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
