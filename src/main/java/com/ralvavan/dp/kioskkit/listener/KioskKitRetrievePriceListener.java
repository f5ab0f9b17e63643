package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.ItemData;

import java.util.List;

/**
 * Answer of a price look-up in the in-app store.
 */
public interface KioskKitRetrievePriceListener
{
    /**
     * @param prices The SKUs the store knows, with their prices.
     * @param error Never null; its type is NoError on success.
     */
    void onPricesRetrieved(List<ItemData> prices, ConnectionError error);
}
