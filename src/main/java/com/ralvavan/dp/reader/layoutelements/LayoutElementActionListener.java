package com.ralvavan.dp.reader.layoutelements;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

/**
 * Runs the actions that a layout element raises.
 */
public interface LayoutElementActionListener {

	/**
	 * Runs one action raised by the element.
	 */
	void onAveAction(LayoutElement<?> layoutElement, AveActionDescription aveAction);

	/**
	 * Runs the list of actions raised by the element.
	 */
	void onAveActions(LayoutElement<?> layoutElement, List<AveActionDescription> aveActions);
}
