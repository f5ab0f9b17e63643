package com.ralvavan.dp.kioskwidgets.titles;

import com.ralvavan.dp.kioskkit.model.Title;

/**
 * Told of the title that the user selects.
 */
public interface TitlesActionListener {

    /**
     * Called with the one title the user picked.
     */
    void onTitlesSelected(Title title);
}
