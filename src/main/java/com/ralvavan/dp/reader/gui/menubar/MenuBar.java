/*
 * Builds a horizontal row of views from a menu description, one view per item, in the
 * description's order or reversed for right-to-left. createItemView chooses each item's view: the
 * factory's view if it returns one, otherwise an empty spacer, a text label, an image button, or a
 * text button. The buttons pass the item's type and action to the listener when clicked.
 * Page-label views are kept so that onVisibilityChanged can refresh their text from the listener
 * whenever the bar becomes visible.
 */
package com.ralvavan.dp.reader.gui.menubar;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu bar of the document's menu description: its items in a row (from the right in a
 * right-to-left document), each a button with its title (after its type's default image, if it
 * has one) or its image file that hands its type and action to the listener; flexible spaces
 * share the room left, labels show their title and page labels the page shown. The view factory
 * may give the view of an item type (the bookmark item, 11).
 */
public class MenuBar extends RemoveableLinearLayout {

    public enum LayoutMode {
        DEFAULT_LAYOUT
    }

    public interface MenuActionListener {

        void onMenuAction(View view, int type, AveActionDescription action);

        String getPageLabelDisplay();
    }

    /**
     * createItemView passes the item's type as the argument, and consults the factory before any
     * built-in view.
     */
    public interface ViewFactory {

        /**
         * @return the view of items of this type, or null for a plain button
         */
        View createView(int tag);
    }

    protected MenuActionListener _listener;
    /**
     * Holds only the labels of page-label items; the list is filled while the constructor builds
     * the items.
     */
    protected List<TextView> _pageLabels = new ArrayList<TextView>();

    public MenuBar(Context context, LayoutMode layoutMode, MenuBarDescription description, MenuActionListener listener, ViewFactory viewFactory, boolean rightToLeft) {
        super(context);
        _listener = listener;
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(description.getBackgroundColor());
        for (MenuBarItemDescription item : description.getItems()) {
            View view = createItemView(item, viewFactory);
            // Flexible spaces get zero width and weight 1, so the width left after the other items
            // is split evenly among them. Every other item is as wide as its content.
            LinearLayout.LayoutParams params = item.getType() == MenuBarItemDescription.TYPE_FLEXIBLE_SPACE
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // Inserting each item at index 0 reverses the order: items A, B, C show as C, B, A
            // from the left.
            addView(view, rightToLeft ? 0 : getChildCount(), params);
        }
    }

    private View createItemView(final MenuBarItemDescription item, ViewFactory viewFactory) {
        int type = item.getType();
        // A view from the factory is returned as it is, with no click listener, colours or
        // registration as a page label added here.
        View custom = viewFactory != null ? viewFactory.createView(type) : null;
        if (custom != null) {
            return custom;
        }
        if (type == MenuBarItemDescription.TYPE_FLEXIBLE_SPACE) {
            return new View(getContext());
        }
        if (type == MenuBarItemDescription.TYPE_LABEL || type == MenuBarItemDescription.TYPE_PAGE_LABEL) {
            TextView label = new TextView(getContext());
            label.setGravity(Gravity.CENTER);
            label.setTextColor(item.getTextColor());
            label.setText(item.getTitle());
            if (type == MenuBarItemDescription.TYPE_PAGE_LABEL) {
                _pageLabels.add(label);
            }
            return label;
        }
        View button;
        int imageResource = item.getDefautImageResourceId();
        // An image button is used only when the type has no default image (-1) and a file path is
        // given. The file is decoded every time a bar is built, and the item's title becomes its
        // content description.
        if (imageResource == -1 && !TextUtils.isEmpty(item.getImageFilePath())) {
            ImageButton imageButton = new ImageButton(getContext());
            imageButton.setImageBitmap(BitmapFactory.decodeFile(item.getImageFilePath()));
            imageButton.setContentDescription(item.getTitleOrDefault(getContext()));
            button = imageButton;
        } else {
            Button textButton = new Button(getContext());
            textButton.setText(item.getTitleOrDefault(getContext()));
            textButton.setTextColor(item.getTextColor());
            if (imageResource != -1) {
                textButton.setCompoundDrawablesWithIntrinsicBounds(imageResource, 0, 0, 0);
            }
            button = textButton;
        }
        button.setBackgroundColor(Color.TRANSPARENT);
        // The listener gets the clicked button, plus the item's type and action read at click
        // time.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _listener.onMenuAction(v, item.getType(), item.getAveAction());
            }
        });
        return button;
    }

    /**
     * The page labels show the page of the moment each time the bar is shown.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Also runs when a view holding the bar changes visibility. A page label shows the item's
        // title only until the bar first becomes visible.
        if (visibility == VISIBLE && _listener != null) {
            for (TextView label : _pageLabels) {
                label.setText(_listener.getPageLabelDisplay());
            }
        }
    }
}
