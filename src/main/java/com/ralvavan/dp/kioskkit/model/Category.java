/*
 * Holds one category from the server's category tree and maps it to the Category table through
 * ORMLite annotations. Plain fields are stored as they are. Lists, the metadata map and the
 * item-type enum are stored in a simpler form, either JSON text or an int code. The getters turn
 * that form back into objects on first use and cache the result in a field that has no column.
 * Each row points to its parent through an indexed foreign column, and the subcategory collection
 * that ORMLite fills follows that link the other way.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.utils.JSONUtils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Represents a Category. The server stock the categories in a tree, that why this object have a parent and children. <br>
 * It is also represented as a database object by the DatabaseTable ORM.
 * 
 */
@DatabaseTable(tableName = Category.DB_TABLE_NAME)
public final class Category implements Serializable
{
    /*------------------------------------------------------------------------------------------------------------------------*
     *---------------------------------------------------- Attributes ----------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/

    private static final long serialVersionUID = 1L;

    /*------------------------------------------------------------------------------------------------------------------------*
     *---------------------------------------------------- Database ----------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/

    public static final String DB_TABLE_NAME = "Category";

    /**
     * ORMLite does not generate this key, so the value given to setId is what identifies the row;
     * two Category objects with the same id map to the same row.
     */
    public static final String ID_FIELD_NAME = "id";
    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    private String _id;

    public static final String NAME_FIELD_NAME = "name";
    @DatabaseField(columnName = NAME_FIELD_NAME)
    private String _name;

