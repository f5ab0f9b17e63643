/*
 * Test screen that drives the KioskKitController singleton. onCreate registers this activity as
 * its listener, starts the connection and builds three side-by-side list views for issues,
 * products and titles. Each list view's adapter is backed by a list field of this class and
 * renders rows with one of the item views. When the controller reports an updated issue list,
 * launchTests runs a fixed series of queries; the other callbacks only log under the "test" tag.
 */
package com.ralvavan.dp.kioskkit.test;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class KioskKitTestActivity extends Activity implements KioskKitControllerListener {


    private KioskKitController controller;

    private List<Title> _titles;
    private AFGenAdapter<Title> _titlesAdapter;

    private List<Issue> _issues;
    private AFGenAdapter<Issue> _issuesAdapter;

    private List<Product> _products;
    private AFGenAdapter<Product> _productsAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = KioskKitController.getInstance(this);
        // Registering before connect() means the listener is already in place when the connection
        // starts reporting events.
        controller.addKioskKitControllerListener(this);
        controller.connect();

        buildUI();


    }


    /**
     * Calls the controller's query methods one after another and logs "stop" at the end. It takes
     * the first title, that title's first issue and its first product without checking sizes, so
     * it needs at least one of each once the issue list is reported as updated.
     */
    private void launchTests(){
        _titles = controller.getTitles();
        List<Issue> issues = _titles.get(0).getIssues();
        _titles.get(0).getProducts();

        controller.getIssue(issues.get(0).getId());

        controller.getIssues(-1, -1);
        controller.getFirstDate();

        HashMap<String, Object> filter = new HashMap<String, Object>();
        filter.put("name", "guigui tome 1");
        // The same filter and range arguments are queried once per availability, first
        // ReadyForSale and then SoldOut.
        controller.getIssues(2L, -1L, filter, ConnectionGlobals.IssueAvailability.ReadyForSale);
        controller.getIssues(2L, -1L, filter, ConnectionGlobals.IssueAvailability.SoldOut);
        // Three date ranges: from the epoch to a fixed instant, from a fixed instant up to now,
        // and between two fixed instants where this third range ends where the second one starts.
        controller.getIssuesBetweenDates(new Date(0), new Date(1330985084000L));
        controller.getIssuesBetweenDates(new Date(1331078624000L), new Date());
        controller.getIssuesBetweenDates(new Date(1330988400000L), new Date(1331078624000L));
        controller.getLastIssue();

        controller.numberOfPurchasedIssues();

        // Looks up the first title's first product again by its id, then queries the products that
        // share its issue type.
        Product product = controller.getProductWithId(_titles.get(0).getProducts().get(0).getId());
        controller.getProductWithTypeOfIssue(product.getTypeOfIssue());

        Log.i("test", " stop");
    }


    protected void buildUI(){
        _issues = new ArrayList<Issue>();
        _issuesAdapter = new AFGenAdapter<Issue>(this, _issues, IssueItem.class);

        _products = new ArrayList<Product>();
        _productsAdapter = new AFGenAdapter<Product>(this, _products, ProductItem.class);

        _titles = new ArrayList<Title>();
        _titlesAdapter = new AFGenAdapter<Title>(this, _titles, TitleItem.class);

        ListView issuesListView = new ListView(this);
        // One LayoutParams instance is shared by all three list views; weight 1 on each, inside a
        // horizontal layout, splits the leftover width equally between them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        layoutParams.weight = 1;
        issuesListView.setLayoutParams(layoutParams);
        issuesListView.setFastScrollEnabled(true);
        // A transparent cache colour hint and selector mean no solid colour is drawn behind rows
        // while scrolling or over a selected row.
        issuesListView.setCacheColorHint(Color.TRANSPARENT);
        issuesListView.setSelector(android.R.color.transparent);
        issuesListView.setLongClickable(true);
        issuesListView.setAdapter(_issuesAdapter);


        ListView productsListView = new ListView(this);
        productsListView.setLayoutParams(layoutParams);
        productsListView.setFastScrollEnabled(true);
        productsListView.setCacheColorHint(Color.TRANSPARENT);
        productsListView.setSelector(android.R.color.transparent);
        productsListView.setLongClickable(true);
        productsListView.setAdapter(_productsAdapter);


        ListView titlesListView = new ListView(this);
        titlesListView.setLayoutParams(layoutParams);
        titlesListView.setFastScrollEnabled(true);
        titlesListView.setCacheColorHint(Color.TRANSPARENT);
        titlesListView.setSelector(android.R.color.transparent);
        titlesListView.setLongClickable(true);
        titlesListView.setAdapter(_titlesAdapter);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Columns appear left to right in the order they are added: issues, products, titles.
        mainLayout.addView(issuesListView);
        mainLayout.addView(productsListView);
        mainLayout.addView(titlesListView);

        setContentView(mainLayout);

    }

    @Override
    public void onLoginCompleted(KioskKitController sender) {
        Log.i("test", " onLoginSuccess");
    }

    @Override
    public void onLoginFailed(KioskKitController sender,
                              ConnectionError connectionError) {
        Log.w("test", " onLoginFailed");
    }

    @Override
    public void onIssueListUpdated(KioskKitController sender) {
        Log.i("test", " onIssuesUpdated");
        // Every time the controller reports an updated issue list, the whole test series runs
        // again.
        launchTests();

    }

    @Override
    public void onIssueContentUpdated(KioskKitController sender, Issue issue) {
        Log.i("test", " onIssueProcessed");
    }

    @Override
    public void onError(KioskKitController sender,
                        ConnectionError connectionError) {
        Log.e("test", " onError");
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> purgeableIssue) {

    }

}
