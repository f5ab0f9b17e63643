/*
 * Holds a set of boolean triggers kept in its description and runs the description's triggered
 * action when they change. Actions named changeTriggerValue are posted to the element's handler,
 * which runs a ChangeTriggerValueTask bound to this element. Data maps arriving through
 * onActionData set all triggers, one trigger by index, or one by name. When the description is
 * persistent, trigger values are saved to and restored from ElementStorage under the key
 * triggers_value; otherwise they are reinitialized on each restore. The element has no gesture
 * listener and draws nothing of its own.
 */
package com.ralvavan.dp.reader.layoutelements.multitrigger;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.ActionDataListener;
import com.ralvavan.dp.reader.layoutelements.ElementStorage;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEMultiTriggerDescription;

import java.util.List;
import java.util.Map;

public class LEMultiTrigger extends LayoutElement<LEMultiTriggerDescription> implements ActionDataListener<Map<String,String>> {

	public LEMultiTrigger(Context context) {
		super(context);
	}

	@Override
	public void onPreload() {
		// There is nothing to load, so the element reports itself loaded as soon as it is
		// preloaded.
		setBackgroundColor(Color.TRANSPARENT);
		setLoadContentState(Status.LoadState.Loaded);
	}

	@Override
	public void onLoad() {
	}

	@Override
	public void onStart() { }

	@Override
	public void onPause() { }

	@Override
	public void onUnload() { }

	@Override
	public void onDestroy() { }

	@Override
	public EventWellListener<?> getEventWellListener() {
		return null;
	}

    public void scheduleTriggerChange(final AveGenAction action) {
        // Other action names are ignored.
        if (action.getActionName().equals("changeTriggerValue")) {
            // The task is created and executed on the handler's thread, not on the caller's.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    ChangeTriggerValueTask changeTriggerValueTask = new ChangeTriggerValueTask(action);
                    changeTriggerValueTask.setLayoutElement(LEMultiTrigger.this);
                    changeTriggerValueTask.execute();
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAction(final View triggerAttachedView, AveGenAction action) {
        scheduleTriggerChange(action);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActionData(AveGenAction action, List<Map<String, String>> data) {
        // Each map is handled on its own, so a list with several changing entries runs the
        // triggered action once per changing entry.
        for (Map<String, String> parameterData : data) {
            LEMultiTriggerDescription description = getLayoutElementDescription();
            boolean haveValuesChanged = false;
            String typeId = parameterData.get("typeId");
            // A map with no typeId, or with an unknown one, changes nothing and runs nothing.
            if (typeId != null) {
                if (typeId.equals("local.identifyTriggerAll")) {
                    boolean newState = Constants.parseBoolean(parameterData.get("value"));
                    haveValuesChanged = description.setTriggersValue(newState);
                } else if (typeId.equals("local.identifyTriggerWithIndex")) {
                    int index = Constants.parseInt(parameterData.get("index"));
                    boolean newState = Constants.parseBoolean(parameterData.get("value"));
                    haveValuesChanged = description.setTriggerValue(index, newState);
                } else if (typeId.equals("local.identifyTriggerWithName")) {
                    String name = parameterData.get("name");
                    boolean newState = Constants.parseBoolean(parameterData.get("value"));
                    haveValuesChanged = description.setTriggerValue(name, newState);
                }
            }
            // The action runs only when the setter for this entry returned true.
            if (haveValuesChanged) {
                performOnAveActions(description.getTriggeredAction());
            }
        }
    }


    @Override
    protected void onRestoreLEState() {
        super.onRestoreLEState();
        // Non-persistent triggers start again from their initial values on each restore.
        // Persistent ones are rebuilt from the stored string, and an empty string is passed when
        // nothing was saved.
        if (!_layoutElementDescription.isPersistent()) {
            _layoutElementDescription.initTriggers();
        } else {
            String triggersDataPersisted = ElementStorage.getInstance(getContext()).getString(_layoutElementDescription.getID(), "triggers_value", "");
            _layoutElementDescription.initTriggersFromPersistance(triggersDataPersisted);
        }
    }

    @Override
    protected boolean onSaveLEState() {
        if (_layoutElementDescription.isPersistent()) {
            // Values are written only for persistent descriptions; the superclass result is
            // returned either way.
            ElementStorage.getInstance(getContext()).putString(_layoutElementDescription.getID(), "triggers_value", _layoutElementDescription.getTriggersDataForPersistance());
        }
        return super.onSaveLEState();
    }
}
