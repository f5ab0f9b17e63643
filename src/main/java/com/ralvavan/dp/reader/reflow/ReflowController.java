package com.ralvavan.dp.reader.reflow;

import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigationListener;
import com.ralvavan.events.DispatchListenersManager;

import java.util.Collections;

/**
 * The reflow of the guided reading, started by its Text button: the title bar shows the title of
 * the article read, and each time the guided reading brings a scene of the page to the screen, the
 * reflow popup stands over that zone of the page. Their buttons leave the guided reading and stop
 * the reflow, which takes the popup and the title bar away.
 */
public class ReflowController implements ReadingMotionNavigationListener, ReflowListener
{
    private final ReaderActivity activity;
    private final ReaderView readerView;
    private ReflowPopup popup;
    private ReflowTitleBar titleBar;
    private String sceneId;
    private boolean reflowing;

    public ReflowController(ReaderActivity activity, ReaderView readerView)
    {
        this.activity = activity;
        this.readerView = readerView;
        readerView.setOnReadingMotionNavigationListenerReflow(this);
        DispatchListenersManager.getInstance().addListener(ReflowListener.class, this);
    }

    @Override
    public void onReflowClicked()
    {
        reflowing = true;
        if (titleBar == null)
        {
            titleBar = new ReflowTitleBar(activity, readerView);
            // The title bar, just added to the reader, stands above the guided reading's bar that the glasspane shows over it
            View bar = readerView.getChildAt(readerView.getChildCount() - 1);
            ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).bottomMargin = activity.getGlasspane().getBarByFeatureID(11).getView().getHeight();
        }
        titleBar.setText(readerView.getAVEDocument().getArticles().get(readerView.getCurrentArticleIndex()).getTitle());
        titleBar.setVisible(true);
        if (sceneId != null)
        {
            onSceneReached(sceneId);
        }
    }

    @Override
    public void onSceneReached(String sceneId)
    {
        this.sceneId = sceneId;
        Constants.Rect zone = readerView.getAVEDocument().getSceneRect().get(sceneId);
        LayoutContainer page = readerView.getCurrentLayoutContainer();
        if (!reflowing || zone == null || page == null)
        {
            return;
        }
        // The popup places the zone from the page's origin: the zone moves as the page stands now, within its margins and scrolled
        Constants.Rect shown = new Constants.Rect(zone);
        shown.origin.x += (page.getPageHorizontalPadding() - page.getScrollX()) / page.getContentWidth();
        shown.origin.y += (page.getPageVerticalPadding() - page.getScrollY()) / page.getContentHeight();
        if (popup == null)
        {
            popup = new ReflowPopup(activity, readerView);
            popup.setText(activity.getString(R.string.afdpreader_reflow_message));
        }
        popup.positionPopup(page, Collections.singletonList(shown));
        popup.show();
    }

    public void stopReflow()
    {
        reflowing = false;
        if (popup != null)
        {
            popup.hide();
        }
        if (titleBar != null)
        {
            titleBar.setVisible(false);
        }
    }
}
