package com.ralvavan.dp.reader.layoutelements.multitrigger;

import com.ralvavan.dp.reader.layoutelements.QuizIdentifierTask;
import com.ralvavan.dp.reader.model.actions.AveGenAction;

/**
 * Reads the trigger values of a "changeTriggerValue" action (its actionData tags: typeId
 * local.identifyTriggerAll, local.identifyTriggerWithIndex with an index, or
 * local.identifyTriggerWithName with a name; and a value) and hands them to the multi-trigger.
 */
public class ChangeTriggerValueTask extends QuizIdentifierTask {

	public ChangeTriggerValueTask(AveGenAction action) {
		super(action);
	}

	public void setLayoutElement(LEMultiTrigger multiTrigger) {
		// The multi-trigger receives the parsed actionData attribute maps together with the
		// action.
		setActionDataListener(multiTrigger);
	}
}