    public static final String DESCRIPTION_FIELD_NAME = "description";
    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME)
    private String _description;

    public static final String HEADER_TEXT_FIELD_NAME = "headerText";
    @DatabaseField(columnName = HEADER_TEXT_FIELD_NAME)
    private String _headerText;

    /**
     * Image ids are persisted only as the text in _imagesIdsString, read as a JSON array by
     * JSONUtils; _imageIdsList has no column and is rebuilt from that text by getImagesIds after a
     * load.
     */
    public static final String IMAGES_IDS_FIELD_NAME = "imagesIds";
    private List<String> _imageIdsList;
    @DatabaseField(columnName = IMAGES_IDS_FIELD_NAME)
    private String _imagesIdsString;

    /**
     * The item type is persisted as the int code in _typeOfItems; _categoryTypeOfItems has no
     * column and is filled either lazily by getTypeOfItems or directly by setTypeOfItems.
     */
    public static final String TYPE_OF_ITEMS_FIELD_NAME = "typeOfItems";
    private CategoryTypeOfItems _categoryTypeOfItems;
    @DatabaseField(columnName = TYPE_OF_ITEMS_FIELD_NAME)
    private int _typeOfItems;

    /**
     * Same layout as the image ids: a persisted JSON array string plus an unpersisted list derived
     * from it by getHeaderImagesIds.
     */
    public static final String HEADER_IMAGES_IDS_FIELD_NAME = "headerImagesIds";
    private List<String> _headerImageIdsList;
    @DatabaseField(columnName = HEADER_IMAGES_IDS_FIELD_NAME)
    private String _headerImagesIdsString;

    /**
     * Both counts are plain stored values; nothing in this class recomputes them from
     * _subcategories or from any linked items.
     */
    public static final String SUBCATEGORIES_COUNT_FIELD_NAME = "subcategoriesCount";
    @DatabaseField(columnName = SUBCATEGORIES_COUNT_FIELD_NAME)
    private int _subcategoriesCount;

    public static final String ITEMS_COUNT_FIELD_NAME = "itemsCount";
    @DatabaseField(columnName = ITEMS_COUNT_FIELD_NAME)
    private int _itemsCount;

    /**
     * Metadata is persisted as a JSON object string, and getMetaDatas turns it into the _metadatas
     * map on first use.
     */
    public static final String METADATA_FIELD_NAME = "metadata";
    private HashMap<String, Object> _metadatas;
    @DatabaseField(columnName = METADATA_FIELD_NAME)
    private String _metadatasString;

    /**
     * ORMLite fills this lazy collection when the row is loaded through a DAO. It reads the child
     * rows, those whose parent column holds this id, only when the collection is iterated. A
     * Category built by hand keeps null here until setSubcategories is called.
     */
    public static final String CATEGORIES_FIELD_NAME = "categories";
    @ForeignCollectionField(columnName = CATEGORIES_FIELD_NAME, eager = false)
    private ForeignCollection<Category> _subcategories;

    /**
     * The parent is stored as its id in an indexed column, the column that the subcategories
     * collection queries; after a plain load, only the parent's id is filled in the returned
     * object until it is refreshed.
     */
    public static final String CATEGORY_PARENT_ID_FIELD_NAME = "categoryParentId";
    @DatabaseField(columnName = CATEGORY_PARENT_ID_FIELD_NAME, index = true, foreign = true)
    protected Category _categoryParent; 
    
    private List<Issue> _issues;
    private List<Title> _titles;

    /*------------------------------------------------------------------------------------------------------------------------*
     *-------------------------------------------------- Public Methods --------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/

    /**
     * @return the _id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * @param id the _id to set
     */
    public void setId(String id)
    {
        this._id = id;
    }

    /**
     * @return the _name
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @param name the _name to set
     */
    public void setName(String name)
    {
        this._name = name;
    }

    /**
     * @return the _description
     */
    public String getDescription()
    {
        return _description;
    }

    /**
     * @param description the _description to set
     */
    public void setDescription(String description)
    {
        this._description = description;
    }

    /**
     * @return the _headerText
     */
    public String getHeaderText()
    {
        return _headerText;
    }

    /**
     * @param headerText the _headerText to set
     */
    public void setHeaderText(String headerText)
    {
        this._headerText = headerText;
    }

    /**
     * @return the _imagesIdsString
     */
    public String getImagesIdsString()
    {
        return _imagesIdsString;
    }

    /**
     * @param imagesIdsString the _imagesIdsString to set
     */
    public void setImagesIdsString(String imagesIdsString)
    {
        this._imagesIdsString = imagesIdsString;
    }

    /**
     * @return the _typeOfItems
     */
    public CategoryTypeOfItems getTypeOfItems()
    {
        // The enum is derived once from the stored code and then cached; for example, a row read
        // with typeOfItems 2 resolves through CategoryTypeOfItems.valueOf(2) on the first call and
        // returns the cached value on later calls.
        if (_categoryTypeOfItems == null) {
            _categoryTypeOfItems = CategoryTypeOfItems.valueOf(_typeOfItems);
        }
        return _categoryTypeOfItems;
    }

    /**
     * @param categoryTypeOfItems the type of items to set
     */
    public void setTypeOfItems(CategoryTypeOfItems categoryTypeOfItems)
    {
        // Setting the enum updates the cached value and the stored code together, so the two
        // agree; a null argument throws NullPointerException at getCode after the cache has
        // already been set to null.
        _categoryTypeOfItems = categoryTypeOfItems;
        this._typeOfItems = categoryTypeOfItems.getCode();
    }

    /**
     * @return the _headerImagesIdsString
     */
    public String getHeaderImagesIdsString()
    {
        return _headerImagesIdsString;
    }

    /**
     * @param headerImagesIdsString the _headerImagesIdsString to set
     */
    public void setHeaderImagesIdsString(String headerImagesIdsString)
    {
        this._headerImagesIdsString = headerImagesIdsString;
    }

    /**
     * @return the _subcategoriesCount
     */
    public int getSubcategoriesCount()
    {
        return _subcategoriesCount;
    }

    /**
     * @param subcategoriesCount the _subcategoriesCount to set
     */
    public void setSubcategoriesCount(int subcategoriesCount)
    {
        this._subcategoriesCount = subcategoriesCount;
    }

    /**
     * @return the _itemsCount
     */
    public int getItemsCount()
    {
        return _itemsCount;
    }

    /**
     * @param itemsCount the _itemsCount to set
     */
    public void setItemsCount(int itemsCount)
    {
        this._itemsCount = itemsCount;
    }

    /**
     * @return the _metadatasString
     */
    public String getMetaDatasString()
    {
        return _metadatasString;
    }

    /**
     * @param metadatasString the _metadatasString to set
     */
    public void setMetaDatasString(String metadatasString)
    {
        this._metadatasString = metadatasString;
    }

    /**
     * @return the _subcategories
     */
    public ForeignCollection<Category> getSubcategories()
    {
        return _subcategories;
    }

    /**
     * @param subcategories the _subcategories to set
     */
    public void setSubcategories(ForeignCollection<Category> subcategories)
    {
        this._subcategories = subcategories;
    }

    /**
     * @return the _categoryParent
     */
    public Category getCategoryParent()
    {
        return _categoryParent;
    }

    /**
     * @param categoryParent the _categoryParent to set
     */
    public void setCategoryParent(Category categoryParent)
    {
        this._categoryParent = categoryParent;
    }

    /**
     * @return the _imageIdsList
     */
    public List<String> getImagesIds()
    {
        // Built on the first call and reused afterwards, so every caller gets the same list
        // object; calling setImagesIdsString later does not rebuild it.
        if(_imageIdsList == null)
        {
            // A missing string and the text "null" in any letter case are both treated as having
            // no images.
            if(_imagesIdsString != null && !_imagesIdsString.equalsIgnoreCase("null"))
            {
                _imageIdsList = JSONUtils.createListFromJsonArray(_imagesIdsString);
            }
            else
            {
                // An empty list is returned instead of null, so callers can iterate without a null
                // check.
                _imageIdsList = new ArrayList<String>();
            }
        }
        return _imageIdsList;
    }

    /**
     * @return the _headerImageIdsList
     */
    public List<String> getHeaderImagesIds()
    {
        // Follows the same build-once rules as getImagesIds, using the header image string
        // instead.
        if(_headerImageIdsList == null)
        {
            if(_headerImagesIdsString != null && !_headerImagesIdsString.equalsIgnoreCase("null"))
            {
                _headerImageIdsList = JSONUtils.createListFromJsonArray(_headerImagesIdsString);
            }
            else
            {
                _headerImageIdsList = new ArrayList<String>();
            }
        }
        return _headerImageIdsList;
    }

    /**
     * @return the _metadatas
     */
    public HashMap<String, Object> getMetaDatas()
    {
        if(_metadatas == null)
        {
            // As with the id lists, a null string or the text "null" gives an empty map; anything
            // else is parsed by JSONUtils into a map that is cached for later calls.
            if(_metadatasString != null && !_metadatasString.equalsIgnoreCase("null"))
            {
                _metadatas = JSONUtils.dictionaryWithJSONString(_metadatasString);
            }
            else
            {
                _metadatas = new HashMap<String, Object>();
            }
        }
        return _metadatas;
    }

    /*------------------------------------------------------------------------------------------------------------------------*
     *-------------------------------------------------- Object Methods --------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/

    @Override
    public String toString()
    {
        // Prints the cached metadata map, not the stored string, so metadata shows as null until
        // getMetaDatas has been called once.
        StringBuilder sb = new StringBuilder();
        sb.append("{Category");
        sb.append(" id:").append(_id);
        sb.append(" name:").append(_name);
        sb.append(" metadatas:").append(_metadatas);
        sb.append("}");
        return sb.toString();
    }
}
