package com.ralvavan.dp.kioskwidgets.debug;

import java.util.LinkedList;

/**
 * Given the objects chosen in a MultipleChoiceAlertDialog, in the order of its choices.
 */
public interface OnMultipleChoiceResultListener<T> {

    /**
     * A LinkedList, so the choices keep the dialog's order.
     */
    void onMultipleChoiceResult(LinkedList<T> choices);
}
