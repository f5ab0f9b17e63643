/*
 * Shows a single layout element full screen inside a sliding side panel of the glasspane.
 * SideToolbarView reads the side, width and background from a SideToolbarDescription and uses an
 * EventWellLayout as its content. It builds the one layout element through LayoutElementFactory,
 * forwards the well's touch events to it, and starts loading once layout first gives it a nonzero
 * size. A null description, an element count other than one, or a null factory result is logged
 * and caught, and the panel keeps an empty event well. cleanUp tears the view down and clears
 * _view, so the next initView builds a new one.
 */
package com.ralvavan.dp.reader.glasspane;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementActionListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.gui.SideToolbarDescription;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.framework.utils.widgets.sliding.DecoratedSlidingView;

/**
 * Allows the display of a Side Toolbbar on a document into the Glasspane.
 */
public class SideToolbarBar extends Glasspane.GlasspaneBar
{
    public static final String LOG_TAG = "FooBar";

    /**
     * The Side Toolbar view
     */
    protected SideToolbarView _view;
    
    /**
     * A Side Toolbar View. Should only responsible for correctly displaying a LE fullscreen.
     */
    public static class SideToolbarView extends DecoratedSlidingView
    {
        /**
         * Event well for LE touch propagation from the Glasspane.
         */
        protected EventWellLayout _eventWell;

        /**
         * Ensures loadManually is posted only once, on the first layout pass that gives the
         * element a real size.
         */
        protected boolean _leStarted = false;
        
        /**
         * The LE.
         */
        protected LayoutElement _layoutElement;

        /**
         * The description is kept so the checks inside the try block can use it; the constructor's
         * null checks come before those checks run.
         */
        protected SideToolbarDescription _desc;

        @TargetApi(Build.VERSION_CODES.KITKAT)
        public SideToolbarView (final Context context, final SideToolbarDescription desc,
                                final LayoutElementActionListener actionListener)
        {
            super(context);


            _desc = desc;
            // A null description skips these settings; the null check below then logs it inside
            // the try block.
            if (desc != null)
            {
                // Side and minimum width come from the description. initView later replaces this
                // width with the glasspane minimum.
                setSlidingSide(desc._side.getGravityEquivalent());
                setContentViewMinimumWidth(DensityUtils.dpToPx(desc._dpSize));
            }
            // The event well is created and becomes the content even when the description is
            // unusable, so the panel always has a content view.
            setContentView(_eventWell = new EventWellLayout(getContext()));
            
            if (desc != null)
                _eventWell.setBackgroundColor(desc._backgroundColor);
            
            LinearLayout.LayoutParams eventLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            eventLP.weight = 1;

            _eventWell.setLayoutParams(eventLP);

            
            // Any failure below is logged and swallowed, so construction always finishes and the
            // panel is left without a layout element.
            try
            {
                if (_desc == null)
                    throw new RuntimeException("SideToolbarDescription was null!");

                // Exactly one layout element is accepted: an empty list and a list of two or more
                // both end up in the catch block.
                if (_desc._layoutElements.size() == 0)
                    throw new RuntimeException("No LE in side toolbar contents");
                
                if (_desc._layoutElements.size() > 1)
                    throw new RuntimeException("More than one LE in side toolbar contents");
                
                _layoutElement = LayoutElementFactory.getLayoutElement(_desc._layoutElements.get(0), getContext());

                if (_layoutElement != null)
                {
                    // Full-screen mode, the reader's action listener, and match-parent size are
                    // all set before the element is placed into the event well.
                    _layoutElement.setInFullscreen(true);
                    _layoutElement.setOnActionListener(actionListener);
                    _layoutElement.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    // Loading is deferred to the resizer because the element has no size until the
                    // first global layout pass.
                    _layoutElement.getViewTreeObserver().addOnGlobalLayoutListener(_resizer);
                }
                else
                {
                    throw new RuntimeException("LayoutElementFactory.getLayoutElement for SideToolbarBar returned false");
                }

                // Propagate touch events to the LE
                _eventWell.addEventWellListener(_layoutElement.getEventWellListener());
                // The element is added only after its touch listener has been registered with the
                // well.
                _eventWell.addView(_layoutElement);
            }
            catch (Exception e)
            {
                Log.d(LOG_TAG, "Couldn't launch the specified LE in fullscreen, aborting fullscreen. Caused by:");
                e.printStackTrace();
            }
        }
        
