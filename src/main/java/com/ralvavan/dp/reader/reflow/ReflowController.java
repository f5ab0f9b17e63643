package com.ralvavan.dp.reader.reflow;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigationListener;

import java.util.Collections;

/**
 * The reflow of the guided reading: each time the guided reading brings a scene of the page to the
 * screen, the reflow popup stands over that zone of the page; its button leaves the guided reading
 * and stops the reflow, which takes the popup away.
 */
public class ReflowController implements ReadingMotionNavigationListener
{
    private final ReaderActivity activity;
    private final ReaderView readerView;
    private ReflowPopup popup;

    public ReflowController(ReaderActivity activity, ReaderView readerView)
    {
        this.activity = activity;
        this.readerView = readerView;
        readerView.setOnReadingMotionNavigationListenerReflow(this);
    }

    @Override
    public void onSceneReached(String sceneId)
    {
        Constants.Rect zone = readerView.getAVEDocument().getSceneRect().get(sceneId);
        LayoutContainer page = readerView.getCurrentLayoutContainer();
        if (zone == null || page == null)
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
        if (popup != null)
        {
            popup.hide();
        }
    }
}
