/*
 * Builds a multiple-choice AlertDialog from an ordered list of labels, pre-checks those also found
 * in a second list, and on dismissal turns the checked labels back into their mapped objects.
 * getDialog must run first: it stores the label order and the map, and seeds the checked
 * positions. onClick then keeps those positions in step as the user toggles items. onDismiss reads
 * them against the same label order and hands the matching objects to the result listener.
 */
package com.ralvavan.dp.kioskwidgets.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MultipleChoiceAlertDialog<T> extends AlertDialog.Builder implements DialogInterface.OnDismissListener, DialogInterface.OnMultiChoiceClickListener {

    private static final String DEFAULT_TITLE = "Please choose";

    private String _title;
    /**
     * Indices into _orderedAvailableChoices of the checked items, seeded in index order and then
     * appended in click order.
     */
    List<Integer> _selectedPosition = null;
    LinkedList<String> _orderedAvailableChoices = null;
    Map<String, T> _choiceToFinalObject = null;

    public MultipleChoiceAlertDialog(Context context) {
        super(context);
        init(DEFAULT_TITLE);
    }

    public MultipleChoiceAlertDialog(Context context, String title) {
        super(context);
        init(title);
    }

    private void init(String title) {
        this._orderedAvailableChoices = new LinkedList<String>();
        this._selectedPosition = new ArrayList<Integer>();
        this._title = title;
    }

    public AlertDialog getDialog(LinkedList<String> availableChoices, final List<String> actualChoices, Map<String, T> choiceToObject,
            DialogInterface.OnDismissListener onDismissListener, OnMultipleChoiceResultListener<T> onResultListener) {
        this._orderedAvailableChoices = availableChoices;
        this._choiceToFinalObject = choiceToObject;

        LinkedList<Boolean> selected = new LinkedList<Boolean>();
        // Cleared so a builder reused for a second dialog does not carry over checks from the
        // first.
        _selectedPosition.clear();
        for (String option : availableChoices) {
            if (actualChoices.contains(option)) {
                selected.add(true);
            } else {
                selected.add(false);
            }
        }
        // The array keeps the list's order, so dialog item i is the same i that getChoosen walks
        // later.
        final CharSequence[] choices = availableChoices.toArray(new CharSequence[availableChoices.size()]);
        final Boolean[] choicesSelected = selected.toArray(new Boolean[selected.size()]);

        // setMultiChoiceItems takes a primitive boolean[], so the boxed flags are unboxed here
        // while the checked indices are recorded.
        boolean[] choicesAsBooleanArray = new boolean[choicesSelected.length];
        for (int i = 0; i < choicesSelected.length; i++) {
            choicesAsBooleanArray[i] = choicesSelected[i];
            if (choicesSelected[i]) {
                _selectedPosition.add(i);
            }
        }
        // Goes to the builder's setTitle(CharSequence); an unqualified call with this String would
        // pick this class's setTitle(String), which only stores the field.
        super.setTitle(_title);
        setMultiChoiceItems(choices, choicesAsBooleanArray, this);

        AlertDialog dialog = create();
        // A caller-given dismiss listener takes this object's place, so onDismiss here does not
        // run and the result listener is not reached on dismissal.
        if (onDismissListener == null) {
            dialog.setOnDismissListener(this);
        } else {
            dialog.setOnDismissListener(onDismissListener);
        }
        if (onResultListener != null) {
            this.setOnMultipleChoiceDismiss(onResultListener);
        }
        return dialog;
    }

    public String getTitle() {
        return this._title;
    }

    
    public void setTitle(String title) {
        this._title = title;
    }

    // Listener notified with the chosen objects when the dialog is dismissed.
    private OnMultipleChoiceResultListener<T> _onMultipleChoiceResultListener = null;

    public void setOnMultipleChoiceDismiss(OnMultipleChoiceResultListener<T> listener) {
        this._onMultipleChoiceResultListener = listener;
    }

    /**
     * Removal uses Integer.valueOf so List.remove(Object) deletes the index value; remove(int)
     * would delete by list position instead.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isSelected) {
        if (isSelected) {
            this._selectedPosition.add(which);
        } else if (this._selectedPosition.contains(which))
            this._selectedPosition.remove(Integer.valueOf(which));
    }

    public List<Integer> getSelected() {
        return this._selectedPosition;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this._onMultipleChoiceResultListener != null)
            this._onMultipleChoiceResultListener.onMultipleChoiceResult(getChoosen());
    }

    /**
     * For labels [A, B, C] with checked positions [2, 0], this returns [obj(A), obj(C)] in label
     * order, not click order. Checked labels with no map entry are dropped.
     */
    private LinkedList<T> getChoosen() {
        LinkedList<T> finalChoice = new LinkedList<T>();

        int position = -1;
        for (String choice : this._orderedAvailableChoices) {
            position++;
            if (this._selectedPosition.contains(position)) {
                if (this._choiceToFinalObject.containsKey(choice))
                    finalChoice.add(this._choiceToFinalObject.get(choice));
            }
        }
        return finalChoice;
    }
}
