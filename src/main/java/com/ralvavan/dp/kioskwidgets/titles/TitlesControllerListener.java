package com.ralvavan.dp.kioskwidgets.titles;

import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * A titles screen of a TitlesController: given the controller to tell the titles selected, and
 * told the titles.
 */
public interface TitlesControllerListener {

    void addTitlesActionListener(TitlesActionListener titlesActionListener);

    /**
     * After removal, selections on the screen no longer reach that listener.
     */
    void removeTitlesActionListener(TitlesActionListener titlesActionListener);

    void onTitlesUpdated(List<Title> titles);
}
