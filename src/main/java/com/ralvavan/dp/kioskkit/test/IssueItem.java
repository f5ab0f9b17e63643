/*
 * Row view for one Issue: the constructor builds a single full-width text view, and updateModel
 * writes the issue's name into it.
 */
package com.ralvavan.dp.kioskkit.test;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.adapter.AFIGenItem;

public class IssueItem extends LinearLayout implements AFIGenItem<Issue>{

    private TextView _issueTextView;

    public IssueItem(Context context) {
        super(context);
        buildUI();
    }

    /**
     * Called from the constructor, so the text view exists before any updateModel call reaches it.
     */
    protected void buildUI(){
        _issueTextView = new TextView(getContext());
        _issueTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(_issueTextView);
    }


    /**
     * A null model is ignored and leaves the text that was shown before.
     */
    public void updateModel(Issue model) {
        if(model != null){
            _issueTextView.setText(model.getName());
        }
    }

}
