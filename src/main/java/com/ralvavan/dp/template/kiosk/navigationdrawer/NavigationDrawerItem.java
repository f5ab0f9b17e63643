package com.ralvavan.dp.template.kiosk.navigationdrawer;

/**
 * An entry of the main screen's navigation: its title, its icon and the id of its tab. Two items
 * with the same values are equal.
 */
public class NavigationDrawerItem {

    private final String title;
    private final int iconResId;
    private final int tabId;

    public NavigationDrawerItem(String title, int iconResId, int tabId) {
        this.title = title;
        this.iconResId = iconResId;
        this.tabId = tabId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTabId() {
        return tabId;
    }

    /**
     * All three fields take part, and the title may be null on either side.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NavigationDrawerItem)) {
            return false;
        }
        NavigationDrawerItem item = (NavigationDrawerItem) other;
        return tabId == item.tabId && iconResId == item.iconResId && (title == null ? item.title == null : title.equals(item.title));
    }

    @Override
    public int hashCode() {
        // This combines the same fields as equals. Example: tab 70, icon 5 and a null title give
        // 31 * (31 * 70 + 5) = 67425.
        return 31 * (31 * tabId + iconResId) + (title == null ? 0 : title.hashCode());
    }
}
