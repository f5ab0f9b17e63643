/*
 * Callback handing over one category and the error that says whether the lookup succeeded.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

/**
 * Receives a category.
 */
public interface CategoryByIdListener {

	void onCategoryByIdFinished(CategoryInfo category, ConnectionError error);

}
