package com.ralvavan.dp.kioskwidgets.debug;

import java.util.List;

/**
 * The columns of a report: the ones shown now, and told the ones chosen.
 */
public interface ColumnChoiceProvider<T> extends OnMultipleChoiceResultListener<T> {

    /**
     * The columns shown now; they are checked when the dialog opens.
     */
    List<T> provideShownColumn();
}
