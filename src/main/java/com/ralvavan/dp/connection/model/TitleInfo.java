/*
 * Reads one title map of the server into read-only fields, passing a default for each key, and
 * turns each map of its products list into a ProductInfo, in list order. KioskKitController builds
 * stored Title rows from it and saves its products alongside.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model used to store a title, built from one title map of the server.
 */
public final class TitleInfo {

    private String _id;
    private String _name;
    private String _description;
    private String _type;
    private String _languageCode;
    private String _periodicity;
    private Date _creationDate;
    private boolean _enable;
    private Map<String, Object> _metadata;
    private List<ProductInfo> _productInfos;

    /**
     * @param title The title map: id, name, description, type, languageCode, periodicity,
     *            creationDate (seconds), enable, metadata, products (the product maps on sale).
     * @param appId The application the title was read for.
     */
    public TitleInfo(Map<String, Object> title, String appId) {
        _id = CollectionsUtils.optStringFromMap(title, "id", null);
        _name = CollectionsUtils.optStringFromMap(title, "name", null);
        _description = CollectionsUtils.optStringFromMap(title, "description", null);
        _type = CollectionsUtils.optStringFromMap(title, "type", null);
        _languageCode = CollectionsUtils.optStringFromMap(title, "languageCode", null);
        _periodicity = CollectionsUtils.optStringFromMap(title, "periodicity", null);
        // The server gives seconds; -1 is the default for an absent key, and any negative value
        // yields a null date.
        long creationDate = CollectionsUtils.optLongFromMap(title, "creationDate", -1);
        // Seconds become milliseconds in long arithmetic, e.g. 1500000000 s gives 1500000000000
        // ms, beyond the int range.
        _creationDate = creationDate < 0 ? null : new Date(creationDate * 1000);
        _enable = CollectionsUtils.optBooleanFromMap(title, "enable", false);
        // The default passed for metadata is an empty map, not null.
        _metadata = CollectionsUtils.optHashMapFromMap(title, "metadata", new HashMap<String, Object>());
        _productInfos = new ArrayList<>();
        // Product maps become ProductInfo objects in the order listed; the default passed for the
        // products key is an empty list.
        for (HashMap<String, Object> product : CollectionsUtils.optHashMapListFromMap(title, "products", new ArrayList<HashMap<String, Object>>())) {
            _productInfos.add(new ProductInfo(product));
        }
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public String getType() {
        return _type;
    }

    public String getLanguageCode() {
        return _languageCode;
    }

    public String getPeriodicity() {
        return _periodicity;
    }

    /**
     * Null when the map had no creation date or a negative one.
     */
    public Date getCreationDate() {
        return _creationDate;
    }

    public boolean isEnable() {
        return _enable;
    }

    public Map<String, Object> getMetadata() {
        return _metadata;
    }

    /**
     * The live list, so changes by the caller reach this title.
     */
    public List<ProductInfo> getProductInfos() {
        return _productInfos;
    }
}
