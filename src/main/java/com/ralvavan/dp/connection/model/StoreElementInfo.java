package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.Map;

/**
 * Model used to store one element of a store model, built from one element map of the server.
 */
public final class StoreElementInfo {

    /**
     * What an element shows; the server's "type" value is the constant's name, case ignored.
     */
    public enum StoreElementType {
        /**
         * A new server type needs a constant whose name matches it; other values read as UNKNOWN.
         */
        UNKNOWN, TITLE, ISSUE, CATEGORY, FEATURED
    }

    private String _id;
    private StoreElementType _type;

    /**
     * @param element The element map: id, type.
     */
    public StoreElementInfo(Map<String, Object> element) {
        _id = CollectionsUtils.optStringFromMap(element, "id", null);
        // A missing type defaults to "", which matches no constant, so the element stays UNKNOWN.
        String type = CollectionsUtils.optStringFromMap(element, "type", "");
        _type = StoreElementType.UNKNOWN;
        for (StoreElementType elementType : StoreElementType.values()) {
            // Names are distinct, so at most one constant matches; "unknown" from the server also
            // gives UNKNOWN.
            if (elementType.name().equalsIgnoreCase(type)) {
                _type = elementType;
            }
        }
    }

    public String getId() {
        return _id;
    }

    public StoreElementType getType() {
        return _type;
    }
}
