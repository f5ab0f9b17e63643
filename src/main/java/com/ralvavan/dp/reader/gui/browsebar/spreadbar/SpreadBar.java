/*
 * Shows one thumbnail per article in a horizontal scroll view, with an optional arrow button on
 * each side. Taps on a thumbnail or an arrow go through goToArticle, which checks the index before
 * asking the listener to move. The reader then reports the article through isAtArticle, which
 * stores it for the arrows, frames its thumbnail, enables the arrows and scrolls the thumbnail to
 * the middle. In right-to-left documents the thumbnails are inserted at the front, so child order
 * and article order run opposite ways.
 */
package com.ralvavan.dp.reader.gui.browsebar.spreadbar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.gui.browsebar.BrowseBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.framework.utils.color.ColorUtils;
import com.ralvavan.framework.utils.view.DensityUtils;

import java.io.File;

/**
 * Browse bar of the document's articles: the thumbnail of each article's first page in a row
 * (right to left in a right-to-left document), the current one framed, and when the description
 * asks for them, arrows to the previous and next article. A tap asks the listener for the article.
 */
public class SpreadBar extends BrowseBar {

    protected LinearLayout _thumbnails;
    protected HorizontalScrollView _scroller;
    protected Button _previous;
    protected Button _next;
    protected boolean _rightToLeft;
    /**
     * Stays -1 until isAtArticle first runs. Until then the next arrow asks for article 0, and the
     * previous arrow asks for -2, which goToArticle ignores.
     */
    protected int _currentArticle = -1;

    public SpreadBar(Context context, AVEDocument doc, SpreadBarDescription description, boolean rightToLeft) {
        super(context);
        _browseBarDescription = description;
        _rightToLeft = rightToLeft;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(description != null ? description.getBackgroundColor() : 0x90323232);

        _scroller = new HorizontalScrollView(context);
        _scroller.setHorizontalScrollBarEnabled(false);
        _thumbnails = new LinearLayout(context);
        _thumbnails.setGravity(Gravity.CENTER_VERTICAL);
        _scroller.addView(_thumbnails);
        int padding = DensityUtils.dpToPx(2);
        for (int i = 0; i < doc.getArticles().size(); i++) {
            final int articleIndex = i;
            AsyncImageView thumbnail = new AsyncImageView(context, R.drawable.afdpreader_default_cover);
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnail.setAdjustViewBounds(true);
            thumbnail.setPadding(padding, padding, padding, padding);
            thumbnail.setContentDescription(doc.getArticle(i).getTitle());
            Page page = doc.getPage(context, i, 0);
            // Uses the first page's thumbnail, or its preview when the thumbnail path is empty.
            // Only the first entry of a ';'-separated path is loaded. With no path, the default
            // cover stays.
            String path = page == null ? null : TextUtils.isEmpty(page.getThumbnailFilePath()) ? page.getPreviewFilePath() : page.getThumbnailFilePath();
            if (!TextUtils.isEmpty(path)) {
                thumbnail.setImageFile(new File(path.split(";")[0]));
            }
            thumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToArticle(articleIndex);
                }
            });
            // Inserting at index 0 in right-to-left order reverses the row. With three articles,
            // article 0 becomes child 2, which is the mapping isAtArticle undoes with count - 1 -
            // index.
            _thumbnails.addView(thumbnail, _rightToLeft ? 0 : _thumbnails.getChildCount(),
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        // Without a description, or when it does not ask for arrows, both arrows are still created
        // but left GONE.
        boolean arrows = description != null && description.useArrows();
        _previous = arrow(context, _rightToLeft ? "\u25B6" : "\u25C0", -1, arrows);
        addView(_previous);
        addView(_scroller, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        _next = arrow(context, _rightToLeft ? "\u25C0" : "\u25B6", 1, arrows);
        addView(_next, _rightToLeft ? 0 : getChildCount());
    }

    private Button arrow(Context context, String text, final int step, boolean shown) {
        Button arrow = new Button(context);
        arrow.setText(text);
        // The arrow text takes the contrast colour of the bar's colour, or of 0 when there is no
        // description.
        arrow.setTextColor(ColorUtils.contrastColor(_browseBarDescription != null ? _browseBarDescription.getColor() : 0));
        arrow.setBackgroundColor(Color.TRANSPARENT);
        arrow.setVisibility(shown ? VISIBLE : GONE);
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToArticle(_currentArticle + step);
            }
        });
        return arrow;
    }

    private void goToArticle(int articleIndex) {
        // The child count equals the number of articles, so arrow steps past either end are
        // dropped. Nothing happens until a listener is set.
        if (_browseBarListener != null && articleIndex >= 0 && articleIndex < _thumbnails.getChildCount()) {
            _browseBarListener.goToArticle(articleIndex);
        }
    }

    /**
     * Frames the thumbnail of the article shown and brings it into view.
     */
    @Override
    public void isAtArticle(int articleIndex) {
        _currentArticle = articleIndex;
        int count = _thumbnails.getChildCount();
        int highlight = ColorUtils.getVibrantColor(_browseBarDescription != null ? _browseBarDescription.getColor() : 0xFF808080);
        for (int i = 0; i < count; i++) {
            // i runs over articles. The child mapped from it gets the highlight colour when it is
            // the current article, and every other child is cleared to 0.
            _thumbnails.getChildAt(_rightToLeft ? count - 1 - i : i).setBackgroundColor(i == articleIndex ? highlight : 0);
        }
        _previous.setEnabled(articleIndex > 0);
        _next.setEnabled(articleIndex < count - 1);
        final View current = _thumbnails.getChildAt(_rightToLeft ? count - 1 - articleIndex : articleIndex);
        if (current != null) {
            _scroller.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so that it runs after layout, when positions and widths are known.
                    // The scroll puts the thumbnail's centre at the scroller's centre: left 600
                    // and width 100 in a 500-wide scroller give 600 - (500 - 100) / 2 = 400.
                    _scroller.smoothScrollTo(current.getLeft() - (_scroller.getWidth() - current.getWidth()) / 2, 0);
                }
            });
        }
    }
}
