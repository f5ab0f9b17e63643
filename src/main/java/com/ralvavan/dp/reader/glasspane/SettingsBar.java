/*
 * Builds a settings panel that slides in from the right, with two rows: a spinner that picks the
 * page display mode and a seek bar that sets the maximum zoom. Both controls write straight into
 * the ReaderSettings of the document passed to the first initView call, which is reached through a
 * weak reference. initView builds the view once and returns the same instance on later calls, and
 * getView, setFeatureState and getBarState all dereference _view, so initView must run before any
 * of them. The spinner's starting choice is matched against the current settings; if nothing
 * matches, the first mode is selected and also written back so the panel and the settings agree.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.framework.utils.view.ViewUtils;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;

import java.lang.ref.WeakReference;

/**
 * {@link Glasspane.GlasspaneBar} implementation for displaying settings panel.
 */
public class SettingsBar extends Glasspane.GlasspaneBar
{
    /**
     * Labels are matched to modes by index: the adapter reports modeValues.length rows and shows
     * modeLabels[position] for modeValues[position], so both arrays must keep the same length and
     * order.
     */
    @StringRes
    public static final int[] modeLabels = {
            AppResources.string.afdpreader_glasspane_settings_mode_fit,
            AppResources.string.afdpreader_glasspane_settings_mode_fit_spread,
            AppResources.string.afdpreader_glasspane_settings_mode_fill
    };

    /**
     * The order of this array defines the spinner positions: selecting position i stores
     * modeValues[i], and index 0 is the fallback when the stored mode matches no entry.
     */
    @StringRes
    public static final Constants.PageDisplay[] modeValues = {
            Constants.PageDisplay.PageDisplayDefault,
            Constants.PageDisplay.PageDisplayFit,
            Constants.PageDisplay.PageDisplayFill
    };

    /**
     * The view displayed by this bar, instantiated when {@link #initView} is called.
     */
    SlidingView _view;

    /**
     * AVEDocument's settings, will allow to operate document changes from the setting panel.
     */
    WeakReference<ReaderSettings> _settings;

    /**
     * Page display mode.
     */
    Spinner _pageMode;

    /**
     * Maximum zoom slider. Its progress is the zoom factor times 100, so the range 0..800 covers
     * factors 0.0 to 8.0.
     */
    SeekBar _maxZoom;

    /**
     * Creates a new settings panel instance.
     *
     * @param parent {@link Glasspane} parent instance.
     */
    public SettingsBar (@NonNull final Glasspane parent)
    {
        super (parent, 101, 0);
    }

