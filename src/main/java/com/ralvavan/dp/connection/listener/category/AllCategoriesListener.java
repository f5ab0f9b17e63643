/*
 * Callback of the all-categories request; KioskKitController converts and stores the list it gets
 * whatever the error reports.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

import java.util.List;

/**
 * Receives the categories of the portal.
 */
public interface AllCategoriesListener {

	void onAllCategoriesFinished(List<CategoryInfo> categories, ConnectionError error);

}
