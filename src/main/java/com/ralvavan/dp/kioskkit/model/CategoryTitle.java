/*
 * Links one Title to one Category as a row of the CategoryTitle table, which gives the
 * many-to-many relation between titles and categories. A row holds just the two ids, each in its
 * own indexed foreign column, so queries by title or by category can use an index. ORMLite fills
 * objects created by the no-argument constructor when reading rows. The two-argument constructor
 * is for building new links before they are saved.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Represents the link between a Category and a Title object. <br>
 * Extends JoinTable since this class is a join table between two objects. <br>
 * It is also represented as a database object by the DatabaseTable ORM.
 * 
 */
@DatabaseTable(tableName = CategoryTitle.DB_TABLE_NAME)
public class CategoryTitle extends JoinTable implements Serializable
{
    /*------------------------------------------------------------------------------------------------------------------------*
     *---------------------------------------------------- Attributes ----------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/

    private static final long serialVersionUID = 1L;

    /*------------------------------------------------------------------------------------------------------------------------*
     *---------------------------------------------------- Database ----------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/

    public static final String DB_TABLE_NAME = "CategoryTitle";

    /**
     * Holds the title's id in the row; after a load, only that id is populated in the returned
     * Title unless it is refreshed.
     */
    public static final String TITLE_ID_FIELD_NAME = "titleId";
    @DatabaseField(columnName = TITLE_ID_FIELD_NAME, index = true, foreign = true)
    private Title _title;

    /**
     * Holds the category's id, in a column named like the category column of CategoryIssue.
     */
    public static final String CATEGORY_ID_FIELD_NAME = "categoryId";
    @DatabaseField(columnName = CATEGORY_ID_FIELD_NAME, index = true, foreign = true)
    private Category _category;
    /*------------------------------------------------------------------------------------------------------------------------*
     *---------------------------------------------------- Constructors --------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/

    /**
     * Creates an instance of CategoryTitle
     */
    public CategoryTitle()
    {
    }

    /**
     * Creates an instance of CategoryTitle
     *
     * @param title
     * @param category
     */
    public CategoryTitle(Title title, Category category)
    {
        // The given objects are kept as they are, and only their ids reach the row, so both should
        // have ids before the link is created in the database.
        _title = title;
        _category = category;
    }

    /*------------------------------------------------------------------------------------------------------------------------*
     *---------------------------------------------- Getters / Setters ---------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/

    public Title getTitle()
    {
        return this._title;
    }

    /**
     * The parameter has the same name as the field, so this is needed to reach the field.
     */
    public void setTitle(Title _title)
    {
        this._title = _title;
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
