/*
 * Serves the articles of a document as pager screens, one per article, by position in the article
 * list. getView builds or recycles an article layout and marks whether it sits at or after the
 * screen the pager is heading to. getPage resolves a screen to that article's current page for the
 * base class's transition work.
 */
package com.ralvavan.dp.reader.widget.pager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.navigation.LayoutPagerArticle;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerIndexListener;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

/**
 * An adapter that use articles as screen to be displayed.
 * 
 * @see BasePagerAdapter
 * 
 */
public class ArticlePagerAdapter extends BasePagerAdapter {

    private static String LOG_TAG = "PagerAdapterArticle";

    private AVEDocument document;
    /**
     * Handed to article layouts only when getView creates them, so a later set reaches new layouts
     * but not recycled ones; pagerListener works the same way.
     */
    private PagerIndexListener navigator;

    private PagerLayout.OnPageChangeListener pagerListener;

    /**
     * The constructor of this adapter.
     * 
     * @param document
     */
    public ArticlePagerAdapter(AVEDocument document) {
        this.document = document;
    }

    public void setPagerIndexListener(PagerIndexListener navigator) {
        this.navigator = navigator;
    }

    public void setOnPageChangeListener(PagerLayout.OnPageChangeListener pagerListener) {
        this.pagerListener = pagerListener;
    }

    @Override
    public int getCount() {
        return document.getArticles().size();
    }

    @Override
    public Object getItem(int position) {
        // Gives null rather than throwing when the document or its list is missing or the position
        // is past the end.
        return document == null || document.getArticles() == null || position >= document.getArticles().size() ? null : document.getArticles().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutPagerArticle layoutPagerArticle = null;
        if (convertView == null) {
            layoutPagerArticle = new LayoutPagerArticle(parent.getContext(), document, navigator, pagerListener);
        } else {
            // Recycled views are cast unchecked, so only views made by this adapter may come back
            // here.
            layoutPagerArticle = (LayoutPagerArticle) convertView;
        }
        layoutPagerArticle.setPagerIndex(position);
        Article article = document.getArticles().get(position);

        Pager pager = (Pager) parent;
        // Example: with current page 3 and no next screen (-1), positions 3 and 4 count as at or
        // after it and 2 does not; with next screen 5, position 4 does not.
        int nextSelectedPageIndex = pager.getNextScreenIndex();

        // -1 means there is no next screen, so the current page is the reference
        layoutPagerArticle.setAfterCurrentScreen(position - (nextSelectedPageIndex == -1 ? pager.getCurrentPage() : nextSelectedPageIndex) >= 0);
        layoutPagerArticle.setArticle(article);
        return layoutPagerArticle;

    }

    @Override
    public Page getPage(Context context, int position) {
        Article article = (Article) getItem(position);
        // Null when getItem finds no article, leaving that screen without a page.
        return article != null ? article.getCurrentPage(context) : null;
    }
}
