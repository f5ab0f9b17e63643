package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model used to store a store model: the elements a store screen shows, in order.
 */
public final class StoreModelInfo {

    private String _id;
    private List<StoreElementInfo> _storeElementInfos;

    /**
     * @param storeModel The store model map: id, elements (list of element maps).
     */
    public StoreModelInfo(HashMap<String, Object> storeModel) {
        _id = CollectionsUtils.optStringFromMap(storeModel, "id", null);
        _storeElementInfos = new ArrayList<>();
        // A missing elements list gives an empty model; the server's order is kept.
        for (Map<String, Object> element : CollectionsUtils.optHashMapListFromMap(storeModel, "elements", new ArrayList<HashMap<String, Object>>())) {
            _storeElementInfos.add(new StoreElementInfo(element));
        }
    }

    public String getId() {
        return _id;
    }

    public List<StoreElementInfo> getStoreElementInfos() {
        // Returns the held list, so changing it changes this model.
        return _storeElementInfos;
    }
}
