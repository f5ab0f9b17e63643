package com.ralvavan.dp.reader.model.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the element named by the content id the actions it runs when tapped, for a number of
 * taps.
 */
public class AveActionSetTapActions extends AveActionDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * The list itself is handed out. Callers fill it after construction.
	 */
	private List<AveActionDescription> _tapActions = new ArrayList<AveActionDescription>();
	/**
	 * Fixed at construction. The element counts the taps against it.
	 */
	private int _numberOfExecutions;

	public AveActionSetTapActions(int numberOfExecutions) {
		_numberOfExecutions = numberOfExecutions;
	}

	public List<AveActionDescription> getTapActions() {
		return _tapActions;
	}

	public int getNumberOfExecutions() {
		return _numberOfExecutions;
	}
}
