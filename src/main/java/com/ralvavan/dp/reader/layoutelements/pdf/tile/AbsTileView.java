package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A PDF page, from the PDF file and page of its description, drawn by the PDF renderer at the size
 * it is shown (at most the maximum zoom) on the renderer's thread; its listener hears when the page
 * is drawn. The places of a searched text are marked on it.
 */
public abstract class AbsTileView extends View {

	/**
	 * Cap on each side of the bitmap in pixels; a 2048 × 2048 ARGB_8888 page is 16 MiB.
	 */
	private static final int MAX_SIZE = 2048;

	private PDFTileView.TileViewLoadListener listener;
	private int tileBackgroundColor;
	private float scale = 1;
	private float parentScale = 1;
	private float originalWidth;
	private float originalHeight;
	private float maxTilingZoom = 1;
	private boolean renderOutside;
	private boolean fastRender;
	private boolean onlyWhenScaled;
	private boolean paused;
	private boolean loadAsked;
	private final Rect visibleRect = new Rect();
	private final Rect drawRect = new Rect();
	private Bitmap page;
	/**
	 * Raised by each load and cancel; a render whose number no longer matches is dropped when it
	 * ends.
	 */
	private int generation;
	private LEPDFDescription dataSource;
	/**
	 * In fractions of the page (0 to 1), scaled to the view's size when drawn.
	 */
	private List<RectF> highlights = new ArrayList<RectF>();
	private final Paint highlightPaint = new Paint();

	public AbsTileView(Context context) {
		super(context);
		// The alpha of 0x66 lets the page show through the marks.
		highlightPaint.setColor(0x66FFEB3B);
	}

	/** The PDF file and page drawn; a drawing asked for before it was known is done now. */
	public void setDataSource(LEPDFDescription dataSource) {
		this.dataSource = dataSource;
		// A forceLoad that found no path set loadAsked; it is replayed once here.
		if (loadAsked) {
			loadAsked = false;
			forceLoad();
		}
	}

	private String getPdfPath() {
		return dataSource != null ? dataSource.getFileSource().getAbsoluteFilePath() : null;
	}

	private int getPdfPage() {
		return dataSource != null ? dataSource.getPageIndex() : 0;
	}

	/** Marks the places of a text on the page (in fractions of the page) that the renderer finds. */
	public void highlightText(String text) {
		highlights = new ArrayList<RectF>();
		// A null or empty text clears the marks. The search runs on the calling thread.
		if (getPdfPath() != null && text != null && !text.isEmpty()) {
			PdfContainerNewLib.getInstance().open(getPdfPath());
			highlights = PdfContainerNewLib.getInstance().searchAll(getPdfPage(), text);
		}
		invalidate();
	}

	public void setTileBackroundColor(int color) {
		tileBackgroundColor = color;
		invalidate();
	}

	public void setOnTilesLoadedListener(PDFTileView.TileViewLoadListener listener) {
		this.listener = listener;
	}

	/**
	 * @param scale the scale of the page on screen
	 * @param parentScale the zoom of the page, 1 when it is not zoomed
	 */
	public void setCurrentScale(float scale, float parentScale) {
		this.scale = scale;
		this.parentScale = parentScale;
	}

	public void setVisibleRect(Rect rect) {
		visibleRect.set(rect);
	}

	public void initBounds(Constants.Rect bounds) {
		drawRect.set(0, 0, (int) bounds.size.width, (int) bounds.size.height);
	}

	/** The size of the page before any scale. */
	public void setOriginalSize(float width, float height) {
		originalWidth = width;
		originalHeight = height;
	}

	/** Draws the whole page, not only its visible part (for a page that moves). */
	public void forceRenderOutside(boolean renderOutside) {
		this.renderOutside = renderOutside;
	}

	public void setMaxTilingZoom(float maxTilingZoom) {
		this.maxTilingZoom = maxTilingZoom;
	}

	/** A fast render draws at the page's unzoomed size. */
	public void enableFastRender(boolean fastRender) {
		this.fastRender = fastRender;
	}

