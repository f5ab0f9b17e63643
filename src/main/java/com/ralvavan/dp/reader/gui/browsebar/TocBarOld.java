/*
 * Builds a table-of-contents view whose tree adapter lists the document's top-level TOC entries
 * and whose selections go to the browse bar listener. setBackgroundFromDescription then derives
 * the item, active and list colors from a menu bar description.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;

import com.ralvavan.dp.reader.glasspane.TocBar;
import com.ralvavan.dp.reader.glasspane.TocView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.framework.utils.color.ColorUtils;

/**
 * @hide
 */
public class TocBarOld extends TocView {

    protected TocBar.TocContentAdapter contentAdapter;

    public TocBarOld(Context context, AVEDocument doc, final BrowseBar.BrowseBarListener browseBarListener) {
        super(context, new TocBar.TocBarImplementation() {

            @Override
            public void goToLocation(ReaderLocation location) {
                // Null locations are ignored, and the rest are forced.
                if (location != null) {
                    browseBarListener.goToLocation(location, true);
                }

            }
        });
        // The document must have TOC content here, since its children are read without a check.
        _listView.setTreeAdapter(contentAdapter = new TocBar.TocContentAdapter(context, this, doc.getTocContent().getChildren()));
    }

    public void setBackgroundFromDescription(final MenuBarDescription menuBarDescription) {
        // The alpha is 0xC0 for a translucent bar and 0xFF otherwise, over the description color's
        // RGB; a translucent 0x123456 gives 0xC0123456.
        _itemBackground = ((menuBarDescription.isTranslucent() ? 0xC0 : 0xFF) << 24) | (menuBarDescription.getColor() & 0xFFFFFF);
        _activeBackground = ColorUtils.adjustColor(_itemBackground, 0.75f);
        // If several TOC items exist, the last one sets the text colors.
        for (MenuBarItemDescription desc : menuBarDescription.getItems()) {
            if (desc.getType() == MenuBarItemDescription.TYPE_TOC) {
                _itemTextColor = desc.getTextColor();
                _activeTextColor = ColorUtils.adjustColor(_itemTextColor, 0.75f);
            }
        }
        // The list background is the item background adjusted by a factor of 0.8.
        _listView.setBackgroundColor(ColorUtils.adjustColor(_itemBackground, 0.8f));
    }
}
