package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.content.Context;

/**
 * The PDF page of a page background.
 */
public class TileView extends AbsTileView {

	/**
	 * Everything is done by AbsTileView.
	 */
	public TileView(Context context) {
		super(context);
	}
}
