package com.ralvavan.dp.kioskwidgets.categories;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.dp.kioskwidgets.controller.ControllerManager;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one shared list of categories, replaced wholesale by each database read or server answer,
 * and tells every listener after each replacement.
 */
public class CategoryController extends KioskController implements KioskKitCategoriesListener {

	/**
	 * log
	 */
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "CategoryController";

	/**
	 * Context
	 */
	protected Context _context;

	/**
	 * KioskKitController
	 */
	protected KioskKitController _kkControl;

	/**
	 * ControllerManager
	 */
	protected ControllerManager _controllerManager;

	/**
	 * CategoryControllerListener
	 */
	protected CopyOnWriteArrayList<CategoryControllerListener> _categoryControllerListeners;

	/**
	 * list of categories
	 */
	protected List<Category> _categories;

	/**
	 * Currently selected category.
	 */
	protected Category _selectedCategory;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CategoryController(Context context) {
		super(context);

		_context = context;
		// The kiosk controller is a shared instance per context, so requests and callbacks go
		// through the same object as elsewhere.
		_kkControl = KioskKitController.getInstance(_context);
		_controllerManager = ControllerManager.getInstance();
		_categories = new ArrayList<Category>();
		// Copy-on-write lets listeners add or remove themselves while a notification is in
		// progress without breaking the loop.
		_categoryControllerListeners = new CopyOnWriteArrayList<CategoryControllerListener>();
	}

	// //////////////////////////////////////
	// KioskController Contract

