package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.content.Context;

/**
 * The PDF page of a PDF element.
 */
public abstract class PDFTileView extends AbsTileView {

	/**
	 * Told when the page has been drawn.
	 */
	public interface TileViewLoadListener {

		/**
		 * Called on the UI thread just before onAllTilesLoaded, once per page bitmap.
		 */
		void onTilesLoaded(AbsTileView tileView);

		void onAllTilesLoaded(AbsTileView tileView);
	}

	public PDFTileView(Context context) {
		super(context);
	}
}
