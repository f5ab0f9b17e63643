/*
 * Callback that receives the category list each time CategoryController reloads or replaces its
 * categories.
 */
package com.ralvavan.dp.kioskwidgets.categories;

import com.ralvavan.dp.kioskkit.model.Category;

import java.util.List;

public interface CategoryControllerListener {
	
	/**
	 * list of categories
	 * @param categories
	 */
	public void onCategoriesUpdated(List<Category> categories);
	
}