	public void initialize(Context context) {
		this._context = context;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {
	}

	// //////////////////////////////////////
	// Categories
	// //////////////////////////////////////

	/**
	 * Get all the persisted categories Triggers onCategoriesUpdated() on
	 * listeners
	 */
	public void getCategoriesFromDB() {
		_categories.clear();
		_categories.addAll(_kkControl.getCategories());
		performCategoriesUpdated();
	}

	/**
	 * Get all the categories from the server Triggers onCategoriesUpdated() on
	 * listeners
	 */
	public void getCategoriesFromWS() {
		// The two zeros are passed through unchanged to the request; this controller receives the
		// answer through onRequestCategoriesGot.
		_kkControl.requestAllCategories(0, 0, this);
	}

	/**
	 * Get stored items for a given category, depending on its type of items :
	 * subcategories, issues or titles.
	 * 
	 * @param categoryId
	 */
	public void getItemsForCategoryFromDB(String categoryId) {
		Category category = _kkControl.getCategoryWithId(categoryId);
		// A category with no match or no type throws here; a type other than the three handled
		// does nothing.
		CategoryTypeOfItems typeOfItems = category.getTypeOfItems();

		if (typeOfItems.equals(CategoryTypeOfItems.CATEGORY)) {
			// The results of these calls are not used here, so this method changes no state and
			// notifies no listener.
			_kkControl.getSubcategoriesForCategory(category);
		} else if (typeOfItems.equals(CategoryTypeOfItems.ISSUE)) {
			_kkControl.getIssuesForCategory(category);
		} else if (typeOfItems.equals(CategoryTypeOfItems.TITLE)) {
			_kkControl.getTitlesForCategory(category);
		}
	}

	/**
	 * Get items of a given category from the server : categories, issues or
	 * titles.
	 * 
	 * @param categoryId
	 */
	public void getItemsForCategoryFromWS(String categoryId) {
		// Replies come back through one of the combined callbacks below, depending on what the
		// server returns.
		_kkControl.requestItemsForCategory(categoryId, 0, 0, false, this);
	}

	// //////////////////////////////////////
	// Notify Listeners

	/**
	 * Notifies listeners with the current categories
	 */
	protected void performCategoriesUpdated() {
		for (CategoryControllerListener listener : _categoryControllerListeners) {
			if (listener != null) {
				listener.onCategoriesUpdated(_categories);
			}
		}
	}

	/**
	 * Notifies listeners with the current categories
	 */
	protected void performIssuesUpdated() {
		// This notifies with the category list, the same as performCategoriesUpdated.
		for (CategoryControllerListener listener : _categoryControllerListeners) {
			if (listener != null) {
				listener.onCategoriesUpdated(_categories);
			}
		}
	}

	/**
	 * Notifies listeners with the current categories
	 */
	protected void performTitlesUpdated() {
		for (CategoryControllerListener listener : _categoryControllerListeners) {
			if (listener != null) {
				listener.onCategoriesUpdated(_categories);
			}
		}
	}

	/**
	 * Notifies listeners with the current categories
	 */
	protected void performCategorySelected() {
		for (CategoryControllerListener listener : _categoryControllerListeners) {
			if (listener != null) {
				listener.onCategoriesUpdated(_categories);
			}
		}
	}

	// //////////////////////////////////////
	// KioskKitListeners
	// //////////////////////////////////////

	/**
	 * Received categories when calling
	 * {@link CategoryController#getCategoriesFromWS}
	 * 
	 */
	@Override
	public void onRequestCategoriesGot(List<Category> categories,
			ConnectionError error) {
		// The error is not checked; a null list throws in addAll, and an empty one clears the
		// current categories.
		_categories.clear();
		_categories.addAll(categories);
		performCategoriesUpdated();
	}

	/**
	 * Received subcategories; replaces the current categories
	 * 
	 */
	@Override
	public void onRequestSubcategoriesGot(List<Category> subcategories,
			ConnectionError error) {
		_categories.clear();
		_categories.addAll(subcategories);
		performCategoriesUpdated();
	}

	@Override
	public void onRequestCategoryByIdGot(Category category,
			ConnectionError error) {

	}

	/**
	 * Received Issues and Categories; the categories, if any, replace the
	 * current ones
	 * 
	 */
	@Override
	public void onRequestIssuesAndCategoriesGot(List<Issue> issues,
			List<Category> categories, ConnectionError error) {
		// An empty or missing category list keeps the current categories, unlike
		// onRequestCategoriesGot, which always replaces them.
		if (categories != null && !categories.isEmpty()) {
			onRequestSubcategoriesGot(categories, error);
		}
	}

	/**
	 * Received Titles and Categories; the categories, if any, replace the
	 * current ones
	 * 
	 */
	@Override
	public void onRequestTitlesAndCategoriesGot(List<Title> titles,
			List<Category> categories, ConnectionError error) {
		if (categories != null && !categories.isEmpty()) {
			onRequestSubcategoriesGot(categories, error);
		}
	}

	/**
	 * Receive Issues and titles and Categories when calling
	 * {@link CategoryController#getItemsForCategoryFromWS}
	 * 
	 */
	@Override
	public void onRequestIssuesAndTitlesAndCategoriesGot(List<Title> titles,
			List<Issue> issues, List<Category> categories, ConnectionError error) {
		if (categories != null && !categories.isEmpty()) {
			onRequestSubcategoriesGot(categories, error);
		}
	}

	@Override
	public void onRequestCategoriesPersisted(List<Category> categories,
			ConnectionError error) {

	}

	@Override
	public void onRequestSubcategoriesPersisted(List<Category> subcategories,
			ConnectionError error) {

	}

	@Override
	public void onRequestCategoryByIdPersisted(Category category,
			ConnectionError error) {

	}

	@Override
	public void onRequestIssuesAndCategoriesPersisted(List<Issue> issues,
			List<Category> categories, ConnectionError error) {

	}

	@Override
	public void onRequestTitlesAndCategoriesPersisted(List<Title> titles,
			List<Category> categories, ConnectionError error) {

	}

	@Override
	public void onRequestIssuesAndTitlesAndCategoriesPersisted(
			List<Title> titles, List<Issue> issues, List<Category> categories,
			ConnectionError error) {

	}

	@Override
	public void onMetadataValuesGot(HashMap<String, Object> matadataValues,
			ConnectionError error) {

	}

	@Override
	public void onIssuesMetadataGot(HashMap<String, Object> matadataValues,
			ConnectionError error) {

	}

	// //////////////////////////////////////
	// Listener
	// //////////////////////////////////////

	/**
	 * Add a {@link CategoryControllerListener}
	 * 
	 * @param categoryControllerListener
	 */
	public void addCategoryControllerListener(
			CategoryControllerListener categoryControllerListener) {
		// Duplicates are ignored, so a listener is notified once per update however often it is
		// added.
		if (!_categoryControllerListeners.contains(categoryControllerListener)) {
			_categoryControllerListeners.add(categoryControllerListener);
		}
	}

	/**
	 * Remove a {@link CategoryControllerListener}
	 * 
	 * @param categoryControllerListener
	 */
	public void removeCategoryControllerListener(
			CategoryControllerListener categoryControllerListener) {
		_categoryControllerListeners.remove(categoryControllerListener);
	}

	// //////////////////////////////////////
	// Getters - Setters
	// //////////////////////////////////////

	/**
	 * Get current {@link CategoryController#_categories}
	 */
	public List<Category> getCategories() {
		// Returns the live list itself; it is cleared and refilled in place on each update, so
		// callers see later changes.
		return _categories;
	}

	/**
	 * Get current {@link CategoryController#_selectedCategory}
	 */
	public Category get_selectedCategory() {
		// Nothing in this class assigns the selection, so this returns null unless a subclass sets
		// it.
		return _selectedCategory;
	}

}
