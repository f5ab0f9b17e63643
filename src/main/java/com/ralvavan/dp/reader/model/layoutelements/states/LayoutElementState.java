package com.ralvavan.dp.reader.model.layoutelements.states;

import java.io.Serializable;

/**
 * The state of a layout element saved to be restored on another view of the element (from a full
 * screen back to the page). Each kind of element that keeps a state extends it.
 */
public class LayoutElementState implements Serializable {

	/**
	 * Subclasses are Serializable through this class, so each needs its own serialVersionUID and
	 * only serializable or transient fields.
	 */
	private static final long serialVersionUID = 1L;
}
