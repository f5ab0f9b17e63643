package com.ralvavan.dp.kioskwidgets.subscriptions;

import android.content.Context;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.inapp.InAppStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The subscriptions that the titles sell through the in-app store: their prices, and those the
 * store has a purchase of, given to the account on the publishing server.
 */
public class SubscriptionController {

    private Context _context;
    private final List<Product> _products = new ArrayList<Product>();

    public SubscriptionController(Context context) {
        // Only the application context is kept, so this controller holds no activity.
        _context = context.getApplicationContext();
    }

    /**
     * Takes the products of the titles stored, once the kiosk kit is initialized.
     */
    public void initialize(Context context) {
        _context = context.getApplicationContext();
        // Cleared first, so calling initialize again does not add the products twice.
        _products.clear();
        for (Title title : KioskKitController.getInstance(_context).getTitles()) {
            _products.addAll(title.getProducts());
        }
    }

    /**
     * Asks the store for the prices of the products, and gives the account each subscription that
     * the store has a purchase of and the account has not yet.
     */
    public void refreshProducts() {
        // A set, so a SKU shared by several products is priced once.
        Set<String> skus = new HashSet<String>();
        for (final Product product : _products) {
            skus.add(product.getSku());
            String receipt = InAppStore.getPurchaseReceipt(product.getSku());
            // Only a purchase the store knows and the account lacks is sent. A failure leaves the
            // product unsubscribed, so the next refresh sends it again.
            if (receipt != null && !product.isSubscribed()) {
                ConnectionHelper.getInstance(_context).addSubscriptionToCurrentAccount(product.getId(), product.getTitle().getId(), receipt, null, null, false,
                        new OnSubscriptionAddedListener() {
                            @Override
                            public void onSubscriptionAdded(String titleId, String productId, ConnectionError error, String request) {
                                if (error.getType() == ConnectionErrorType.NoError) {
                                    // Each callback works on its own product, since the loop
                                    // variable is a new final one per iteration.
                                    product.setSubscribed(true);
                                    KioskKitController.getInstance(_context).saveProduct(product);
                                }
                            }
                        });
            }
        }
        // Prices are asked for every product, subscribed or not, without waiting for the server's
        // answers above.
        KioskKitProductController.getInstance().updatePricesForProducts(_context, skus);
    }
}
