/*
 * Links one Issue to one Category as a row of the CategoryIssue table, which gives the
 * many-to-many relation between the two. Each row stores only two ids, each in its own indexed
 * foreign column, so lookups from either side can use an index. ORMLite uses the no-argument
 * constructor to build objects for rows it reads. The two-argument constructor is for creating new
 * links in code.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Represents the link between a Category and an Issue object. <br>
 * Extends JoinTable since this class is a join table between two objects. <br>
 * It is also represented as a database object by the DatabaseTable ORM.
 * 
 */
@DatabaseTable(tableName = CategoryIssue.DB_TABLE_NAME)
public class CategoryIssue extends JoinTable implements Serializable
{
    /*------------------------------------------------------------------------------------------------------------------------*
     *---------------------------------------------------- Attributes ----------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/

    private static final long serialVersionUID = 1L;

    /*------------------------------------------------------------------------------------------------------------------------*
     *---------------------------------------------------- Database ----------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/

    public static final String DB_TABLE_NAME = "CategoryIssue";

    /**
     * Stored as the issue's id; when a row is loaded, only that id is filled in the returned Issue
     * until it is refreshed.
     */
    public static final String ISSUE_ID_FIELD_NAME = "issueId";
    @DatabaseField(columnName = ISSUE_ID_FIELD_NAME, index = true, foreign = true)
    private Issue _issue;

    /**
     * Stored as the category's id, under the same column name that CategoryTitle uses for its
     * category side.
     */
    public static final String CATEGORY_ID_FIELD_NAME = "categoryId";
    @DatabaseField(columnName = CATEGORY_ID_FIELD_NAME, index = true, foreign = true)
    private Category _category;
    /*------------------------------------------------------------------------------------------------------------------------*
     *---------------------------------------------------- Constructors --------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/

    /**
     * Creates an instance of CategoryIssue
     */
    public CategoryIssue()
    {
    }

    /**
     * Creates an instance of CategoryIssue
     *
     * @param issue
     * @param category
     */
    public CategoryIssue(Issue issue, Category category)
    {
        // Both references are kept as given, and the row stores only their ids, so each object
        // should already have its id when the link is written to the database.
        _issue = issue;
        _category = category;
    }

    /*------------------------------------------------------------------------------------------------------------------------*
     *---------------------------------------------- Getters / Setters ---------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/

    public Issue getIssue()
    {
        return this._issue;
    }

    /**
     * The parameter shares the field's name, which is why the assignment must go through this.
     */
    public void setIssue(Issue _issue)
    {
        this._issue = _issue;
    }

    public Category getCategory()
    {
        return this._category;
    }

    public void setCategory(Category _category)
    {
        this._category = _category;
    }
}
