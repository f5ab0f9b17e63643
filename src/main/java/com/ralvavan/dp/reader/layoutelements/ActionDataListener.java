package com.ralvavan.dp.reader.layoutelements;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveGenAction;

import java.util.List;

/**
 * An element that takes the generic actions aimed at it, and the data read from their XML.
 */
public interface ActionDataListener<T> {

	/** A generic action aimed at this element, raised from the view given (or null). */
	void onAction(View view, AveGenAction action);

	/** The data of a generic action, one item per data entry. */
	void onActionData(AveGenAction action, List<T> data);
}
