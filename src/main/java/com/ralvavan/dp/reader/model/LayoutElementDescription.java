package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the document says of one layout element of a page: its id, kind (type id) and name, its
 * frame as fractions of the page, its groups, flags and colour, its animation and actions. The
 * reader keeps in it the element's load status and a state to restore. The subclasses add what
 * each kind of element needs. The page is not kept when the description is serialized.
 */
public class LayoutElementDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String _typeId;
	private String _displayName;
	private List<String> _groupsIDs = new ArrayList<String>();
	private boolean _hidden;
	private boolean _persistent;
	protected boolean _userInteractionEnable;
	private int _backgroundColor;
	private Constants.Rect _relativeFrame;
	private Constants.Size _originalPageSize;
	private transient Page _parentPage;
	private AnimationDescription _animationDescription;
	private ReaderSettings _readerSettings;
	private LayoutElementState _injectedState;
	protected Status _status = new Status();
	private List<AveActionDescription> _aveActions = new ArrayList<AveActionDescription>();
	private Map<String, List<AveActionDescription>> _aveActionLists = new HashMap<String, List<AveActionDescription>>();

	public String getID() {
		return _id;
	}

	public void setID(String id) {
		_id = id;
	}

	public String getTypeID() {
		return _typeId;
	}

	public void setTypeID(String typeId) {
		_typeId = typeId;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public List<String> getGroupsIDs() {
		return _groupsIDs;
	}

	public boolean isHidden() {
		return _hidden;
	}

	public void setHidden(boolean hidden) {
		_hidden = hidden;
	}

	/** A persistent element keeps being shown or hidden from one visit of its page to the next. */
	public boolean isPersistent() {
		return _persistent;
	}

	public void setPersistent(boolean persistent) {
		_persistent = persistent;
	}

	public boolean isUserInteractionEnable() {
		return _userInteractionEnable;
	}

	public void setUserInteractionEnable(boolean userInteractionEnable) {
		_userInteractionEnable = userInteractionEnable;
	}

	public int getBackgroundColor() {
		return _backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		_backgroundColor = backgroundColor;
	}

	/** The frame as fractions (0 to 1) of the page size. */
	public Constants.Rect getRelativeFrame() {
		return _relativeFrame;
	}

	/** The size of the page the frame is relative to. */
	public Constants.Size getOriginalPageSize() {
		return _originalPageSize;
	}

	public void setRelativeFrame(Constants.Rect relativeFrame, Constants.Size originalPageSize) {
		_relativeFrame = relativeFrame;
		_originalPageSize = originalPageSize;
	}

	public Page getParentPage() {
		return _parentPage;
	}

	public void setParentPage(Page parentPage) {
		_parentPage = parentPage;
	}

	public AnimationDescription getAnimationDescription() {
		return _animationDescription;
	}

	public void setAnimationDescription(AnimationDescription animationDescription) {
		_animationDescription = animationDescription;
	}

	public ReaderSettings getReaderSettings() {
		return _readerSettings;
	}

	public void setReaderSettings(ReaderSettings readerSettings) {
		_readerSettings = readerSettings;
	}

	public Status getStatus() {
		return _status;
	}

	/** A state saved elsewhere (a full-screen view) that the element restores once loaded. */
	public LayoutElementState getInjectedState() {
		return _injectedState;
	}

	public void injectState(LayoutElementState state) {
		_injectedState = state;
	}

	/**
	 * Adds an action: to the element's own actions when the key is null, else to the action list
	 * of that key (a web view's named lists, a quiz's result lists...).
	 */
	public void addAveAction(String key, AveActionDescription action) {
		if (key == null) {
			_aveActions.add(action);
		} else {
			if (!_aveActionLists.containsKey(key)) {
				_aveActionLists.put(key, new ArrayList<AveActionDescription>());
			}
			_aveActionLists.get(key).add(action);
		}
	}

	/** The element's own actions with that trigger, in document order. */
	public List<AveActionDescription> getAveActions(AveActionDescription.TriggerType triggerType) {
		List<AveActionDescription> actions = new ArrayList<AveActionDescription>();
		for (AveActionDescription action : _aveActions) {
			if (action.getTriggerType() == triggerType) {
				actions.add(action);
			}
		}
		return actions;
	}

	/** The action list of a key, or null. */
	protected List<AveActionDescription> getAveActionList(String key) {
		return _aveActionLists.get(key);
	}
}
