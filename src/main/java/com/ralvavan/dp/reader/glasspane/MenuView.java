/*
 * Lays out a vertical panel: a horizontally scrolling row of text buttons ending with the position
 * label, and under it a bookmarks list that starts hidden. Each button forwards to the
 * MenuBar.MenuBarImplementation given, except the bookmarks button, which only toggles the list.
 * The owner calls update to refresh the bookmark button's label and the position text, and fadeOut
 * to close the list. The list's adapter comes from the implementation, and its rows must be
 * BookmarkView instances, because a tap reads the section and spread they hold.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;
import com.ralvavan.dp.reader.R;
import com.ralvavan.framework.utils.view.DensityUtils;

import java.io.File;

/**
 * The view of the old top menu bar: buttons to close the reader, to toggle the table of contents,
 * the annotations and the search, to clip the page and to bookmark it, the position in the
 * article, and the list of the document's bookmarks, which a button shows or hides and where a tap
 * goes to the page.
 */
class MenuView extends LinearLayout {

    /**
     * Supplies the actions, the bookmark state, the page counts and the bookmarks adapter.
     */
    protected MenuBar.MenuBarImplementation _impl;
    protected Button _bookmarkButton;
    protected TextView _position;
    protected ListView _bookmarks;

    public MenuView(Context context, MenuBar.MenuBarImplementation impl) {
        super(context);
        _impl = impl;
        setOrientation(VERTICAL);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        addButton(buttons, R.string.afdpreadermodel_menubar_item_close, new OnClickListener() {
            @Override
            public void onClick(View v) {
                _impl.quitReader();
            }
        });
        addButton(buttons, R.string.afdpreadermodel_menubar_item_show_toc, new OnClickListener() {
            @Override
            public void onClick(View v) {
                _impl.toggleTOC();
            }
        });
        addButton(buttons, R.string.afdpreadermodel_menubar_item_annotations, new OnClickListener() {
            @Override
            public void onClick(View v) {
                _impl.toggleAnnotation();
            }
        });
        addButton(buttons, R.string.afdpreadermodel_menubar_item_search, new OnClickListener() {
            @Override
            public void onClick(View v) {
                _impl.toggleSearch();
            }
        });
        addButton(buttons, R.string.afdpreadermodel_menubar_item_screenshot, new OnClickListener() {
            @Override
            public void onClick(View v) {
                _impl.startClippingTool();
            }
        });
        // Kept so that update can switch its label between bookmark and unbookmark.
        _bookmarkButton = addButton(buttons, R.string.afdpreader_bookmark_this_page, new OnClickListener() {
            @Override
            public void onClick(View v) {
                _impl.toggleBookmarkForCurrentPage();
            }
        });
        addButton(buttons, R.string.bookmarks, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the list between shown and gone; its contents come from the adapter
                // set below.
                _bookmarks.setVisibility(_bookmarks.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        _position = new TextView(context);
        _position.setTextColor(Color.WHITE);
        _position.setPadding(DensityUtils.dpToPx(8), 0, DensityUtils.dpToPx(8), 0);
        buttons.addView(_position);
        // The scroll view lets the row grow wider than the screen instead of squeezing the
        // buttons.
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.addView(buttons);
        addView(scroller);

        _bookmarks = new ListView(context);
        _bookmarks.setVisibility(GONE);
        _bookmarks.setAdapter(_impl.getDocumentBookmarks());
        _bookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds only if the adapter's rows are BookmarkView; _section and _spread
                // are the values from that row's last reuse call.
                BookmarkView bookmark = (BookmarkView) view;
                _impl.gotoPage(bookmark._section, bookmark._spread);
            }
        });
        // When shown, the list always takes 192 dp of height, whatever the number of bookmarks.
        addView(_bookmarks, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(192)));
    }

    private Button addButton(LinearLayout row, int text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(listener);
        row.addView(button);
        return button;
    }

    /**
     * Shows the bookmark state of the page.
     */
    public void update() {
        // Asks the implementation each time, so the label also follows bookmarks toggled from
        // elsewhere.
        _bookmarkButton.setText(_impl.isCurrentPageBookmarked() ? R.string.afdpreader_unbookmark_this_page : R.string.afdpreader_bookmark_this_page);
    }

    /**
     * Shows the position reached and its bookmark state.
     */
    public void update(int article, int page) {
        // The page is zero-based and shown one-based: page 0 of an article with 12 pages is
        // formatted with 1 and 12. It then refreshes the bookmark label too.
        _position.setText(getContext().getString(R.string.afdpreader_glasspane_page_position, page + 1, _impl.getNumPagesInArticle(article)));
        update();
    }

    /**
     * Closes the bookmarks list.
     */
    public void fadeOut() {
        // Only the list is hidden; the row of buttons is left as it is.
        _bookmarks.setVisibility(GONE);
    }

    /**
     * A row of the bookmarks list: the page's thumbnail and its place.
     */
    class BookmarkView extends LinearLayout {

        protected AsyncImageView _thumbView;
        protected TextView _place;
        protected int _section;
        protected int _spread;

        public BookmarkView(Context context) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            int size = DensityUtils.dpToPx(64);
            _thumbView = new AsyncImageView(context, R.drawable.afdpreader_default_cover);
            _thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(_thumbView, new LayoutParams(size, size));
            _place = new TextView(context);
            _place.setTextColor(Color.WHITE);
            addView(_place);
        }

        /**
         * Called to bind a recycled row; a null thumbPath leaves whatever picture the
         * AsyncImageView already had.
         */
        public void reuse(String thumbPath, int section, int spread) {
            _section = section;
            _spread = spread;
            if (thumbPath != null) {
                _thumbView.setImageFile(new File(thumbPath));
            }
            // Section and spread are stored zero-based and shown one-based.
            _place.setText(getContext().getString(R.string.afdpreaderengine_search_result_place, section + 1, spread + 1));
        }
    }
}
