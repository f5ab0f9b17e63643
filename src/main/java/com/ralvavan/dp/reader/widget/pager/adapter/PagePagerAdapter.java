package com.ralvavan.dp.reader.widget.pager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;

/**
 * An adapter that use the pages of one article as screens to be displayed.
 * 
 * @see BasePagerAdapter
 * 
 */
public class PagePagerAdapter extends BasePagerAdapter {

    private static String LOG_TAG = "PagerAdapterPage";
    private Context context;
    private AVEDocument document;
    private int articleIndex;

    /**
     * The constructor of the adapter.<br>
     * You must indicates in which article to draw pages.
     * 
     * @param context
     *            the current context.
     * @param document
     *            the document to use.
     * @param articleIndex
     *            the index of the article in document.
     */
    public PagePagerAdapter(Context context, AVEDocument document, int articleIndex) {
        this.context = context;
        this.document = document;
        this.articleIndex = articleIndex;
    }

    @Override
    public int getCount() {
        // The layout is resolved again on every call, so the count follows the current best layout
        // for the context.
        LayoutDescription layoutDescription = document.getBestLayout(context);
        Layout layout = document.getArticles().get(articleIndex).getLayout(layoutDescription);
        return layout.getPages().size();
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        if (document != null) {
            LayoutDescription layoutDescription = document.getBestLayout(context);
            Layout layout = document.getArticles().get(articleIndex).getLayout(layoutDescription);
            // Out-of-range positions in either direction give null.
            obj = position >= 0 && position < layout.getPages().size() ? layout.getPages().get(position) : null;
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutPagerPage layoutPagerPage = null;
        if (convertView == null) {
            // The stored context is used, not the parent's.
            layoutPagerPage = new LayoutPagerPage(context);
        } else {
            layoutPagerPage = (LayoutPagerPage) convertView;
        }

        layoutPagerPage.setPagerIndex(position);
        // The page can be null for an out-of-range position.
        layoutPagerPage.setPage((Page) getItem(position));
        return layoutPagerPage;

    }

    @Override
    public Page getPage(Context context, int position) {
        // The context argument is ignored in favour of the one given to the constructor.
        return position >= 0 ? (Page) getItem(position) : null;
    }

}
