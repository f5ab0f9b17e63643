/*
 * Shows a table of contents as an expandable tree list inside a sliding panel. buildUI makes an
 * AnimatedTreeListView the content. Tapping an entry that has no children hands its location to
 * the TocBar callback; tapping an entry with children leaves the action to the tree list.
 * TocEntryView is an inner class, so each row reads this view's colors and the list adapter. Its
 * reuse method restyles a recycled row for one entry: arrow handle, colors, preview image from a
 * file path, title and optional subtitle.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.framework.utils.color.ColorUtils;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.framework.utils.view.ViewUtils;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.framework.utils.widgets.treelist.AnimatedTreeListView;
import com.ralvavan.framework.utils.widgets.treelist.GlueAdapter;
import com.ralvavan.framework.utils.widgets.treelist.TreeListView;
import com.ralvavan.utils.DeviceUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class TocView extends SlidingView
{
    protected TreeListView          _listView;
    /**
     * ARGB color values. The active variants are computed once, when the fields are initialized,
     * from the base values shown here.
     */
    protected int                   _itemTextColor  = 0xFFCCCCCC;
    /**
     * Colors for the pressed and expanded states are derived from the base colors through
     * ColorUtils.adjustColor with a factor of 0.8.
     */
    protected int                   _activeTextColor = ColorUtils.adjustColor(_itemTextColor, 0.8f);
    protected int                   _itemBackground = 0x80000000;
    /**
     * Field initializers run in order, so this reads the _itemBackground value set just above.
     * Changing _itemBackground later does not update it.
     */
    protected int                   _activeBackground = ColorUtils.adjustColor(_itemBackground, 0.8f);
    protected TocBar.TocBarImplementation _impl;
    
    public TocView (final Context context, final TocBar.TocBarImplementation impl)
    {
        super(context);
        
        _impl = impl;
        
        // _impl is assigned before the UI is built, and the click listener reads it only at click
        // time.
        buildUI();
    }
    
    private void buildUI ()
    {
        setContentView(_listView = new AnimatedTreeListView(getContext())
        {
            {
                setPadding(DensityUtils.dpToPx(15), 0, 0, 0);
                setDividerHeight(0);
                setFadingEdgeLength(DensityUtils.dpToPx(16));
                setVerticalFadingEdgeEnabled(true);
                // With a transparent list selector, the pressed look comes only from each row's
                // own StateListDrawable.
                setSelector(android.R.color.transparent);
                setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick (final AdapterView<?> parent, final View view, final int position,
                                             final long id)
                    {
                        // Reads the item through the list's current adapter; the cast assumes that
                        // adapter returns TocContent items.
                        final TocContent entry = (TocContent) _listView.getAdapter().getItem(
                                position);
                        
                        if (entry != null)
                        {
                            // Only leaf entries navigate. For example, tapping a chapter with
                            // three sections does not move the reader.
                            if (entry.getChildren().size() == 0)
                            {
                                _impl.goToLocation(entry.getLocation());
                            }
                        }
                    }
                });
            }
        });
    }
    
    /**
     * A non-static inner class, so each row needs an owning TocView instance; it uses that
     * instance's colors and list adapter.
     */
    public class TocEntryView extends LinearLayout
    {
        protected SimpleDraweeView _preview;
        protected TextView     _title;
        protected TextView     _subtitle;
        protected ImageView _handle;
        protected LinearLayout _contents;
        protected Drawable      _backgroundDrawable;

        public TocEntryView (final Context context)
        {
            super(context);
            
            final int padding = DensityUtils.dpToPx(8);

            // The preview width is 48dp on phones and 64dp on other devices, and it also sets the
            // row's minimum height.
            final int previewWidth = DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.PHONE ? DensityUtils.dpToPx(48) : DensityUtils.dpToPx(64);
            // Pressed rows use the active background and all other states use the item background.
            // The wildcard must be added last because StateListDrawable uses the first state that
            // matches.
            _backgroundDrawable = new StateListDrawable()
            {
                {
                    addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(_activeBackground));
                    addState(StateSet.WILD_CARD, new ColorDrawable(_itemBackground));
                }
            };

            addView(_contents = new LinearLayout(context)
            {
                
                {
                    setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    // Vertical padding
                    setPadding(0, padding / 2, 0, padding / 2);

                    setMinimumHeight(previewWidth);
                    
                    addView(_handle = new ImageView(context)
                    {
                        {
                            setImageResource(AppResources.drawable.afau_popup_arrow_right);
                            // The handle is 4 × 8dp = 32dp wide and fills the row height, with the
                            // arrow centered.
                            setLayoutParams(new LayoutParams(
                                    padding * 4,
                                    LayoutParams.MATCH_PARENT));
                            setScaleType(ImageView.ScaleType.CENTER);
                            setPadding(padding,
                                    0,
                                    padding,
                                    0);

                            setColorFilter(_itemTextColor);
                        }
                    });
                    
                    
                    LinearLayout.LayoutParams previewLP = new LinearLayout.LayoutParams(
                            previewWidth,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                            
                    // Preview
                    addView(_preview = new SimpleDraweeView(context)
                    {
                        {
                            setAdjustViewBounds(true);
                            setMaxWidth(previewWidth);
                            setLayoutParams(previewLP);
                        }
                    });

                    // Title and subtitle
                    LinearLayout.LayoutParams textContainerLP = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    addView(new LinearLayout(getContext())
                    {
                        {
                            setOrientation(VERTICAL);
                            setGravity(Gravity.CENTER_VERTICAL);

                            setLayoutParams(textContainerLP);
                            setPadding(padding, 0, padding, 0);
                            addView(_title = new TextView(context)
                            {
                                {
                                    setSingleLine();
                                    setEllipsize(TextUtils.TruncateAt.END);
                                }
                            });
                            addView(_subtitle = new TextView(context)
                            {
                                {
                                    setSingleLine();
                                    setEllipsize(TextUtils.TruncateAt.END);
                                    setPadding(padding, padding, 0, 0);
                                }
                            });
                        }
                    });
                }
            });

        }

        /**
         * Because rows are recycled, every branch sets the handle's visibility, the background and
         * all text colors, so no styling from a previous entry remains.
         */
        public void reuse (final TocContent contents, final int depth)
        {
            if (contents.getChildren().size() > 0)
            {
                _handle.setVisibility(VISIBLE);

                // Expanded parents get the down arrow, a flat active background and active colors.
                // The lookup is made with the row's depth.
                if (((GlueAdapter) _listView.getAdapter()).isExpanded(depth))
                {
                    _handle.setImageResource(AppResources.drawable.afau_popup_arrow_down);
                    _contents.setBackgroundColor(_activeBackground);
                    _title.setTextColor(_activeTextColor);
                    _subtitle.setTextColor(_activeTextColor);
                    _handle.setColorFilter(_activeTextColor);
                }
                else
                {
                    _handle.setImageResource(AppResources.drawable.afau_popup_arrow_right);
                    ViewUtils.setBackgroundCompat(_contents, _backgroundDrawable);
                    _title.setTextColor(_itemTextColor);
                    _subtitle.setTextColor(_itemTextColor);
                    _handle.setColorFilter(_itemTextColor);
                }
            }
            else
            {
                // INVISIBLE rather than GONE keeps the handle's width, so leaf titles line up with
                // parent titles.
                _handle.setVisibility(INVISIBLE);
                ViewUtils.setBackgroundCompat(_contents, _backgroundDrawable);
                _title.setTextColor(_itemTextColor);
                _subtitle.setTextColor(_itemTextColor);
                _handle.setColorFilter(_itemTextColor);
            }
            // The preview string is treated as a local file path and turned into a file URI for
            // the image view.
            if (!TextUtils.isEmpty(contents.getPreview()))
            {
                _preview.setVisibility(VISIBLE);
                _preview.setImageURI(Uri.fromFile(new File(contents.getPreview())));
            }
            else
            {
                // GONE removes the preview's width, so the title moves up against the handle.
                _preview.setVisibility(GONE);
            }
            _title.setText(contents.getTitle());
            
            if (TextUtils.isEmpty(contents.getSubTitle()))
            {
                _subtitle.setVisibility(GONE);
            }
            else
            {
                _subtitle.setVisibility(VISIBLE);
                _subtitle.setText(contents.getSubTitle());
            }
        }

        @Override
        public String toString ()
        {
            // Returns the row's displayed title as its text form.
            return _title.getText().toString();
        }
    }
}