    @NonNull
    @Override
    public View initView (@NonNull final Context softContext, @Nullable final String element,
                          @NonNull final AVEDocument document, @NonNull final ReaderView readerView)
    {
        // Lazy creation. Later calls ignore their arguments and return the first view, so
        // _settings stays bound to the settings of the document seen first.
        if (_view == null)
        {
            // Final so that it can be captured by the inner classes below.
            final int padding = DensityUtils.dpToPx(8);

            // The panel does not keep the settings alive. Every listener below calls
            // _settings.get() and uses the result directly, so the settings object must stay
            // reachable while the panel is in use.
            _settings = new WeakReference<>(document.getReaderSettings());

            // Anonymous subclasses with instance initializers configure each view in place as it
            // is created. This is also why padding must be final: those initializers capture it.
            _view = new SlidingView(softContext)
            {
                {
                    setLayoutParams(new GlasspaneLayout.LayoutParams(GlasspaneLayout.LayoutParams.MATCH_PARENT,
                            GlasspaneLayout.LayoutParams.MATCH_PARENT,
                            GlasspaneLayout.LayoutParams.Position.CONTENT));

                    setSlidingSide(Gravity.RIGHT);
                    // The panel width never drops below the glasspane's minimum size for sliding
                    // panels.
                    setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());

                    // Every row follows the same layout: the label cell has weight 0 and the
                    // control cell has weight 1, so the control takes the width the label leaves
                    // free.
                    setContentView(new TableLayout(getContext())
                    {
                        {
                            // Contents of the settings panel
                            setGravity(Gravity.CENTER_VERTICAL);
                            
                            ViewUtils.setBackgroundCompat(this, getGlasspane().getContentPanelBackground());

                            // On-Page stuff
                            
                            addView(new TableRow(getContext())
                            {
                                {
                                    addView(new TextView(getContext())
                                    {
                                        {
                                            setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                                                    TableRow.LayoutParams.WRAP_CONTENT, 0));
                                            setText(getContext().getString(AppResources.string.afdpreader_glasspane_settings_mode) + ":");
                                            setPadding(padding, padding, padding, padding);
                                            setGravity(Gravity.CENTER);
                                            setTextColor(getGlasspane().getContentVibrantColor());
                                        }
                                    });
                                    
                                    // The assignment inside addView keeps a field reference to the
                                    // spinner after it has been added to the row.
                                    addView((_pageMode = new Spinner(getContext())
                                    {
                                        {
                                            setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                                                    TableRow.LayoutParams.WRAP_CONTENT, 1));
                                            
                                            // The adapter returns the enum constant itself as the
                                            // item and the position as the id. That lets the
                                            // selection loop below compare items directly against
                                            // the stored mode.
                                            setAdapter(new BaseAdapter()
                                            {
                                                @Override
                                                public int getCount ()
                                                {
                                                    return modeValues.length;
                                                }

                                                @Override
                                                public Object getItem (final int position)
                                                {
                                                    return modeValues[position];
                                                }

                                                @Override
                                                public long getItemId (final int position)
                                                {
                                                    return position;
                                                }

                                                @Override
                                                public View getView (final int position, View convertView,
                                                                     final ViewGroup parent)
                                                {
                                                    // Casting a null convertView is allowed, so the cast
                                                    // can come before the null check. Recycled views
                                                    // keep their padding and color and only get a new
                                                    // label.
                                                    TextView textView =  (TextView) convertView;
                                                    
                                                    if (convertView == null)
                                                    {
                                                        textView = new TextView(getContext())
                                                        {
                                                            {
                                                                setPadding(padding, padding, padding, padding);
                                                                setTextColor(getGlasspane().getContentVibrantColor());
                                                            }
                                                        };
                                                    }
                                                    
                                                    // setText(int) treats the value as a string resource
                                                    // id, so this shows the localized label for the mode
                                                    // at this position.
                                                    textView.setText(modeLabels[position]);

                                                    return textView;
                                                }
                                            });

                                            // Records whether the loop found the stored mode, so
                                            // the fallback below runs only when no entry matched.
                                            boolean end = false;
                                            
                                            for (int i = 0; i < getAdapter().getCount(); ++i)
                                            {
                                                // Identity comparison is enough here because the
                                                // items are enum constants. For example, a stored
                                                // PageDisplayFill matches i = 2 and selects the
                                                // third row.
                                                if (getAdapter().getItem(i) == _settings.get().getPageDisplay())
                                                {
                                                    setSelection(i);
                                                    end = true;
                                                    break;
                                                }
                                            }
                                            
                                            // Runs when the stored mode is null or not in
                                            // modeValues. Position 0 is selected and modeValues[0]
                                            // is also saved, so the settings never hold a mode the
                                            // spinner cannot show.
                                            if (!end)
                                            {
                                                // Default to first displaying mode (fit)
                                                setSelection(0);
                                                _settings.get().setPageDisplay(modeValues[0]);
                                            }
                                            
                                            // The listener is attached only after the initial
                                            // selection has been made. Each later selection saves
                                            // the mode straight away, without any confirm step.
                                            setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                                            {
                                                @Override
                                                public void onItemSelected (final AdapterView<?> parent,
                                                                            final View view, final int position,
                                                                            final long id)
                                                {
                                                    _settings.get().setPageDisplay(modeValues[position]);
                                                }

                                                @Override
                                                public void onNothingSelected (final AdapterView<?> parent)
                                                {

                                                }
                                            });
                                        }
                                    }));
                                }
                            });

                            // On-Zoom stuff
                            addView(new TableRow(getContext())
                            {
                                {
                                    addView(new TextView(getContext())
                                    {
                                        {
                                            setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                                                    TableRow.LayoutParams.WRAP_CONTENT, 0));
                                            setText(getContext().getString(AppResources.string.afdpreader_glasspane_settings_zoom) + ":");
                                            setPadding(padding, padding, padding, padding);
                                            setGravity(Gravity.CENTER_VERTICAL);
                                            setTextColor(getGlasspane().getContentVibrantColor());
                                        }
                                    });
                                    
                                    addView(_maxZoom = new SeekBar(getContext())
                                    {
                                        {
                                            setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                                                    TableRow.LayoutParams.WRAP_CONTENT, 1));
                                            // 800 steps at 100 per zoom unit caps the selectable
                                            // maximum zoom at 8.0.
                                            setMax(800);
                                            // Zoom is scaled by 100 and truncated to an int. For
                                            // example, 2.5 gives 250 and 2.456 gives 245; values
                                            // above 8.0 are clamped by SeekBar to 800.
                                            setProgress((int) (_settings.get().getZoomMax() * 100));
                                            // Because the listener is registered after
                                            // setProgress, the initial progress does not trigger a
                                            // write back to the settings.
                                            setOnSeekBarChangeListener(new OnSeekBarChangeListener()
                                            {
                                                @Override
                                                public void onProgressChanged (final SeekBar seekBar, final int progress,
                                                                               final boolean fromUser)
                                                {
                                                    // Runs for both user and programmatic changes, since
                                                    // fromUser is ignored. For example, progress 350
                                                    // stores 3.5 and progress 0 stores 0.0.
                                                    _settings.get().setZoomMax(progress / 100.0f);
                                                }

                                                @Override
                                                public void onStartTrackingTouch (final SeekBar seekBar)
                                                {
                                                
                                                }

                                                @Override
                                                public void onStopTrackingTouch (final SeekBar seekBar)
                                                {
                                                
                                                }
                                            });

                                            // The drawable is wrapped so that DrawableCompat
                                            // tinting also works on older platform versions; the
                                            // wrapped copy then replaces the original progress
                                            // drawable.
                                            Drawable wrappedDrawable = DrawableCompat.wrap(getProgressDrawable());
                                            DrawableCompat.setTint(wrappedDrawable, getGlasspane().getContentAccentColor());
                                            setProgressDrawable(wrappedDrawable);

                                            // Tints the thumb only above API 15, because
                                            // SeekBar.getThumb is available only from API 16.
                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                                            {
                                                wrappedDrawable = DrawableCompat.wrap(getThumb());
                                                DrawableCompat.setTint(wrappedDrawable, getGlasspane().getContentAccentColor());
                                                setThumb(wrappedDrawable);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            };
        }
        
        return _view;
    }

    @NonNull
    @Override
    public View getView ()
    {
        return _view;
    }

    @Override
    public void setFeatureState (final boolean state, final boolean animated, final Object extra)
    {
        // The base bar state is updated first; then the panel slides open or closed, animated if
        // requested.
        super.setFeatureState(state, animated, extra);
        
        _view.setState(state, animated);
    }

    @Override
    public boolean getBarState ()
    {
        // isShown reports whether the panel and all its ancestors are visible, not how far it has
        // slid open.
        return _view.isShown();
    }
}
