package com.ralvavan.dp.connection.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Model for a category
 */
public class CategoryInfo{

    private String _categoryId;
    private String _name;
    private String _desc;

    private int _itemsCount;
    private int _subcategoriesCount;

    private String _kind;

    private String _thumbnailHighResolution;
    private String _thumbnailLowResolution;

    private String _typeOfItems;
    private String _imagesIds;
    private String _headerImagesIds;
    private String _headerText;

    private Map<String, String> _metadata;

    /**
     *
     * @return the category Id
     */
    public String getCategoryId() {
        return _categoryId;
    }

    /**
     * Method used to set the category Id.
     * @param _categoryId
     */
    public void setCategoryId(String _categoryId) {
        this._categoryId = _categoryId;
    }

    /**
     *
     * @return the category name
     */
    public String getName() {
        return _name;
    }

    /**
     * Method used to set the category name.
     * @param _name
     */
    public void setName(String _name) {
        this._name = _name;
    }

    /**
     *
     * @return the category description
     */
    public String getDescription() {
        return _desc;
    }

    /**
     * Method used to set a category description.
     * @param _desc
     */
    public void setDescription(String _desc) {
        this._desc = _desc;
    }

    /**
     *
     * @return the number of Issues of the current category
     */
    public int getItemsCount() {
        return _itemsCount;
    }

    /**
     * Method used to set the number of issues of the current category.
     * @param _itemsCount
     */
    public void setItemsCount(int _itemsCount) {
        this._itemsCount = _itemsCount;
    }

    /**
     *
     * @return the kind of category
     */
    public String getKind() {
        return _kind;
    }

    /**
     * Method used to set a kind of category.
     * @param _kind
     */
    public void setKind(String _kind) {
        this._kind = _kind;
    }

    /**
     *
     * @return the number of sub category of the current category
     */
    public int getSubcategoriesCount() {
        return _subcategoriesCount;
    }

    /**
     * Method used to set the number of sub-category.
     * @param _subcategoriesCount
     */
    public void setSubcategoriesCount(int _subcategoriesCount) {
        this._subcategoriesCount = _subcategoriesCount;
    }

    /**
     *
     * @return the HD thumbnail of the category
     */
    public String getThumbnailHighResolution() {
        return _thumbnailHighResolution;
    }

    /**
     * Method used to set a HD thumbnail.
     * @param _thumbnailHighResolution
     */
    public void setThumbnailHighResolution(String _thumbnailHighResolution) {
        this._thumbnailHighResolution = _thumbnailHighResolution;
    }

    /**
     *
     * @return the LD thumbnail of the category
     */
    public String getThumbnailLowResolution() {
        return _thumbnailLowResolution;
    }

    /**
     * Method used to set a LD thumbnail.
     * @param _thumbnailLowResolution
     */
    public void setThumbnailLowResolution(String _thumbnailLowResolution) {
        this._thumbnailLowResolution = _thumbnailLowResolution;
    }

    /**
     *
     * @return the type of Items of the category
     */
    public String getTypeOfItems() {
        return _typeOfItems;
    }

    /**
     * Method used to set the types of Items of a category.
     * @param _typeOfItems
     */
    public void setTypeOfItems(String _typeOfItems) {
        this._typeOfItems = _typeOfItems;
    }

    /**
     *
     * @return the images Ids of the category
     */
    public String getImagesIds() {
        return _imagesIds;
    }

    /**
     * Method used to set the images Ids
     * @param _imagesIds
     */
    public void setImagesIds(String _imagesIds) {
        this._imagesIds = _imagesIds;
    }

    /**
     *
     * @return the header images Ids of the category
     */
    public String getHeaderImagesIds() {
        return _headerImagesIds;
    }

    /**
     * Method used to set the header images Ids
     * @param _headerImagesIds
     */
    public void setHeaderImagesIds(String _headerImagesIds) {
        this._headerImagesIds = _headerImagesIds;
    }

    /**
     *
     * @return the header text of a category
     */
    public String getHeaderText() {
        return _headerText;
    }

    /**
     * Method used to set the header text of a category
     * @param _headerText
     */
    public void setHeaderText(String _headerText) {
        this._headerText = _headerText;
    }

    /**
     *
     * @return the metadata
     */
    public Map<String, String> getMetadata() {
        return _metadata;
    }

    /**
     * Method used to set the metadata
     * @param _metadata
     */
    public void setMetadata(Map<String, String> _metadata) {
        this._metadata = _metadata;
    }

    /**
     * Constructor used to create a CategoryInfo object from a MAP.
     * @param category the Map<String, Object> containing all needed information in order to create the informations about a category
     */
    public CategoryInfo(Map<String, Object> category) {
        // A null map leaves every field at its default: null strings, zero counts and null
        // metadata.
        if(category != null) {
            // Each string field is set only when its key is present. A present key with a null
            // value stores null, and a value that is not a String throws ClassCastException.
            if(category.containsKey("id"))
                this._categoryId = (String) category.get("id");
            if(category.containsKey("name"))
                this._name = (String) category.get("name");
            if(category.containsKey("description"))
                this._desc = (String) category.get("description");

            // Counts default to 0 when the key is missing, the value is null, or the value is
            // neither Double nor Integer. A Long or a String here is silently ignored.
            this._itemsCount = 0;
            if(category.containsKey("itemsCount")){
                Object value = category.get("itemsCount");
                if(value != null) {
                    // Numbers parsed from JSON often arrive as Double. intValue truncates toward
                    // zero, so 12.9 gives 12, and values beyond the int range clamp to
                    // Integer.MAX_VALUE or MIN_VALUE.
                    if (value instanceof Double)
                        this._itemsCount = ((Double) category.get("itemsCount")).intValue();
                    else if(value instanceof Integer)
                        this._itemsCount = (Integer) category.get("itemsCount");
                }
            }

            // Same rules as itemsCount: Double is truncated, Integer is used as is, and anything
            // else leaves 0.
            this._subcategoriesCount = 0;
            if(category.containsKey("subcategoriesCount")) {
                Object value = category.get("subcategoriesCount");
                if(value != null) {
                    if (value instanceof Double)
                        this._subcategoriesCount = ((Double) category.get("subcategoriesCount")).intValue();
                    else if(value instanceof Integer)
                        this._subcategoriesCount = (Integer) category.get("subcategoriesCount");
                }
            }

            if(category.containsKey("kind"))
                this._kind = (String) category.get("kind");
            if(category.containsKey("thumbnailHighResolution"))
                this._thumbnailHighResolution = (String) category.get("thumbnailHighResolution");
            if(category.containsKey("thumbnailLowResolution"))
                this._thumbnailLowResolution = (String) category.get("thumbnailLowResolution");
            if(category.containsKey("typeOfItems"))
                this._typeOfItems = (String) category.get("typeOfItems");
            if(category.containsKey("imagesIds"))
                this._imagesIds = (String) category.get("imagesIds");
            // The header text is not read from the map, so it stays null unless setHeaderText is
            // called.
            if(category.containsKey("headerImagesIds"))
                this._headerImagesIds = (String) category.get("headerImagesIds");
            // This is read without a key check, so a missing key gives null metadata. A map value
            // that is not a HashMap throws ClassCastException, and the map is stored by reference,
            // not copied.
            this._metadata = (HashMap) category.get("metadata");
        }
    }

}
