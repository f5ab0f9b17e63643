/*
 * Reads one product map of the server into read-only fields through the CollectionsUtils opt
 * readers, passing a default for each key: null for the strings, an empty list for
 * typeOfIssueFiltered and 0 for the kind. TitleInfo builds one per entry of its products list, and
 * KioskKitController.saveTitles turns each into a stored Product, matched by product id.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Model used to store a product of a title (an issue or a subscription on sale), built from one
 * product map of the server.
 */
public final class ProductInfo {

    private String _productId;
    private String _label;
    private String _sku;
    private String _subscriptionInterval;
    private String _type;
    private String _typeOfIssue;
    private List<String> _typeOfIssueFiltered;
    private ConnectionGlobals.ProductKind _productKind;

    /**
     * @param product The product map: id, label, sku, subscriptionInterval, type, typeOfIssue,
     *            typeOfIssueFiltered (list), kind (see {@link ConnectionGlobals.ProductKind}).
     */
    public ProductInfo(HashMap<String, Object> product) {
        _productId = CollectionsUtils.optStringFromMap(product, "id", null);
        _label = CollectionsUtils.optStringFromMap(product, "label", null);
        _sku = CollectionsUtils.optStringFromMap(product, "sku", null);
        _subscriptionInterval = CollectionsUtils.optStringFromMap(product, "subscriptionInterval", null);
        _type = CollectionsUtils.optStringFromMap(product, "type", null);
        _typeOfIssue = CollectionsUtils.optStringFromMap(product, "typeOfIssue", null);
        _typeOfIssueFiltered = CollectionsUtils.optStringListFromMap(product, "typeOfIssueFiltered", new ArrayList<String>());
        // The kind arrives as an int, 0 by default, and getProductKind maps that number to the
        // enum constant.
        _productKind = ConnectionGlobals.ProductKind.getProductKind(CollectionsUtils.optIntFromMap(product, "kind", 0));
    }

    /**
     * KioskKitController looks up the stored Product by this id, to update it rather than create a
     * new one.
     */
    public String getProductId() {
        return _productId;
    }

    public String getLabel() {
        return _label;
    }

    public String getSku() {
        return _sku;
    }

    public String getSubscriptionInterval() {
        return _subscriptionInterval;
    }

    public String getType() {
        return _type;
    }

    public String getTypeOfIssue() {
        return _typeOfIssue;
    }

    /**
     * Returns the stored list itself, so a caller's edits change this product.
     */
    public List<String> getTypeOfIssueFiltered() {
        return _typeOfIssueFiltered;
    }

    public ConnectionGlobals.ProductKind getProductKind() {
        return _productKind;
    }
}