        @Override
        protected void onConfigurationChanged (final Configuration newConfig)
        {
            // Once this View's resources have been updated to match this different screen config,
            // also update the LE.
            super.onConfigurationChanged(newConfig);
            // Without a layout element, for example after a failed construction, there is nothing
            // to update.
            if (_layoutElement == null)
                return;
            _layoutElement.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // forceLayout marks the element so that it is measured again on the next layout pass
            // under the new configuration.
            _layoutElement.forceLayout();
        }
        
        /**
         * Runs on every global layout pass. It writes the element's current position and size into
         * the Rect returned by getBounds.
         */
        protected ViewTreeObserver.OnGlobalLayoutListener _resizer = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout ()
            {
                // Skips passes where the element is not measured yet or has a zero-size dimension,
                // so the bounds never record an empty area.
                if (_layoutElement.getWidth() == 0 || _layoutElement.getHeight() == 0)
                    return;

                Constants.Rect bounds = _layoutElement.getBounds();
                bounds.origin.x = _layoutElement.getLeft();
                bounds.origin.y = _layoutElement.getTop();
                bounds.size.width = _layoutElement.getWidth();
                bounds.size.height = _layoutElement.getHeight();
                
                // The first sized pass posts loadManually so that it runs after the current layout
                // pass finishes. The flag is set at once, so later passes do not post it again.
                if (!_leStarted)
                {
                    _layoutElement.post(new Runnable()
                    {

                        @Override
                        public void run ()
                        {
                            _layoutElement.loadManually();
                        }
                    });
                    _leStarted = true;
                }
            }
        };

        /**
         * Releases what the constructor set up: the touch listener, the layout listener and the
         * element itself, then removes every child view.
         */
        public void cleanUp ()
        {
            if (_layoutElement != null)
            {
                _eventWell.removeEventWellListener(_layoutElement.getEventWellListener());

                // removeOnGlobalLayoutListener exists only from API 16; on older versions the
                // resizer stays registered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    _layoutElement.getViewTreeObserver().removeOnGlobalLayoutListener(_resizer);
                }

                _layoutElement.destroy();
            }
            
            this.removeAllViews();
        }
    }

    /**
     * Sole constructor.
     *
     * @param parent Glasspane parent.
     * @param id     a unique identifier for this bar.
     * @param label  the string resource ID associated with this bar.
     */
    public SideToolbarBar (@NonNull final Glasspane parent, final int id, final int label)
    {
        super(parent, id, label);
    }

    public SideToolbarBar (@NonNull final Glasspane parent)
    {
        super(parent, 20, 20);
    }

    @NonNull
    @Override
    public View initView (@NonNull final Context softContext, @Nullable final String element,
                          @NonNull final AVEDocument document, @NonNull final ReaderView readerView)
    {
        if (_view == null)
        {
            // The description comes from the document, and the reader view's action controller
            // becomes the element's action listener.
            _view = new SideToolbarView(softContext, document.getSideToolbarDescription(), readerView.getAveActionController())
            {
                {
                    setLayoutParams(new GlasspaneLayout.LayoutParams(GlasspaneLayout.LayoutParams.MATCH_PARENT,
                            GlasspaneLayout.LayoutParams.MATCH_PARENT,
                            GlasspaneLayout.LayoutParams.Position.CONTENT));
                }
            };
        }
        
        // Runs on every call, so the glasspane's minimum width replaces the width derived from the
        // description's dpSize.
        _view.setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
        
        return _view;
    }

    @NonNull
    @Override
    public View getView ()
    {
        return _view;
    }

    /**
     * Collapses the panel whenever the glasspane fades out; unlike setFeatureState, no animation
     * flag is passed here.
     */
    @Override
    public void onFadeOut (final boolean animated)
    {
        // Request state change if the Glasspane is fading out.
        _view.setState(false);
    }

    @Override
    public void setFeatureState (final boolean state, final boolean animated, final Object extra)
    {
        super.setFeatureState(state, animated, extra);

        _view.setState(state, animated);
    }

    @Override
    public boolean getBarState ()
    {
        return _view.isShown();
    }
    
    @Override
    public void cleanUp ()
    {
        // After _view is cleared, getView, setFeatureState and getBarState fail until initView
        // builds a new view.
        _view.cleanUp();
        _view = null;
    }
}
