package com.ralvavan.dp.connection.listener.category;

/**
 * Listener for tasks on a category
 */
public interface CategoryListener extends AllCategoriesListener, CategoryByIdListener, ItemsForCategoryListener {
}
