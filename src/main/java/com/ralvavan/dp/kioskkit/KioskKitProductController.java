/*
 * Formats stored prices for display and refreshes them from store price lookups. The format
 * methods return the price unchanged, as an empty string, or with currency formatting for the
 * default locale. The update methods drop empty SKUs and ask KioskKitController to fetch prices
 * through a listener. They then copy each returned price onto the product or issue with the same
 * SKU and save it. For issues, a redraw of the issue lists follows whenever at least one price
 * changed.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.store.inapp.model.ItemData;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class KioskKitProductController {

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static KioskKitProductController _instance;

    /**
     * Returned in place of a missing or zero price, so views show nothing instead of a number.
     */
    private static final String UNDEFINED_PRICE_STRING = "";

    public static KioskKitProductController getInstance() {
        if (_instance == null) {
            _instance = new KioskKitProductController();
        }
        return _instance;
    }

    /**
     * Keeps digits and dots, turns each comma into a dot, and drops every other character, so
     * "€1,99" becomes "1.99". Returns null when nothing is kept, as with "abc".
     */
    public String trimNonDigit(String price) {
        StringBuilder sb = new StringBuilder();
        for (char ch : price.toCharArray()) {
            if (Character.isDigit(ch) || ch == '.')
                sb.append(ch);
            else if (ch == ',')
                sb.append('.');
        }
        return sb.length() > 0 ? sb.toString() : null;
    }


    public String getFormatedPriceForIssue(Context context, Issue issue) {
        String price = issue.getPrice();
        // A null price, an empty price or exactly "0" becomes the empty string. "0.00" does not
        // match and goes on to the check below.
        if (TextUtils.isEmpty(price) || price.contentEquals("0")) {
            price = UNDEFINED_PRICE_STRING;
        } else {
            // Only prices made entirely of digits (after trimming) are formatted: "10" becomes
            // "$10.00" in a US locale. "9.99" fails isDigitsOnly and is returned exactly as
            // stored.
            if (!TextUtils.isEmpty(price) && TextUtils.isDigitsOnly(price.trim())) {
                try {
                    double currencyCorrect = Double.valueOf(trimNonDigit(price));
                    NumberFormat numberFormat;
                    numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
                    price = numberFormat.format(currencyCorrect);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return price;
    }

    public String getFormatedPriceForProduct(Context context, Product product) {
        String price = product.getPrice();
        // isDigitPrice is true only when the price is non-empty and both its first and last
        // characters are digits. So "9.99" passes, unlike the issue path, while "$9.99" and "Free"
        // do not.
        boolean isDigitPrice = !TextUtils.isEmpty(price);

        isDigitPrice = isDigitPrice && price.length() >= 1;

        isDigitPrice = isDigitPrice && (isDigitPrice && TextUtils.isDigitsOnly(price.substring(price.length() - 1, price.length())));
        isDigitPrice = isDigitPrice && TextUtils.isDigitsOnly(price.substring(0, 1));

        if (isDigitPrice && !TextUtils.isEmpty(price)) {
            try {
                // Appends a space and the default locale's currency symbol, so "9.99" becomes
                // "9.99 $" in a US locale.
                price = price + " ";
                // Currency.getInstance throws for a locale without a supported country; the
                // exception is swallowed here.
                price = price + Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
            } catch (Exception e) {
            }
        } else if (TextUtils.isEmpty(price)) {
            // A non-empty price that fails the digit test, such as "Free", skips both branches and
            // comes back unchanged.
            price = UNDEFINED_PRICE_STRING;
        }
        return price;
    }

    public void updatePricesForProducts(final Context context, final Set<String> skus) {
        // An empty set skips the request. A set holding only empty strings still sends a request,
        // with an empty SKU set.
        if (!skus.isEmpty()) {
            final Set<String> skusProper = removeEmptyStringFromSet(skus);

            KioskKitController.getInstance(context).retrievePrice(skusProper, new KioskKitRetrievePriceListener() {

                @Override
                public void onPricesRetrieved(List<ItemData> prices, ConnectionError error) {
                    // Prices are applied only on NoError; any other result leaves the stored
                    // prices as they were.
                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                        for (int i = 0; i < prices.size(); i++) {
                            ItemData price = prices.get(i);

                            price.getPrice();

                            // Each returned item is matched to a product by SKU and saved on its
                            // own. Items with no matching product are skipped.
                            Product product = KioskKitController.getInstance(context).getProductWithSku(price.getSku());
                            if (product != null) {
                                product.setPrice(price.getPrice());
                                KioskKitController.getInstance(context).saveProduct(product);
                            }
                        }
                    }
                }
            });
        }
    }

    public void updatePricesForIssues(final Context context, final Set<String> skus) {
        if (!skus.isEmpty()) {
            final Set<String> skusProper = removeEmptyStringFromSet(skus);

            KioskKitController.getInstance(context).retrievePrice(skusProper, new KioskKitRetrievePriceListener() {

                @Override
                public void onPricesRetrieved(List<ItemData> prices, ConnectionError error) {
                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                        // Maps SKU to price so each issue finds its price in one lookup. Null
                        // items and null SKUs are left out, and a SKU that repeats keeps its last
                        // price.
                        Map<String, String> priceMap = new HashMap<String, String>();
                        for (int i = 0; i < prices.size(); i++) {
                            ItemData price = prices.get(i);
                            if (price != null && price.getSku() != null) {
                                priceMap.put(price.getSku(), price.getPrice());
                            }
                        }
                        // Only issues that have both a SKU and a returned price are changed and
                        // collected. The rest keep their stored price and are not saved again.
                        List<Issue> issues = KioskKitController.getInstance(context).getIssuesWithSkus(skusProper);
                        List<Issue> newIssues = new ArrayList<Issue>();
                        if (issues.size() > 0) {
                            for (Issue issue : issues) {
                                if (issue != null && issue.getSku() != null) {
                                    String newPrice = priceMap.get(issue.getSku());
                                    if (newPrice != null) {
                                        issue.setPrice(newPrice);
                                        newIssues.add(issue);
                                    }
                                }
                            }
                        }

                        KioskKitController.getInstance(context).saveIssues(newIssues);
                        // The prices arrive after the issues: the lists are shown again with them.
                        if (!newIssues.isEmpty()) {
                            KioskKitController.getInstance(context).performIssueListUpdated();
                        }
                    }
                }
            });
        }
    }

    private Set<String> removeEmptyStringFromSet(Set<String> skus) {
        // Builds a new set, so the caller's set is left untouched. Null and empty strings are
        // dropped, and a null input gives an empty set.
        Set<String> skusProper = new HashSet<String>();
        if (skus != null) {
            for (String sku : skus) {
                if (!TextUtils.isEmpty(sku)) {
                    skusProper.add(sku);
                }
            }
        }
        return skusProper;
    }

}
