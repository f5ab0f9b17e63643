/*
 * Row view for one Product: the constructor builds a single full-width text view, and updateModel
 * writes the product's label into it.
 */
package com.ralvavan.dp.kioskkit.test;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.utils.adapter.AFIGenItem;

public class ProductItem extends LinearLayout implements AFIGenItem<Product>{

    private TextView _issueTextView;

    public ProductItem(Context context) {
        super(context);
        buildUI();
    }

    /**
     * Runs from the constructor, so the text view is ready before updateModel is first called.
     */
    protected void buildUI(){
        _issueTextView = new TextView(getContext());
        _issueTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(_issueTextView);
    }


    /**
     * A null product is skipped and the previous label stays displayed.
     */
    public void updateModel(Product model) {
        if(model != null){
            _issueTextView.setText(model.getLabel());
        }
    }

}
