/*
 * Builds a spread browse bar once from the document's best layout, docks it at the bottom of the
 * glasspane, and routes its browse events to the reading activity. On its first fade-in it
 * requests a fresh layout, and on each document position change it tells the bar which article is
 * current. The page index it receives is ignored.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.framework.utils.view.DensityUtils;

/**
 * SpreadBar glasspane.
 */
@Deprecated
public class OldSpreadBar extends Glasspane.GlasspaneBar
{
    protected SpreadBar _spreadBar;
    /**
     * Despite its name, this becomes true after the first fade-in has forced a relayout, and it
     * never resets. The firstBoot argument of onFadeIn does not affect it.
     */
    protected boolean _firstBoot;

    public OldSpreadBar(@NonNull Glasspane associatedGlasspane)
    {
        // These are the glasspane group values for this bar; 2 is the only value shown for it
        // here.
        super(associatedGlasspane, 2, 0);
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, @Nullable String assetDirectoryUrl, @NonNull AVEDocument document, @NonNull ReaderView readerView)
    {
        if (_spreadBar == null)
        {
            // The layout's browse bar must be a SpreadBarDescription or this cast throws. A null
            // description passes the cast, and the height then falls back to 44 dp.
            SpreadBarDescription spreadBar = (SpreadBarDescription) document.getBestLayout(context).getBrowseBar();

            //SpreadBar will take the whole width of the GlassPane
            //Its height is the one of the AVEDocument BrowseBar
            _spreadBar = new SpreadBar(context, document, spreadBar, document.isRightToLeftMode())
            {
                @Override
                protected void onAttachedToWindow()
                {
                    super.superclassOnAttachedToWindow();
                }
            };

            int height = DensityUtils.dpToPx(spreadBar != null ? spreadBar.getHeight() : 44);
            _spreadBar.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
                    GlasspaneLayout.LayoutParams.Position.BOTTOM));

            // The context must be a ReaderActivity, which also receives the bar's browse events.
            _spreadBar.setBrowseBarListener((ReaderActivity)context);
        }

        return _spreadBar;
    }

    @NonNull
    @Override
    public View getView()
    {
        return _spreadBar;
    }

    @Override
    public void onFadeIn(boolean firstBoot)
    {
        super.onFadeIn(firstBoot);
        // Only the first fade-in requests a layout; every later fade-in skips it.
        if(!_firstBoot)
        {
            _spreadBar.requestLayout();
            _firstBoot = true;
        }
    }

    @Override
    public void onNewDocumentPosition(int articleIndex, int arg1)
    {      
        // Only the article index is forwarded. This throws if called before initView has built the
        // bar.
        _spreadBar.isAtArticle(articleIndex);
    }
}
