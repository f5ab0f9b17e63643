/*
 * Builds the reader's top or bottom toolbar inside the glasspane, installs it as the activity's
 * support action bar, and fills and dispatches its options menu from the document's menu bar
 * description. initView must run first, because it sets the view and the weak references to
 * document, context and reader view that every other method reads; later calls return that same
 * view. onActivityPrepareOptionsMenu gives each menu item the index of its description as its id,
 * and onActivityOptionsItemSelected uses that id to look the description up again and forward its
 * type and action to the ReaderActivity. Id -1 is kept for the debug item. The subtitle follows
 * the title of the current article.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.DebugFlags;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.engine.EngineFlags;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.framework.utils.color.ColorUtils;
import com.ralvavan.framework.utils.graphics.drawable.RotatedDrawable;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.framework.utils.view.ViewUtils;

import java.lang.ref.WeakReference;

public class ToolbarBar extends Glasspane.ToolbarController {
    /**
     * Created by the first initView call and returned by every later one; other methods reach the
     * Android toolbar through its _toolbar.
     */
    ToolbarView _view = null;

    /**
     * Held weakly, so get() can return null once the document is collected; onFadeIn and
     * isCurrentPageBookmarked check for that.
     */
    WeakReference<AVEDocument> _doc;

    WeakReference<Context> _ctx;

    /**
     * Used only to find the page currently shown when choosing the bookmark icon.
     */
    WeakReference<ReaderView> _readerView;

    /**
     * Creates a new toolbar controller attached to the given glasspane.
     *
     * @param glasspane the glasspane holding this controller
     */
    public ToolbarBar(@NonNull final Glasspane glasspane) {
        super(glasspane);
    }

    @Override
    public void onNewDocumentPosition(int articleIndex, int pageIndex) {
        super.onNewDocumentPosition(articleIndex, pageIndex);
        // The article at articleIndex supplies the subtitle; a null or empty title clears the
        // subtitle instead of showing blank text.
        String title = _doc.get().getArticles().get(articleIndex).getTitle();
        _view._toolbar.setSubtitle(TextUtils.isEmpty(title) ? null : title);
    }

    @NonNull
    @Override
    public View initView(@NonNull Context ctx, @Nullable String tag, @NonNull final AVEDocument doc, @NonNull final ReaderView readerView) {
        // Later calls ignore their arguments and hand back the view built the first time.
        if (_view != null) {
            return _view;
        } else {
            // A missing menu bar description counts as a top placement, and a missing browse bar
            // description counts as a bottom placement.
            boolean isReaderBarOnTop = getGlasspane().getMenuBarDescription() == null || getGlasspane().getMenuBarDescription().getPosition() == MenuBarDescription.POSITION_TOP;
            boolean isBrowseBarOnBottom = getGlasspane().getBrowseBarDescription() == null || getGlasspane().getBrowseBarDescription().getPosition() == BrowseBarDescription.POSITION_BOTTOM;
            _doc = new WeakReference<>(doc);
            _ctx = new WeakReference<>(ctx);
            _readerView = new WeakReference<>(readerView);
            _view = new ToolbarView(ctx, doc.getDocTitle(), doc.getMenuBar(), isBrowseBarOnBottom);

            GlasspaneLayout.LayoutParams.Position position = isReaderBarOnTop ? GlasspaneLayout.LayoutParams.Position.TOP : GlasspaneLayout.LayoutParams.Position.BOTTOM;
            GlasspaneLayout.LayoutParams params = new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, position);

            // The same 5 dp as the shadow strip that ToolbarView adds below the toolbar in this
            // placement, so the layout reserves room for it.
            int shadowSize = DensityUtils.dpToPx(5);
            if (isReaderBarOnTop && isBrowseBarOnBottom) {
                // Only keep room for the shadow when the reader bar is on top and the browse bar at the bottom.
                params._shadowSize = shadowSize;
            }
            _view.setLayoutParams(params);

            return _view;
        }
    }

    @NonNull
    @Override
    public View getView() {
        return _view;
    }

    @Override
    public void onFadeIn(final boolean isFadeIn) {
        super.onFadeIn(isFadeIn);
        // Nothing is hidden when the document has already been collected.
        AVEDocument doc = _doc.get();
        if (doc != null) {
            // Hide the toolbar when the menu bar is disabled.
            if (!doc.getMenuBar().isEnable() && _view != null) {
                _view.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True only when both references are still alive and the annotations manager has a bookmark
     * for the page reference at index 0 of the reader view.
     */
    private boolean isCurrentPageBookmarked()
    {
        ReaderView readerView = _readerView.get();
        AVEDocument doc = _doc.get();

        return doc != null && readerView != null  && doc.getAnnotationsManager().getBookmark(readerView.getPageReferenceAt(0)) != null;

    }

    @Override
    public boolean onActivityPrepareOptionsMenu(@NonNull final Menu menu) {
        // The menu is rebuilt from scratch on each prepare, so the bookmark icon reflects the page
        // shown at that moment.
        menu.clear();

        MenuBarDescription menuBarDescription = getGlasspane()._menuBarDescription;
        // The context stored by initView must be a ReaderActivity for this cast to succeed.
        final ReaderActivity activity = (ReaderActivity) _ctx.get();
        Resources r = activity.getResources();
        // A color that contrasts with the bar background, used to tint every material icon.
        int textColor = ColorUtils.contrastColor(menuBarDescription.getBackgroundColor());
        for (int i = 0; i < menuBarDescription.getItems().size(); i++) {
            MenuBarItemDescription item = menuBarDescription.getItems().get(i);
            // Flexible spaces, close, label and page label items never get a menu entry; search
            // needs a searchable document and the TOC a non-empty one.
            switch (item.getType()) {
                case MenuBarItemDescription.TYPE_FLEXIBLE_SPACE:
                case MenuBarItemDescription.TYPE_CLOSE:
                case MenuBarItemDescription.TYPE_LABEL:
                case MenuBarItemDescription.TYPE_PAGE_LABEL:
                    continue;
                case MenuBarItemDescription.TYPE_SEARCH:
                    if (!_doc.get().canSearch()) {
                        continue;
                    }
                    break;
                case MenuBarItemDescription.TYPE_TOC:
                    // Don't show TOC button if there's no TOC.
                    if (_doc.get().getTocContent() == null || _doc.get().getTocContent().getChildren().isEmpty()) {
                        continue;
                    }
                    break;
                default:
                    break;
            }
            final String text = item.getTitleOrDefault(activity);
            if (EngineFlags.DEBUG && TextUtils.isEmpty(text)) {
                Log.e("ReaderActivity", "Menu item description for item of type " + item.getType() + " don't have a text defined");
            }
            // The id is i, the position in the full description list, so skipped items leave gaps.
            // For example, with [FLEXIBLE_SPACE, SEARCH, TOC] and a searchable document, search
            // gets id 1, which maps straight back in onActivityOptionsItemSelected.
            MenuItem menuItem = menu.add(item.getGroupID(), i, item.getOrder(), text);
            final int resourceId = item.getMaterialResID();
            Drawable icon;
            // A material resource id of -1 means there is none, and the item falls back to an
            // image file path.
            if (resourceId != -1) {
                final int iconResourceId;
                // The bookmark ignores its own resource id and picks a filled or outlined bookmark icon
                // for the current page.
                if (item.getType() == MenuBarItemDescription.TYPE_BOOKMARK) {
                    if (isCurrentPageBookmarked()) {
                        iconResourceId = AppResources.Drawables.ic_bookmark_white_24dp;
                    } else {
                        iconResourceId = AppResources.Drawables.ic_bookmark_border_white_24dp;
                    }
                    // Before Lollipop, getDrawable takes no theme argument.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        icon = r.getDrawable(iconResourceId);
                    }
                    else {
                        icon = r.getDrawable(iconResourceId, activity.getTheme());
                    }
                } else if (item.getType() == MenuBarItemDescription.TYPE_SUMMARY
                        && _doc.get().isRightToLeftMode()) {
                    // The icon is turned around in right-to-left mode.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        icon = r.getDrawable(resourceId);
                    } else {
                        icon = r.getDrawable(resourceId, activity.getTheme());
                    }
                    // Turning by 180 degrees flips the summary icon so it points the other way.
                    icon = new RotatedDrawable(icon, 180.0f);
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        icon = r.getDrawable(resourceId);
                    } else {
                        icon = r.getDrawable(resourceId, activity.getTheme());
                    }
                }
                // Before Lollipop the drawable is wrapped with DrawableCompat so the tint can
                // apply; from Lollipop on it is tinted directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    icon = DrawableCompat.wrap(icon);
                    DrawableCompat.setTint(icon, textColor);
                }
                else {
                    icon.setTint(textColor);
                }
                menuItem.setIcon(icon);
            } else {
                String iconPath = item.getImageFilePath();
                if (!TextUtils.isEmpty(iconPath)) {
                    try {
                        // Any exception while decoding or setting the file icon is printed, and
                        // the item stays in the menu without an icon.
                        Bitmap bmp = BitmapFactory.decodeFile(iconPath);
                        menuItem.setIcon(new BitmapDrawable(r, bmp));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            menuItem.setShowAsAction(item.getShowAsActionPolicy());
        }
        // The debug item uses id -1 so it can't match an index in the description list, and the
        // debug type for the action it triggers.
        if (DebugFlags.enabled) {
            MenuBarItemDescription debugItem = new MenuBarItemDescription();
            debugItem.setType(MenuBarItemDescription.SPECIAL_TYPE_DEBUG);
            MenuItem menuItem = menu.add(debugItem.getGroupID(), -1, debugItem.getOrder(),
                    debugItem.getTitleOrDefault(activity));
            Drawable icon;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                icon = r.getDrawable(AppResources.Drawables.ic_bug_report_white_24dp);
            } else {
                icon = r.getDrawable(AppResources.Drawables.ic_bug_report_white_24dp, activity.getTheme());
            }
            // Here the tint goes through DrawableCompat on every API level, without wrapping.
            DrawableCompat.setTint(icon, textColor);
            menuItem.setIcon(icon);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onActivityOptionsItemSelected(@NonNull final MenuItem item) {
        final ReaderActivity activity = (ReaderActivity) _ctx.get();
        // Any id other than -1 is an index into the description list, set when the menu was
        // prepared.
        if (item.getItemId() != -1) {
            // The description is read again at selection time, so the menu must have been built
            // from this same list.
            final MenuBarItemDescription desc = getGlasspane()._menuBarDescription.getItems().get(item.getItemId());
            activity.onMenuAction(_view._toolbar, desc.getType(), desc.getAveAction());
        }
        else {
            activity.onMenuAction(_view._toolbar, MenuBarItemDescription.SPECIAL_TYPE_DEBUG, null);
        }
        return true;
    }

    /**
     * A class to encapsulate the toolbar view, and the toolbar itself.
     */
    class ToolbarView extends LinearLayout {
        /**
         * Installed as the activity's support action bar while it is being constructed.
         */
        Toolbar _toolbar;

        public ToolbarView(Context context, String title, final MenuBarDescription desc, boolean browseBarOnBottom) {
            super(context);
            setOrientation(VERTICAL);
            // The anonymous subclass's initializer registers the toolbar as the support action
            // bar. It throws if the context is not an AppCompatActivity.
            _toolbar = new Toolbar(context) {
                {
                    if (context instanceof AppCompatActivity) {
                        ((AppCompatActivity) context).setSupportActionBar(this);
                    } else {
                        throw new RuntimeException("Glasspane weren't initialized for a AppCompatActivity, you need some new mechanics to setSupportActionBar somewhere else.");
                    }

                    setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    setTitle(title);
                }
            };
            addView(_toolbar);
            boolean isReaderBarOnTop = desc.getPosition() == MenuBarDescription.POSITION_TOP;
            boolean isReaderBarOnBottom = desc.getPosition() == MenuBarDescription.POSITION_BOTTOM;
            // The bars overlap when the menu bar and the browse bar sit on the same screen edge.
            boolean overlappingBars = (isReaderBarOnBottom && browseBarOnBottom)
                    || (isReaderBarOnTop && !browseBarOnBottom);
            if (desc.isTranslucent() && !overlappingBars) {
                // Translucent bar: use a gradient background.
                int argb = desc.getColor();
                // Keeps the description color's RGB and sets the alpha to 0x6C, while colorTo uses
                // 0xB4. For example, 0xFF336699 gives a gradient from 0x6C336699 to 0xB4336699.
                int color = 0x6C000000 | (argb & 0xFFFFFF);
                int colorTo = (argb & 0xFFFFFF) | 0xB4000000;
                // A top bar runs its gradient bottom to top, so the more opaque end lies at the
                // screen edge, and a bottom bar does the reverse.
                boolean bottomToTop = desc.getPosition() == MenuBarDescription.POSITION_TOP;
                ViewUtils.setBackgroundCompat(_toolbar, new GradientDrawable(
                        bottomToTop ? GradientDrawable.Orientation.BOTTOM_TOP : GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{color, colorTo}));
            }
            else if (desc.isTranslucent()) {
                int argb = desc.getColor();
                // When the bars overlap, a flat fill at the 0xB4 alpha replaces the gradient.
                int colorTo = (argb & 0xFFFFFF) | 0xB4000000;
                _toolbar.setBackgroundColor(colorTo);
            } else {
                _toolbar.setBackgroundColor(desc.getBackgroundColor());
            }
            // Adds a 5 dp strip below the toolbar that fades from dark to transparent; it starts
            // lighter when the bar is translucent.
            if (desc.getPosition() == MenuBarDescription.POSITION_TOP && browseBarOnBottom) {
                int remShadowHeight = DensityUtils.dpToPx(5);
                ImageView shadowview = new ImageView(context) {{
                    setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{desc.isTranslucent() ? 0x44000000 : 0xAA000000, 0}));
                    setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, remShadowHeight));
                }};
                addView(shadowview);
            }
            // Title text contrasts with the background color, and the subtitle uses the same color
            // adjusted by a factor of 0.6.
            int textColor = ColorUtils.contrastColor(desc.getBackgroundColor());
            _toolbar.setTitleTextColor(textColor);
            _toolbar.setSubtitleTextColor(ColorUtils.adjustColor(textColor, 0.6f));
        }

    }
}
