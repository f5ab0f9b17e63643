/*
 * Builds a guided-navigation button bar once, docks it at the bottom of the glasspane, and lets
 * the activity's guided navigation controller enable or disable its buttons through the listener
 * methods. The controller is registered as the bar's listener during construction and can be
 * replaced later with setNavigationBarListener. Visibility is switched by asking the glasspane for
 * group 11 or for none (-1). Every button setter dereferences _navBar, so initView has to run
 * before the controller calls any of them.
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
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.framework.utils.view.DensityUtils;

/**
 * GlasspaneBar displays RMNavigationBar.
 */
public class OldReadingMotionNavBar extends Glasspane.GlasspaneBar implements GuidedNavigationController.RMNavigationBarListener
{
    /**
     * Null until initView, after which the same instance is returned by getView and
     * getRMNavigationBar.
     */
    protected RMNavigationBar _navBar;
    protected AVEDocument _document;
    protected GuidedNavigationController _controller;

    protected boolean _RTL = false;

    /**
     * Instantiates a new reading motion navigation bar.
     *
     * @param associatedGlasspane the associated glasspane
     */
    public OldReadingMotionNavBar(@NonNull Glasspane associatedGlasspane)
    {
        // Both values are 11, the number that showGuidedNavBar passes to setDesiredGroup when the
        // bar should appear.
        super(associatedGlasspane, 11, 11);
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
        // Only the first call builds the bar. Later documents or contexts do not change _RTL,
        // _document or _controller.
        if (_navBar == null)
        {
            _RTL = document.isRightToLeftMode();
            _document = document;
            // Throws ClassCastException unless the context is a ReaderActivity.
            _controller = ((ReaderActivity) context).getReaderGuidedNavigation();

            _navBar = new RMNavigationBar(context, document.isRightToLeftMode())
            {
                {
                    // The instance initializer registers the controller while the bar is
                    // constructed, so _controller must already be assigned on the line above.
                    setOnRMNavigationBarListener(_controller);
                }

                @Override
                protected void onAttachedToWindow()
                {
                    // Uses superclassOnAttachedToWindow instead of super.onAttachedToWindow.
                    super.superclassOnAttachedToWindow();
                }
            };

            // Height is the menu bar's dp height, or 44 dp without a menu bar, converted to pixels
            // and then fixed with an EXACTLY measure spec.
            int height = DensityUtils.dpToPx(document.getMenuBar() != null ? document.getMenuBar().getHeight() : 44);
            _navBar.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
                    GlasspaneLayout.LayoutParams.Position.BOTTOM));
        }

        return _navBar;
    }

    @NonNull
    @Override
    public View getView()
    {
        return _navBar;
    }

    @Override
    public void showGuidedNavBar(boolean visible)
    {
        // Visible requests group 11; hidden requests -1, so no group is wanted.
        getGlasspane().setDesiredGroup(visible ? 11 : -1);
    }

    @Override
    public void setPreviousRMButtonEnabled(boolean enabled)
    {
        // Each of these enable setters forwards straight to the bar and throws
        // NullPointerException if initView has not run yet.
        _navBar.enableGoToPreviousRMButton(enabled);
    }

    @Override
    public void setNextRMButtonEnabled(boolean enabled)
    {
        _navBar.enableGoToNextRMButton(enabled);
    }

    @Override
    public void setDecreaseZoomRMButtonEnabled(boolean enabled)
    {
        _navBar.enableDecreaseZoomRMButton(enabled);
    }

    @Override
    public void setIncreaseZoomRMButtonEnabled(boolean enabled)
    {
        _navBar.enableIncreaseZoomRMButton(enabled);
    }

    @Override
    public void setReflowButtonEnabled(boolean enabled)
    {
        _navBar.enableGoToReflowButton(enabled);
    }

    @Override
    public void setNavigationBarListener(RMNavigationBar.OnRMNavigationBarListener listener)
    {
        // Replaces the controller listener that was registered at construction.
        _navBar.setOnRMNavigationBarListener(listener);
    }

    @Override
    public View getRMNavigationBar()
    {
        return _navBar;
    }

}
