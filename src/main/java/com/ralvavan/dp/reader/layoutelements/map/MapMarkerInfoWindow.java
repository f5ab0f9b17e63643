/*
 * Shows a marker's one-line title and an optional subtitle in a vertical white LinearLayout, each
 * at most half the display wide. setContent must run to add any text: it records the bubble flag,
 * adds 50 pixels of bottom padding for a bubble, and adds the title and subtitle views only for
 * non-null strings. When the window is bubbled, onSizeChanged swaps the white background for the
 * bubble drawable. onDraw records the wider of the two text views in infoWinWidth.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.utils.DeviceUtils;

public class MapMarkerInfoWindow extends LinearLayout
{
    private TextView titleView;

    private TextView subTitleView;

    private Point displaySize;

    /**
     * Zero until the first draw; read through getInfoWinWidth.
     */
    private int infoWinWidth;

    private boolean isBubbled;

    /**
     * Instantiates a new MarkerInfoWindow object.
     * 
     * @param context
     */
    public MapMarkerInfoWindow(Context context)
    {
        super(context);

        // set layout params
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        isBubbled = false;

        initViews();
    }

    /**
     * Both text views exist from construction, so getTitle and getSubTitle never return null even
     * when setContent skipped them.
     */
    private void initViews()
    {
        displaySize = DeviceUtils.getDisplaySize(getContext());

        titleView = new TextView(getContext());
        subTitleView = new TextView(getContext());
    }

    /**
     * Sets the marker information title.
     * 
     * @param title
     */
    private void setMarkerTitle(String title)
    {

        Paint paint = titleView.getPaint();
        titleView.setMaxLines(1);
        titleView.setGravity(Gravity.CENTER);
        // The maximum width is half the display. The minimum is the measured text width plus 80
        // pixels.
        titleView.setMaxWidth(displaySize.x / 2);
        // For a title measuring 120 pixels the minimum is 200; on a display 1080 pixels wide the
        // maximum is 540.
        titleView.setMinWidth((int) paint.measureText(title) + 80);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setPadding(5, 5, 5, 5);

        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sets the marker information sub title.
     * 
     * @param subTitle
     */
    private void setMarkerSubTitle(String subTitle)
    {
        subTitleView.setGravity(Gravity.LEFT);
        subTitleView.setMaxWidth(displaySize.x / 2);
        // When setContent calls this right after adding the title, the title has not been laid
        // out, so getWidth() is 0 and sets no minimum.
        subTitleView.setMinWidth(titleView.getWidth());
        subTitleView.setText(subTitle);
        subTitleView.setTextColor(Color.DKGRAY);
        subTitleView.setPadding(5, 5, 5, 5);

        addView(subTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        infoWinWidth = Math.max(titleView.getWidth(), subTitleView.getWidth());

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Runs on every size change, so a bubbled window keeps the bubble drawable in place of the
        // white background set in the constructor.
        if (isBubbled == true)
        {
            setBackgroundResource(EngineResources.DrawableIds.afdpreaderengine_info_window_bubble);
        }
        super.onSizeChanged(w, h, oldw, oldh);

    }

    /**
     * Sets the content.
     * 
     * @param title
     * @param subTitle
     */
    public void setContent(String title, String subTitle, boolean isBubbled)
    {
        // Each call adds the views again, so both map views build a new instance for every window.
        this.isBubbled = isBubbled;
        if (this.isBubbled == true)
        {
            setPadding(5, 0, 5, 50);
        }
        if (title != null)
        {
            setMarkerTitle(title);
        }
        if (subTitle != null)
        {
            setMarkerSubTitle(subTitle);
        }
    }

    /**
     * Gets titleView.
     * 
     * @return the titleView
     */
    public TextView getTitle()
    {
        return titleView;
    }

    /**
     * Gets the subTitleView.
     * 
     * @return the subTitleView
     */
    public TextView getSubTitle()
    {
        return subTitleView;
    }

    public int getInfoWinWidth()
    {
        return infoWinWidth;
    }

}
