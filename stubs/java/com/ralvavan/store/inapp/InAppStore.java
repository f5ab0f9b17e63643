// Stand-in for the device's in-app billing store (Google Play, or Amazon when the market is "4"): it knows the prices a test gives it, and no other: a purchase asked for is not made.
package com.ralvavan.store.inapp;

import com.ralvavan.dp.connection.ConnectionGlobals;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-app store of the device. Its catalogue is empty: a SKU has a price only once a test's own
 * call sets one.
 */
public final class InAppStore {

    private static final Map<String, String> sPrices = new ConcurrentHashMap<String, String>();

    private InAppStore() {
    }

    /**
     * @return The name the store shows to users.
     */
    public static String getDisplayName() {
        return "4".equals(ConnectionGlobals.MARKET_TYPE_ID) ? "Amazon Appstore" : "Google Play";
    }

    /**
     * @return Whether the store can give back the purchases of the user (it finds none here).
     */
    public static boolean canRestoreTransactions() {
        return true;
    }

    /**
     * Sets the price the store displays for a SKU: only a test's own call does.
     */
    public static void setPrice(String sku, String price) {
        sPrices.put(sku, price);
    }

    /**
     * @return The prices of the SKUs the store knows among the ones asked for.
     */
    public static Map<String, String> getPrices(Set<String> skus) {
        Map<String, String> prices = new HashMap<String, String>();
        for (String sku : skus) {
            if (sPrices.containsKey(sku)) {
                prices.put(sku, sPrices.get(sku));
            }
        }
        return prices;
    }

    /**
     * Asks the store for the purchase of a SKU, or for the one made before.
     *
     * @return The receipt of the purchase: null, the SKU is not bought.
     */
    public static String getPurchaseReceipt(String sku) {
        return null;
    }
}
