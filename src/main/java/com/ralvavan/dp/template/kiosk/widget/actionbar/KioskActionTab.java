package com.ralvavan.dp.template.kiosk.widget.actionbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.ralvavan.dp.template.kiosk.navigationdrawer.NavigationDrawerItem;
import com.ralvavan.dp.template.kiosk.support.AppSettings;
import com.ralvavan.dp.template.kiosk.support.KioskDrawables;
import com.codesrousseau.codesrousseau.R;

/**
 * A tab of the main screen's action bar: the icon and title of a section, marked while its section
 * shows.
 */
@SuppressLint("ViewConstructor")
public class KioskActionTab extends TextView {

    /**
     * The height of a tab (the action bar's), in pixels.
     */
    public static int largeSizePx;

    /**
     * The space around a tab's icon and title, in pixels.
     */
    public static int smallSizePx;

    /**
     * The height the tabs take over the shelves, in pixels: none, since they sit in the action bar
     * above them.
     */
    public static int TAB_HEIGHT = 0;

    private final NavigationDrawerItem item;

    /**
     * largeSizePx and smallSizePx are read here, so they must be set before the first tab is
     * built. While they are 0, the tab gets no minimum height and no padding.
     */
    public KioskActionTab(Context context, NavigationDrawerItem item) {
        super(context);
        this.item = item;
        setText(item.getTitle());
        setTextColor(AppSettings.getPrimaryTextColor(context));
        setGravity(Gravity.CENTER);
        setMinHeight(largeSizePx);
        setPadding(smallSizePx, 0, smallSizePx, 0);
        // The gap between icon and title is half the padding; for example, 12 px of padding gives
        // a 6 px gap.
        setCompoundDrawablePadding(smallSizePx / 2);
        setCompoundDrawablesWithIntrinsicBounds(KioskDrawables.getTintedDrawable(context, item.getIconResId()), null, null, null);
        setBackgroundResource(R.drawable.afdptek_action_tab_background);
    }

    public NavigationDrawerItem getItem() {
        return item;
    }
}
