package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Named boolean triggers that actions switch; once all of them are on, the element runs its
 * "triggered" action list. A persistent element keeps their values as a ";"-list of 0 and 1.
 */
public class LEMultiTriggerDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	public static final String TRIGGERED_ACTIONS = "triggered";

	/**
	 * Three parallel lists in which index i is the same trigger in each; addTrigger keeps them the
	 * same length.
	 */
	private List<String> _triggerNames = new ArrayList<String>();
	private List<Boolean> _initialValues = new ArrayList<Boolean>();
	private List<Boolean> _values = new ArrayList<Boolean>();

	public void addTrigger(String name, boolean initialValue) {
		_triggerNames.add(name);
		_initialValues.add(initialValue);
		_values.add(initialValue);
	}

	/** Gives every trigger its value from the document. */
	public void initTriggers() {
		// A copy, so later changes to the values never reach the initial ones.
		_values = new ArrayList<Boolean>(_initialValues);
	}

	/** Gives the triggers the values of a list made by getTriggersDataForPersistance; an empty or other list inits them. */
	public void initTriggersFromPersistance(String triggersData) {
		// Any part other than "1" reads as off. With three triggers, "1;0;1" sets on, off, on,
		// while "1;0" has the wrong count and inits them.
		String[] data = triggersData == null ? new String[0] : triggersData.split(";");
		// An empty string splits into one empty part, so its length is checked apart from the
		// count.
		if (data.length != _values.size() || triggersData.length() == 0) {
			initTriggers();
			return;
		}
		for (int i = 0; i < data.length; i++) {
			_values.set(i, "1".equals(data[i]));
		}
	}

	public String getTriggersDataForPersistance() {
		StringBuilder data = new StringBuilder();
		for (Boolean value : _values) {
			// On, off, on gives "1;0;1", and no triggers give an empty string.
			data.append(data.length() > 0 ? ";" : "").append(value ? "1" : "0");
		}
		return data.toString();
	}

	/** Sets every trigger; true when one of them changed. */
	public boolean setTriggersValue(boolean value) {
		boolean changed = false;
		for (int i = 0; i < _values.size(); i++) {
			// Uses |= rather than ||, so every trigger is still set after one has changed.
			changed |= setTriggerValue(i, value);
		}
		return changed;
	}

	/** Sets the trigger at the index; true when it changed, false for an index out of range. */
	public boolean setTriggerValue(int index, boolean value) {
		// Setting the value a trigger already has reports no change.
		if (index < 0 || index >= _values.size() || _values.get(index) == value) {
			return false;
		}
		_values.set(index, value);
		return true;
	}

	/** Sets the trigger of the name; true when it changed. */
	public boolean setTriggerValue(String name, boolean value) {
		// An unknown name gives index -1, which the range check turns into false.
		return setTriggerValue(_triggerNames.indexOf(name), value);
	}

	/** The triggered actions when all triggers are on; else none. */
	public List<AveActionDescription> getTriggeredAction() {
		List<AveActionDescription> actions = getAveActionList(TRIGGERED_ACTIONS);
		// Also none when there is no triggered list. With no triggers at all, the list is
		// returned.
		if (_values.contains(Boolean.FALSE) || actions == null) {
			return Collections.emptyList();
		}
		return actions;
	}
}
