package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.HashMap;
import java.util.List;

/**
 * Represents an interface used by the ConnectionServices when communicating on categories related to the kiosk.
 * <p>
 * The ClientServices class get the appropriate Category and send to this class via its onRequestCategoriesGot() method or onRequestCategoryByIdGot(). <br>
 * Use this class to get informations related to the server's categories through the ClientServices class.<br>
 * <p/>
 * 
 */
public interface KioskKitCategoriesListener
{
    /**
     * Method called after calling on ClientServices.getAllCategories() method.<br>
     * Don't forget to test the ConnectionError object in case of error.
     * 
     * @param listCategories List of Category sent by the ClientServices class
     * @param connectionError ConnectionError sent by the ClientServices class if error occurred.
     */
    void onRequestCategoriesGot(List<Category> listCategories, ConnectionError connectionError);

    /**
     * Method called after calling on ClientServices.getCategoryById() method.<br>
     * Don't forget to test the ConnectionError object in case of error.
     * 
     * @param category Category sent by the ClientServices class
     * @param connectionError ConnectionError sent by the ClientServices class if error occurred.
     */
    void onRequestCategoryByIdGot(Category category, ConnectionError connectionError);

    /**
     * Method called after calling on ClientServices.getSubcategories() method.<br>
     * Don't forget to test the ConnectionError object in case of error.
     *
     * @param listSubCategories List of Category sent by the ClientServices class
     * @param connectionError ConnectionError sent by the ClientServices class if error occurred.
     */
    void onRequestSubcategoriesGot(List<Category> listSubCategories, ConnectionError connectionError);
    
    /**
     * Method called after calling on ClientServices.getIssuesAndCategories() method.<br>
     * Don't forget to test the ConnectionError object in case of error.
     * 
     * @param listIssues List of Issue sent by the ClientServices class
     * @param listCategories List of Category sent by the ClientServices class
     * @param connectionError ConnectionError sent by the ClientServices class if error occurred.
     */
    void onRequestIssuesAndCategoriesGot(List<Issue> listIssues, List<Category> listCategories, ConnectionError connectionError);

    /**
     * Method called after calling on ClientServices.getTitlesAndCategories() method.<br>
     * Don't forget to test the ConnectionError object in case of error.
     * 
     * @param listTitles List of Title sent by the ClientServices class
     * @param listCategories List of Category sent by the ClientServices class
     * @param connectionError ConnectionError sent by the ClientServices class if error occurred.
     */
    void onRequestTitlesAndCategoriesGot(List<Title> listTitles, List<Category> listCategories, ConnectionError connectionError);
    
    /**
     * Method called after calling on ClientServices.getIssuesAndTitlesAndCategories() method.<br>
     * Don't forget to test the ConnectionError object in case of error.
     * 
     * @param listTitles List of Title sent by the ClientServices class
     * @param listIssues List of Issue sent by the ClientServices class
     * @param listCategories List of Category sent by the ClientServices class
     * @param connectionError ConnectionError sent by the ClientServices class if error occurred.
     */
    void onRequestIssuesAndTitlesAndCategoriesGot(List<Title> listTitles, List<Issue> listIssues, List<Category> listCategories, ConnectionError connectionError);

    /**
     * Delivers a map of metadata values built from the server response. Check the ConnectionError
     * before reading the map, as with the other callbacks, because on error the map may hold
     * nothing useful.
     */
    void onMetadataValuesGot(HashMap<String, Object> mapValues, ConnectionError connectionError);

    /**
     * Delivers issue metadata as a map whose values are lists, keyed by String. Check the
     * ConnectionError first; the shape of each list is set by the caller that builds the map.
     */
    void onIssuesMetadataGot(HashMap<String, Object> mapOfLists, ConnectionError connectionError);

/*------------------------------------------------------------------------------------------------------------------------*
 *--------------------------------------------------- Persistence ----------------------------------------------------------*
 *------------------------------------------------------------------------------------------------------------------------*/

    /**
     * Method called after calling on ClientServices.getAllCategories() method.<br>
     * Don't forget to test the ConnectionError object in case of error.
     *
     * @param listCategories List of Category sent by the ClientServices class
     * @param connectionError ConnectionError sent by the ClientServices class if error occurred.
     */
    void onRequestCategoriesPersisted(List<Category> listCategories, ConnectionError connectionError);

    /**
     * Method called after calling on ClientServices.getCategoryById() method.<br>
     * Don't forget to test the ConnectionError object in case of error.
     *
     * @param category Category sent by the ClientServices class
     * @param connectionError ConnectionError sent by the ClientServices class if error occurred.
     */
    void onRequestCategoryByIdPersisted(Category category, ConnectionError connectionError);

    /**
     * Method called after calling on ClientServices.getSubcategories() method.<br>
     * Don't forget to test the ConnectionError object in case of error.
     *
     * @param listSubCategories List of Category sent by the ClientServices class
     * @param connectionError ConnectionError sent by the ClientServices class if error occurred.
     */
    void onRequestSubcategoriesPersisted(List<Category> listSubCategories, ConnectionError connectionError);

    /**
     * Method called after calling on ClientServices.getIssuesAndCategories() method.<br>
     * Don't forget to test the ConnectionError object in case of error.
     *
     * @param listIssues List of Issue sent by the ClientServices class
     * @param listCategories List of Category sent by the ClientServices class
     * @param connectionError ConnectionError sent by the ClientServices class if error occurred.
     */
    void onRequestIssuesAndCategoriesPersisted(List<Issue> listIssues, List<Category> listCategories, ConnectionError connectionError);

    /**
     * Method called after calling on ClientServices.getTitlesAndCategories() method.<br>
     * Don't forget to test the ConnectionError object in case of error.
     *
     * @param listTitles List of Title sent by the ClientServices class
     * @param listCategories List of Category sent by the ClientServices class
     * @param connectionError ConnectionError sent by the ClientServices class if error occurred.
     */
    void onRequestTitlesAndCategoriesPersisted(List<Title> listTitles, List<Category> listCategories, ConnectionError connectionError);

    /**
     * Method called after calling on ClientServices.getIssuesAndTitlesAndCategories() method.<br>
     * Don't forget to test the ConnectionError object in case of error.
     *
     * @param listTitles List of Title sent by the ClientServices class
     * @param listIssues List of Issue sent by the ClientServices class
     * @param listCategories List of Category sent by the ClientServices class
     * @param connectionError ConnectionError sent by the ClientServices class if error occurred.
     */
    void onRequestIssuesAndTitlesAndCategoriesPersisted(List<Title> listTitles, List<Issue> listIssues, List<Category> listCategories, ConnectionError connectionError);
}
