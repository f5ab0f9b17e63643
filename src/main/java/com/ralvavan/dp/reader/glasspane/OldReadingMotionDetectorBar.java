/*
 * Builds a guided-navigation detector bar once, pins it to the bottom of the glasspane, and hands
 * it to the reading activity's guided navigation controller. The controller drives the bar through
 * the listener interface this class implements, and showing or hiding it only asks the glasspane
 * for group 10 or for no group (-1). initView must run before setDetectorBarListener, because that
 * method dereferences the bar that initView creates.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.GuidedNavigationController;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.framework.utils.view.DensityUtils;

/**
 * GlasspaneBar displays RMDetectorBar.
 */
public class OldReadingMotionDetectorBar extends Glasspane.GlasspaneBar implements GuidedNavigationController.RMDetectorBarListener
{
    /**
     * Stays null until initView runs, so getView and getRMDetectorBar return null before then.
     */
    protected RMDetectorBar _detectorBar;
    protected AVEDocument _document;
    protected GuidedNavigationController _controller;

    protected boolean _RTL = false;

    /**
     * Instantiates a new reading motion detector bar.
     *
     * @param associatedGlasspane the associated glasspane
     */
    public OldReadingMotionDetectorBar(@NonNull Glasspane associatedGlasspane)
    {
        // Both values are 10, the same number that showDetectorGuidedNavBar passes to
        // setDesiredGroup.
        super(associatedGlasspane, 10, 10);
    }

    @Override
    public void onNewDocumentPosition(int articleIndex, int pageIndex)
    {
        // Nothing to do.
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, @Nullable String assetDirectoryUrl, @NonNull AVEDocument document, @NonNull ReaderView readerView)
    {
        // Later calls reuse the first bar and ignore the new document and context, so the RTL flag
        // and the controller stay as set the first time.
        if (_detectorBar == null)
        {
            _RTL = document.isRightToLeftMode();
            _document = document;
            // The context must be a ReaderActivity, or this cast throws ClassCastException.
            _controller = ((ReaderActivity) context).getReaderGuidedNavigation();

            _detectorBar = new RMDetectorBar(context, document.isRightToLeftMode())
            {
                {
                    // This initializer runs while the bar is being constructed, so _controller has
                    // to be assigned above before the bar is created, or a null listener would be
                    // registered.
                    setOnRMDetectorBarListener(_controller);
                }

                @Override
                protected void onAttachedToWindow()
                {
                    // Calls superclassOnAttachedToWindow rather than super.onAttachedToWindow.
                    super.superclassOnAttachedToWindow();
                }
            };

            // The height in dp comes from the document's menu bar, or 44 dp when there is none,
            // and is converted to pixels. For example, a 50 dp menu bar gives dpToPx(50).
            int height = DensityUtils.dpToPx(document.getMenuBar() != null ? document.getMenuBar().getHeight() : 44);
            _detectorBar.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
                    GlasspaneLayout.LayoutParams.Position.BOTTOM));
        }

        return _detectorBar;
    }

    @NonNull
    @Override
    public View getView()
    {
        return _detectorBar;
    }

    @Override
    public void setDetectorBarListener(RMDetectorBar.OnRMDetectorBarListener listener)
    {
        _detectorBar.setOnRMDetectorBarListener(listener);
    }

    @Override
    public View getRMDetectorBar()
    {
        return _detectorBar;
    }

    @Override
    public void showDetectorGuidedNavBar(boolean visible)
    {
        // Passing -1 when hiding asks the glasspane for no group rather than group 10.
        getGlasspane().setDesiredGroup(visible ? 10 : -1);
    }
}
