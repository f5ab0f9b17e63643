package com.ralvavan.dp.reader.model.actions;

/**
 * A generic action, known by its name and type id and handed as it is to the element it aims at
 * (quiz, trigger, web view...). It keeps its XML, whose actionData children carry its data, and
 * the key of an action list of a web view.
 */
public class AveGenAction extends AveActionDescription {

	private static final long serialVersionUID = 1L;

	private String _actionName;
	private String _typeId;
	private String _actionKey;
	private String _actionXml;

	public AveGenAction(String actionName) {
		_actionName = actionName;
	}

	/**
	 * Copies the trigger, content id and all four fields, so the copy can be changed without
	 * changing the given action.
	 */
	public AveGenAction(AveGenAction action) {
		setTriggerType(action.getTriggerType());
		setContentId(action.getContentID());
		_actionName = action._actionName;
		_typeId = action._typeId;
		_actionKey = action._actionKey;
		_actionXml = action._actionXml;
	}

	public String getActionName() {
		return _actionName;
	}

	public void setTypeId(String typeId) {
		_typeId = typeId;
	}

	public String getActionKey() {
		return _actionKey;
	}

	public void setActionKey(String actionKey) {
		_actionKey = actionKey;
	}

	public String getActionXml() {
		return _actionXml;
	}

	public void setActionXml(String actionXml) {
		_actionXml = actionXml;
	}

	@Override
	public String toString() {
		return "AveGenAction [" + _actionName + " -> " + getContentID() + "]";
	}
}
