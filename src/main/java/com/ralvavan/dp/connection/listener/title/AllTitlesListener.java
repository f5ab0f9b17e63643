/*
 * Callback of the titles request; KioskKitController may pass DemoEnable here after the titles
 * were stored successfully.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

/**
 * Receives the titles of the application.
 */
public interface AllTitlesListener {

	void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error);

}
