package com.ralvavan.dp.reader.model.actions;

import java.io.Serializable;

/**
 * An action of the document: when it runs (its trigger) and the layout element it acts on (its
 * content id). Each kind of action is a subclass.
 */
public class AveActionDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Click runs on a tap. FinishedGoToArticlePage runs once a move to an article page is over.
	 */
	public enum TriggerType {
		Click, FinishedGoToArticlePage
	}

	/**
	 * An action whose trigger is not set runs on a click.
	 */
	private TriggerType _triggerType = TriggerType.Click;
	private String _contentId;

	public TriggerType getTriggerType() {
		return _triggerType;
	}

	public void setTriggerType(TriggerType triggerType) {
		_triggerType = triggerType;
	}

	public String getContentID() {
		return _contentId;
	}

	public void setContentId(String contentId) {
		_contentId = contentId;
	}
}
