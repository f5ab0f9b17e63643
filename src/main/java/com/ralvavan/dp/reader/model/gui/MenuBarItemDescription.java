/*
 * Describes one menu bar item: an integer type code plus an optional title, text color, image and
 * background paths, a spread screen view description and an action. Other values come from the
 * type code alone: a localized fallback title, a legacy drawable id, a material icon id and an
 * ordering rank. Each is found by a switch that yields an empty string, -1 or 0 when the type is
 * not listed. getShowAsActionPolicy combines the rank with whether a material icon exists to pick
 * a MenuItem show-as-action flag. Since every derived value reads _type, set the type before
 * asking for them.
 */
package com.ralvavan.dp.reader.model.gui;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.ralvavan.dp.reader.model.R;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

public class MenuBarItemDescription
{
    /**
     * Special types are negative, so they never collide with the positive TYPE_ codes, and they
     * are stored in the same _type field.
     */
    public static final int SPECIAL_TYPE_GOTO_PREVIOUS_PAGE = -1;
    public static final int SPECIAL_TYPE_GOTO_NEXT_PAGE = -2;
    public static final int SPECIAL_TYPE_MATRICE_VIEW = -10;

    /**
     * 0 is also the initial value of _type, so an item whose setType is never called acts as a
     * flexible space. getDefaultTitle logs it as unknown and returns an empty string.
     */
    public static final int TYPE_FLEXIBLE_SPACE = 0;

    public static final int TYPE_CLOSE = 1;
    public static final int TYPE_SETTINGS = 2;
    public static final int TYPE_HELP = 3;
    public static final int TYPE_BROWSER = 4;
    public static final int TYPE_ABIG = 5;
    public static final int TYPE_ASMALL = 6;
    public static final int TYPE_SUMMARY = 7;
    public static final int TYPE_LABEL = 8;
    public static final int TYPE_PAGE_LABEL = 9;
    public static final int TYPE_ACTION = 10;
    public static final int TYPE_BOOKMARK = 11;
    public static final int TYPE_NOTE = 12;
    public static final int TYPE_SHOW_BOOKMARKS_NOTES = 13;
    public static final int TYPE_SHOW_ALL_PAGES = 14;
    public static final int TYPE_SEARCH = 16;
    public static final int TYPE_GALLERY = 19;
    public static final int TYPE_TOC = 20;
    public static final int TYPE_ZOOM_OUT_TEXT = 22;
    public static final int TYPE_ZOOM_IN_TEXT = 23;
    public static final int TYPE_SCREENSHOT = 24;

    public static final int SPECIAL_TYPE_DEBUG = -1337;
    public static final int SPECIAL_TYPE_ANNOTATION = -1338;

    /**
     * Drives every derived value below: title, both icon ids, order and show-as-action policy.
     */
    private int _type = 0;

    private String _imageFilePath;
    private String _backgroundFilePath;
    private String _title;
    /**
     * Text color used until setTextColor is called.
     */
    private int _textColor = Color.LTGRAY;
    private SpreadScreenViewDescription _spreadScreenViewDescription = null;
    private AveActionDescription _aveAction;

    public void setType(final int type)
    {
        _type = type;
    }

    public int getType()
    {
        return _type;
    }

    public void setImageFilePath(final String imageFilePath)
    {
        _imageFilePath = imageFilePath;
    }

    public String getImageFilePath()
    {
        return _imageFilePath;
    }

    public void setTitle(final String title)
    {
        _title = title;
    }

