package com.ralvavan.dp.kioskwidgets.titles;

import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Given the titles once they are read.
 */
public interface OnTitlesUpdatedListener {

    /**
     * Called with all the titles read, in one list.
     */
    void onTitlesUpdated(List<Title> titles);
}
