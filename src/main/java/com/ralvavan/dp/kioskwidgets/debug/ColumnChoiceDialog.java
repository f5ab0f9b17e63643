package com.ralvavan.dp.kioskwidgets.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The choice of the columns of a report: a MultipleChoiceAlertDialog of their labels, the columns
 * shown checked.
 */
public class ColumnChoiceDialog<T> {

    private final Activity _activity;
    /**
     * A LinkedHashMap, so the columns are shown in the order given.
     */
    private final LinkedHashMap<T, String> _headerToLabel;

    /**
     * @param headerToLabel The columns and their labels, in the order shown.
     */
    public ColumnChoiceDialog(Activity activity, LinkedHashMap<T, String> headerToLabel) {
        _activity = activity;
        _headerToLabel = headerToLabel;
    }

    /**
     * @param onDismissListener Replaces the provider's result on dismiss when not null.
     */
    public void showDialog(ColumnChoiceProvider<T> provider, DialogInterface.OnDismissListener onDismissListener) {
        List<String> shownLabels = new ArrayList<String>();
        for (T column : provider.provideShownColumn()) {
            // The labels of the columns shown now, which open checked.
            shownLabels.add(_headerToLabel.get(column));
        }
        // The map's labels are the choices, and the reversed map turns the labels picked back into
        // columns. Two columns that share a label cannot be told apart.
        AlertDialog dialog = new MultipleChoiceAlertDialog<T>(_activity).getDialog(new LinkedList<String>(_headerToLabel.values()), shownLabels,
                CollectionsUtils.reverseMap(_headerToLabel), onDismissListener, provider);
        dialog.show();
    }
}
