package com.ralvavan.dp.reader.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * The load state and memory use of a layout element. Listeners hear each change of state (property
 * "state", new value the LoadState); they are not kept when the description is serialized.
 */
public class Status implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String PROPERTY_STATE = "state";

	public enum LoadState {
		None, Loading, Loaded
	}

	private LoadState _state = LoadState.None;
	private long _memorySize;
	/**
	 * Transient, so a deserialized Status starts with no listeners. The support is made again on
	 * first use.
	 */
	private transient PropertyChangeSupport _changeSupport;

	/**
	 * Made lazily, both for a new object and after deserialization left the field null.
	 */
	protected PropertyChangeSupport getChangeSupport() {
		if (_changeSupport == null) {
			_changeSupport = new PropertyChangeSupport(this);
		}
		return _changeSupport;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		getChangeSupport().addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getChangeSupport().addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getChangeSupport().removePropertyChangeListener(propertyName, listener);
	}

	public LoadState getState() {
		return _state;
	}

	/**
	 * Always fires with the old and new state. PropertyChangeSupport sends nothing when the two
	 * are equal and non-null, so setting the same state again notifies no one.
	 */
	public void setState(LoadState state) {
		LoadState old = _state;
		_state = state;
		getChangeSupport().firePropertyChange(PROPERTY_STATE, old, state);
	}

	public long getMemorySize() {
		return _memorySize;
	}

	/**
	 * Changes no state and fires no event.
	 */
	public void setMemorySize(long memorySize) {
		_memorySize = memorySize;
	}
}
