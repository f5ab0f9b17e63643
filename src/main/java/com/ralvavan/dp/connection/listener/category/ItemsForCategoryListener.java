package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Listener for tasks on specific category
 */
public interface ItemsForCategoryListener {

    /**
     * Called when items for category have been retrieved.
     * @param issueInfoList List of issues
     * @param categoryInfoList List of categories
     * @param filterInfo Filter informations, can be null
     */
    void onIssuesForCategoryFinished(List<IssueInfo> issueInfoList, final List<CategoryInfo> categoryInfoList, final HashMap<String, Object> filterInfo, final ConnectionError error);

    /**
     * Called when titles for category have been retrieved.
     * @param titleInfoList List of titles
     * @param categoryInfoList List of categories
     * @param filterInfo Filter informations, can be null
     */
    void onTitlesForCategoryFinished(List<TitleInfo> titleInfoList, final List<CategoryInfo> categoryInfoList, final HashMap<String, Object> filterInfo, final ConnectionError error);

    /**
     * Called when titles and issues for category have been retrieved.
     * @param titleInfoList List of titles
     * @param issueInfoList List of issues
     * @param categoryInfoList List of categories
     * @param filterInfo Filter informations, can be null
     */
    void onTitlesAndIssuesForCategoryFinished(List<TitleInfo> titleInfoList, List<IssueInfo> issueInfoList, final List<CategoryInfo> categoryInfoList, final HashMap<String, Object> filterInfo, final ConnectionError error);

    /**
     * Called when sub-categories for category have been retrieved.
     * @param categoryInfoList List of sub-categories
     * @param filterInfo Filter informations, can be null
     */
    void onSubcategoriesForCategoryFinished(List<CategoryInfo> categoryInfoList, final HashMap<String, Object> filterInfo, final ConnectionError error);

}