    public String getTitle()
    {
        return _title;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty. For example, a TYPE_CLOSE item titled ""
     * yields the localized close string, while a TYPE_PAGE_LABEL item yields "" either way.
     */
    public String getTitleOrDefault(Context context)
    {
        return TextUtils.isEmpty(_title) ? getDefaultTitle(context) : _title;
    }

    public void setTextColor(final int textColor)
    {
        _textColor = textColor;
    }

    public int getTextColor()
    {
        return _textColor;
    }

    public void setBackgroundFilePath(String backgroundFilePath)
    {
        _backgroundFilePath = backgroundFilePath;
    }

    public String getBackgroundFilePath()
    {
        return _backgroundFilePath;
    }

    public void setSpreadScreenViewDescription(SpreadScreenViewDescription spreadScreenViewDescription)
    {
        _spreadScreenViewDescription = spreadScreenViewDescription;
    }

    public SpreadScreenViewDescription getSpreadScreenViewDescription()
    {
        return _spreadScreenViewDescription;
    }

    /**
     * Action associée au menu item
     * @param aveAction Action
     */
    public void setAveAction(final AveActionDescription aveAction)
    {
        _aveAction = aveAction;
    }

    /**
     * Récupération Action associée au menu item
     * @return AveActionDescription Action
     */
    public AveActionDescription getAveAction()
    {
        return _aveAction;
    }

    /**
     * Maps the type to a localized string resource. context is only dereferenced in the
     * resource-backed cases; TYPE_PAGE_LABEL, the debug type and unlisted types return without
     * touching it.
     */
    public String getDefaultTitle(Context context)
    {
        String title = "";
        switch (_type)
        {

            // Page labels get no default title; they return an empty string without logging.
            case TYPE_PAGE_LABEL:
                break;

            case TYPE_CLOSE:
                title = context.getString(R.string.afdpreadermodel_menubar_item_close);
                break;

            case TYPE_SUMMARY:
                title = context.getString(R.string.afdpreadermodel_menubar_item_summary);
                break;

            case TYPE_BOOKMARK:
                title = context.getString(R.string.afdpreadermodel_menubar_item_addbookmark);
                break;

            case TYPE_NOTE:
                title = context.getString(R.string.afdpreadermodel_menubar_item_addnote);
                break;

            case TYPE_SHOW_BOOKMARKS_NOTES:
                title = context.getString(R.string.afdpreadermodel_menubar_item_showbookmarks);
                break;

            case TYPE_SEARCH:
                title = context.getString(R.string.afdpreadermodel_menubar_item_search);
                break;

            case TYPE_HELP:
                title = context.getString(R.string.afdpreadermodel_menubar_item_help);
                break;

            case TYPE_ABIG:
                title = context.getString(R.string.afdpreadermodel_menubar_item_abig);
                break;

            case TYPE_ASMALL:
                title = context.getString(R.string.afdpreadermodel_menubar_item_asmall);
                break;

            case TYPE_SETTINGS:
                title = context.getString(R.string.afdpreadermodel_menubar_item_settings);
                break;

            case TYPE_BROWSER:
                title = context.getString(R.string.afdpreadermodel_menubar_item_browser);
                break;

            case TYPE_GALLERY:
                title = context.getString(R.string.afdpreadermodel_menubar_item_gallery);
                break;

            case TYPE_TOC:
                title = context.getString(R.string.afdpreadermodel_menubar_item_show_toc);
                break;

            case TYPE_ZOOM_OUT_TEXT:
                title = context.getString(R.string.afdpreadermodel_menubar_item_zoom_out_text);
                break;

            case TYPE_ZOOM_IN_TEXT:
                title = context.getString(R.string.afdpreadermodel_menubar_item_zoom_in_text);
                break;

            case TYPE_SCREENSHOT:
                title = context.getString(R.string.afdpreadermodel_menubar_item_screenshot);
                break;

            case SPECIAL_TYPE_ANNOTATION:
                title = context.getString(R.string.afdpreadermodel_menubar_item_annotations);
                break;

            // Fixed, non-localized text.
            case SPECIAL_TYPE_DEBUG:
                title = "Debug";
                break;

            // Reached by TYPE_FLEXIBLE_SPACE, TYPE_LABEL, TYPE_ACTION, TYPE_SHOW_ALL_PAGES and the
            // SPECIAL_TYPE_GOTO_* and SPECIAL_TYPE_MATRICE_VIEW codes. These log at debug level
            // and return the empty string.
            default:
                Log.d(MenuBarItemDescription.class.getSimpleName(), "Requesting a default title for an unknown item type: " + _type);
                break;
        }
        return title;
    }

    /**
     * Returns -1 when the type has no drawable. Only close, help, settings, search and the
     * annotation type have one, and the annotation type reuses the search drawable.
     */
    public int getDefautImageResourceId()
    {
        int res = -1;
        switch (_type)
        {
            case TYPE_CLOSE:
                res = R.drawable.afdpreadermodel_button_close;
                break;

            case TYPE_HELP:
                res = R.drawable.afdpreadermodel_button_help;
                break;

            case TYPE_SETTINGS:
                res = R.drawable.afdpreadermodel_button_settings;
                break;

            case TYPE_SEARCH:
                res = R.drawable.afdpreadermodel_button_search;
                break;

            case SPECIAL_TYPE_ANNOTATION:
                res = R.drawable.afdpreadermodel_button_search;
                break;

            default:
                break;

        }
        return res;
    }

    /**
     * Uses the same -1 convention as getDefautImageResourceId, and getShowAsActionPolicy relies on
     * it. Some types share an icon: TYPE_BROWSER and TYPE_SHOW_ALL_PAGES map to the module view,
     * TYPE_ZOOM_IN_TEXT and TYPE_ABIG to zoom in, and TYPE_ZOOM_OUT_TEXT and TYPE_ASMALL to zoom
     * out.
     */
    @DrawableRes
    public int getMaterialResID()
    {
        int res = -1;
        switch (_type)
        {

            case TYPE_HELP:
                res = R.drawable.ic_help_outline_white_24dp;
                break;

            case TYPE_SETTINGS:
                res = R.drawable.ic_settings_white_24dp;
                break;

            case TYPE_BOOKMARK:
                res = R.drawable.ic_bookmark_white_24dp;
                break;

            case TYPE_NOTE:
                res = R.drawable.ic_insert_comment_white_24dp;
                break;

            case TYPE_SHOW_BOOKMARKS_NOTES:
                res = R.drawable.ic_book_white_24dp;
                break;

            case TYPE_SHOW_ALL_PAGES:
                res = R.drawable.ic_view_module_white_24dp;
                break;

            case TYPE_SEARCH:
                res = R.drawable.ic_search_white_24dp;
                break;

            case TYPE_SUMMARY:
                res = R.drawable.ic_fast_rewind_white_24dp;
                break;

            case TYPE_TOC:
                res = R.drawable.ic_list_white_24dp;
                break;

            case TYPE_BROWSER:
                res = R.drawable.ic_view_module_white_24dp;
                break;

            case TYPE_GALLERY:
                res = R.drawable.ic_crop_original_white_24dp;
                break;

            case TYPE_ZOOM_OUT_TEXT:
                res = R.drawable.ic_zoom_out_white_24dp;
                break;

            case TYPE_ZOOM_IN_TEXT:
                res = R.drawable.ic_zoom_in_white_24dp;
                break;

            case TYPE_ABIG:
                res = R.drawable.ic_zoom_in_white_24dp;
                break;

            case TYPE_ASMALL:
                res = R.drawable.ic_zoom_out_white_24dp;
                break;

            case TYPE_SCREENSHOT:
                res = R.drawable.ic_crop_white_24dp;
                break;

            default:
                break;

        }
        return res;
    }

    /**
     * Constant 0 whatever the type.
     */
    public int getGroupID()
    {
        return  0;
    }

    /**
     * Ranks fall into bands that getShowAsActionPolicy reads. Below 100 are show bookmarks/notes
     * 20, search 30, TYPE_TOC 40, screenshot 50 and gallery 60. From 10010 to 10070 come summary,
     * note (10020, before bookmark at 10030), ABIG, ASMALL and the text zoom types. Settings and
     * help sit at 100070 and 100080.
     */
    public int getOrder()
    {
        // 10 survives only for TYPE_BROWSER and TYPE_SHOW_ALL_PAGES, which break without
        // assigning; the default branch overwrites it with 0.
        int order = 10;
        switch (_type)
        {

            case TYPE_SUMMARY:
                order = 10010;
                break;

            case TYPE_BOOKMARK:
                order = 10030;
                break;

            case TYPE_NOTE:
                order = 10020;
                break;

            case TYPE_SHOW_BOOKMARKS_NOTES:
                order = 20;
                break;

            case TYPE_SEARCH:
                order = 30;
                break;

            case TYPE_SCREENSHOT:
                order = 50;
                break;

            case TYPE_ABIG:
                order = 10040;
                break;

            case TYPE_ASMALL:
                order = 10050;
                break;


            case TYPE_ZOOM_OUT_TEXT:
                order = 10060;
                break;

            case TYPE_ZOOM_IN_TEXT:
                order = 10070;
                break;

            case TYPE_GALLERY:
                order = 60;
                break;

            case TYPE_TOC:
                order = 40;
                break;

            case TYPE_HELP:
                order = 100080;
                break;

            case TYPE_SETTINGS:
                order = 100070;
                break;


            case TYPE_BROWSER:
            case TYPE_SHOW_ALL_PAGES:
                break;


            // Debug gets 1, just above the 0 that unlisted types such as TYPE_CLOSE receive.
            case SPECIAL_TYPE_DEBUG:
                order = 1;
                break;

            // Includes TYPE_CLOSE, TYPE_FLEXIBLE_SPACE and SPECIAL_TYPE_ANNOTATION. Since 0 is
            // below 100, these always show as actions.
            default:
                order = 0;
                break;

        }
        return order;
    }

    public int getShowAsActionPolicy()
    {
        // Ranks under 100 always show. Higher ranks show if room when a material icon exists,
        // otherwise never. For example, TYPE_SEARCH has order 30 and gets SHOW_AS_ACTION_ALWAYS,
        // while TYPE_HELP has order 100080 and an icon, so it gets SHOW_AS_ACTION_IF_ROOM.
        return getOrder() < 100 ? MenuItem.SHOW_AS_ACTION_ALWAYS : (getMaterialResID() == -1) ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM;
    }
}
