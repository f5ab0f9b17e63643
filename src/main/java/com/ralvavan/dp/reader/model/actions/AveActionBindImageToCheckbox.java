package com.ralvavan.dp.reader.model.actions;

import android.graphics.Bitmap;

/**
 * Sent by a checkbox question to the image element that stands for one of its boxes: the box's
 * answer and score, its checked and unchecked pictures, and its state (checked, to be checked,
 * updated, edition stopped). The pictures are not kept when the action is serialized.
 */
public class AveActionBindImageToCheckbox extends AveActionDescription {

	private static final long serialVersionUID = 1L;

	private String _checkboxId;
	private String _answer;
	/**
	 * Kept as a Double so that "no score" stays distinct until it is read.
	 */
	private Double _score;
	private boolean _check;
	private boolean _hasToBeChecked;
	private boolean _isUpdated;
	private boolean _stopEdition;
	/**
	 * Transient, so a deserialized action has null pictures and they must be given again.
	 */
	private transient Bitmap _checkImage;
	private transient Bitmap _uncheckImage;

	public String getCheckboxId() {
		return _checkboxId;
	}

	public void setCheckboxId(String checkboxId) {
		_checkboxId = checkboxId;
	}

	public String getAnswer() {
		return _answer;
	}

	public void setAnswer(String answer) {
		_answer = answer;
	}

	/** The score of the box, 0 when it has none. */
	public double getScore() {
		// A null score reads as 0, so the sum of several boxes never breaks on a box without one.
		return _score == null ? 0 : _score;
	}

	public void setScore(Double score) {
		_score = score;
	}

	/**
	 * Also set by setHasToBeChecked. The call made last decides the checked state.
	 */
	public boolean isCheck() {
		return _check;
	}

	public void setCheck(boolean check) {
		_check = check;
	}

	/** A box that has to be checked is checked at once. */
	public void setHasToBeChecked(boolean hasToBeChecked) {
		_hasToBeChecked = hasToBeChecked;
		// Clearing the flag also unchecks the box.
		_check = hasToBeChecked;
	}

	public boolean isUpdated() {
		return _isUpdated;
	}

	public void setIsUpdated(boolean isUpdated) {
		_isUpdated = isUpdated;
	}

	public boolean isStopEdition() {
		return _stopEdition;
	}

	public void setStopEdition(boolean stopEdition) {
		_stopEdition = stopEdition;
	}

	public Bitmap getCheckImage() {
		return _checkImage;
	}

	public void setCheckImage(Bitmap checkImage) {
		_checkImage = checkImage;
	}

	public Bitmap getUncheckImage() {
		return _uncheckImage;
	}

	public void setUncheckImage(Bitmap uncheckImage) {
		_uncheckImage = uncheckImage;
	}
}
