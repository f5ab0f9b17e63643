package com.ralvavan.store.inapp.model;

/**
 * An item of the in-app store: its SKU and its price as the store displays it.
 */
public class ItemData {

    private final String _sku;
    private final String _price;

    public ItemData(String sku, String price) {
        _sku = sku;
        // The price is the store's display text, not a number, and is not parsed here.
        _price = price;
    }

    public String getSku() {
        return _sku;
    }

    public String getPrice() {
        return _price;
    }
}