	/** The page is drawn only while it is zoomed; otherwise its preview shows. */
	public void setOnlyWhenScaled(boolean onlyWhenScaled) {
		this.onlyWhenScaled = onlyWhenScaled;
	}

	/** Draws the page now. */
	public void forceLoad() {
		final String path = getPdfPath();
		// Only a missing path is remembered. A load skipped for another reason here is not
		// replayed.
		loadAsked = path == null;
		// && binds tighter than ||, so with onlyWhenScaled the page is skipped at a zoom of 1 or
		// less.
		if (path == null || onlyWhenScaled && parentScale <= 1 || originalWidth <= 0 || originalHeight <= 0) {
			return;
		}
		// With scale 3, parentScale 2 and maxTilingZoom 4: a fast render uses 1.5, otherwise
		// min(3, 6) = 3.
		float zoom = fastRender ? scale / parentScale : Math.min(scale, scale / parentScale * maxTilingZoom);
		// A 600-wide page at zoom 3 is 1800 pixels, and at zoom 4 it is capped at 2048. The floor
		// of 1 keeps createBitmap from getting 0.
		final int width = (int) Math.min(MAX_SIZE, Math.max(1, originalWidth * zoom));
		final int height = (int) Math.min(MAX_SIZE, Math.max(1, originalHeight * zoom));
		final int pageIndex = getPdfPage();
		// Captured so that a result arriving after a newer load or a cancel can be told apart.
		final int loading = ++generation;
		PdfContainerNewLib.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The path is opened on the executor's thread before each render.
				PdfContainerNewLib.getInstance().open(path);
				final Bitmap bitmap = PdfContainerNewLib.getInstance().getPageBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888),
						pageIndex, 0, 0, width, height);
				// The result goes back to the UI thread, the only place page, generation and
				// listener are touched.
				post(new Runnable() {
					@Override
					public void run() {
						// The listener is read once, so both calls go to the same one.
						PDFTileView.TileViewLoadListener told = listener;
						// A stale or failed render is dropped, and the listener hears nothing.
						if (loading == generation && bitmap != null) {
							page = bitmap;
							invalidate();
							if (told != null) {
								told.onTilesLoaded(AbsTileView.this);
								// The whole page is one bitmap, so both events come together, once
								// per render.
								told.onAllTilesLoaded(AbsTileView.this);
							}
						}
					}
				});
			}
		});
	}

	/** Draws the page ahead of a zoom onto a region of it. */
	public void preloadRect(float zoom, Constants.Rect relativeRect) {
		forceLoad();
	}

	public void unload() {
		// Done before the bitmap is cleared so that a render still running cannot set it again.
		cancelAllLoadings();
		page = null;
		invalidate();
	}

	/** The drawings asked for and not done are dropped. */
	public void cancelAllLoadings() {
		// A render still running finishes, but its bitmap is then dropped.
		generation++;
	}

	public void pauseTileLoading() {
		paused = true;
	}

	public void resumeTileWithoutDelay() {
		paused = false;
		invalidateIfNeeded();
	}

	/** Redraws unless paused. */
	public void invalidateIfNeeded() {
		if (!paused) {
			invalidate();
		}
	}

	public long computeMemorySize() {
		// Only the page bitmap is counted.
		return page != null ? page.getByteCount() : 0;
	}

	/** The page is about to move from one place and scale to another: the whole page is kept drawn. */
	public void onAnimationStart(double startX, double startY, double endX, double endY, double scale, double duration) {
		renderOutside = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(tileBackgroundColor);
		if (page != null) {
			// The bitmap is stretched to the view's current size, whatever size it was rendered
			// at.
			drawRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(page, null, drawRect, null);
		}
		for (RectF highlight : highlights) {
			// Each fraction is multiplied by the view's size; a mark of 0.5 on a 1000-pixel width
			// starts at 500.
			canvas.drawRect(highlight.left * getWidth(), highlight.top * getHeight(), highlight.right * getWidth(), highlight.bottom * getHeight(), highlightPaint);
		}
	}
}
