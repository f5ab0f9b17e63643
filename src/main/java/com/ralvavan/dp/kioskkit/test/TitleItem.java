/*
 * Row view for one Title: the constructor builds a single full-width text view, and updateModel
 * writes the title's name into it.
 */
package com.ralvavan.dp.kioskkit.test;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.adapter.AFIGenItem;

public class TitleItem extends LinearLayout implements AFIGenItem<Title>{

    private TextView _issueTextView;

    public TitleItem(Context context) {
        super(context);
        buildUI();
    }

    /**
     * Invoked by the constructor, so the text view exists before updateModel can use it.
     */
    protected void buildUI(){
        _issueTextView = new TextView(getContext());
        _issueTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(_issueTextView);
    }


    /**
     * A null title does nothing and keeps the earlier name on screen.
     */
    public void updateModel(Title model) {
        if(model != null){
            _issueTextView.setText(model.getName());
        }
    }

}
