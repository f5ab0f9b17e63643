/*
 * Builds the help panel: a SlidingView placed as CONTENT in the glasspane layout, holding a scroll
 * view with a table of gesture rows, each an icon and a caption tinted with the glasspane's
 * vibrant content color. initView builds the view once and returns the same instance on later
 * calls. getView, getBarState and setFeatureState all use that instance, so initView has to run
 * before any of them. setFeatureState lets the base class record the state, then tells the sliding
 * view to show or hide.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.framework.utils.view.ViewUtils;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;

public class HelpBar extends Glasspane.GlasspaneBar {

    /**
     * Null until the first initView call, which builds it; every later initView call returns this
     * same instance.
     */
    SlidingView _view;

    public HelpBar(@NonNull Glasspane glasspane) {
        super(glasspane, 100, 0);
    }

    /**
     * Builds one help row: the icon keeps its natural size (weight 0) and the centered caption
     * takes the rest of the row width (weight 1). LayoutParams here resolves to TableRow's, so the
     * third argument is a weight.
     */
    private View createItemView(@NonNull final Context ctx, final @DrawableRes int drawable, final @StringRes int titleRes) {
        return new TableRow(ctx) {
            {
                addView(new ImageView(ctx) {
                    {
                        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
                        setColorFilter(getGlasspane().getContentVibrantColor());
                        setImageResource(drawable);
                    }
                });
                addView(new TextView(ctx) {
                    {
                        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
                        setTextColor(getGlasspane().getContentVibrantColor());
                        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        setText(titleRes);
                    }
                });
            }
        };
    }

    @Override
    public boolean getBarState() {
        // View.isShown is true only when this view and every ancestor are visible, so a hidden
        // glasspane also reports false.
        return _view.isShown();
    }

    @Override
    public @NonNull
    View initView(@NonNull final Context context, final @Nullable String issueId, @NonNull final AVEDocument document, @NonNull final ReaderView view) {
        // Only the first call builds the view; later calls ignore their arguments and return the
        // cached one.
        if (_view == null) {
            _view = new SlidingView(context) {
                {
                    // Position CONTENT makes GlasspaneLayout give this view whatever height the
                    // TOP and BOTTOM bars leave.
                    setLayoutParams(new GlasspaneLayout.LayoutParams(GlasspaneLayout.LayoutParams.MATCH_PARENT, GlasspaneLayout.LayoutParams.MATCH_PARENT, GlasspaneLayout.LayoutParams.Position.CONTENT));
                    setSlidingSide(5);

                    setContentView(new ScrollView(getContext()) {
                        {
                            // This call goes to the enclosing SlidingView, because ScrollView has
                            // no such method, and keeps the panel at least the glasspane's minimum
                            // sliding panel width.
                            setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
                            // Stretches the table to at least the viewport height when the rows
                            // are shorter than the panel.
                            setFillViewport(true);
                            setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            ViewUtils.setBackgroundCompat(this, getGlasspane().getContentPanelBackground());
                            addView(new TableLayout(getContext()) {
                                {
                                    setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                                    // Rows appear top to bottom in the order they are added here.
                                    addView(createItemView(getContext(), AppResources.drawable.af_gesture_click, AppResources.string.afdpreader_glasspane_help_click));
                                    addView(createItemView(getContext(), AppResources.drawable.af_gesture_scrollv, AppResources.string.afdpreader_glasspane_help_scrollv));
                                    addView(createItemView(getContext(), AppResources.drawable.af_gesture_pinch, AppResources.string.afdpreader_glasspane_help_pinch));
                                    addView(createItemView(getContext(), AppResources.drawable.af_gesture_dclick, AppResources.string.afdpreader_glasspane_help_dclick));
                                    addView(createItemView(getContext(), AppResources.drawable.af_gesture_drag, AppResources.string.afdpreader_glasspane_help_drag));
                                }
                            });
                        }
                    });
                }
            };
        }
        return _view;
    }

    @Override
    public @NonNull
    View getView() {
        return _view;
    }

    @Override
    public void setFeatureState(boolean visible, boolean animated, Object data) {
        // The base class handles the state first; the sliding view then shows or hides, animated
        // or not as requested.
        super.setFeatureState(visible, animated, data);
        _view.setState(visible, animated);
    }
}
