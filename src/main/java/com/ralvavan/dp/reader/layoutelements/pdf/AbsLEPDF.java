/*
 * Base for layout elements that show one PDF page. The element stacks a full-size preview image
 * under a tiled page view and, on background PDFs with annotation support, an annotation overlay
 * on top. Changes to the parent's visible rect and to the element's size become a visible
 * rectangle in this element's own coordinates, which is handed to the tile view. Loading starts in
 * onPreload, or waits for onInitBounds and a background thread while bounds are unknown. A cached
 * preview bitmap is shown meanwhile, and the element becomes Loaded when the tile view first
 * reports its tiles loaded.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationOverlay;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.SelectionManager;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.AbsTileView;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PDFTileView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.UserData;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.crypto.MD5;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsLEPDF<T extends LEPDFDescription> extends LayoutElement<T> implements PDFTileView.TileViewLoadListener {

    /**
     * A zero delay still posts the overlay redraw rather than running it at once.
     */
    private static final long INVALIDATE_DELAY = 0L;

    /**
     * Mirrors the value last passed to the tile view by setOnlyWhenScaled.
     */
    protected boolean _onlyWhenScaled = false;

    /**
     * object used to render overlay. This overlay draws annotations when user is selecting things
     * and describes them in json format.
     */
    protected AnnotationOverlay _annotationOverlay;

    protected ImageView _previewImageView;

    /**
     * Set when onPreload finds the bounds empty but a relative frame present; onInitBounds then
     * starts the load and clears it.
     */
    private boolean _hasToLoad = false;
    protected Bitmap _preview;

    @Override
    public abstract void initWithoutDescription(Constants.Rect frame, Constants.Size parentSize);

    /**
     * Last fast-render value applied. It changes only when quality is not blocked.
     */
    private boolean _fastRendererEnable = false;

    /**
     * While this is true, enableFastRender leaves the tile view untouched.
     */
    private boolean _blockRendererQuality = false;

    private final LEPDFEventWellListener _gestureListener;

    /**
     * Rect that describes the visible area of this view
     */
    private final Rect _pdfViewVisibleRect;

    /**
     * {@link AbsTileView} the view of the PDF, rendered in tiles.
     */
    protected AbsTileView _pdfView;

    /**
     * whether the preview is read from the bitmap cache,
     * by default true
     */
    protected boolean _useBitmapCache = true;

    /**
     * Constructor.
     *
     * @param context application's context
     * @param pdfView the tile view displaying the PDF page.
     */
    public AbsLEPDF(final Context context,AbsTileView pdfView) {
        super(context);
        _gestureListener = new LEPDFEventWellListener(this);
        _pdfViewVisibleRect = new Rect();
        _pdfView = pdfView;
        _pdfView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        _pdfView.setTileBackroundColor(Color.TRANSPARENT);
        _pdfView.setOnTilesLoadedListener(this);
        _previewImageView = new ImageView(context);
        _previewImageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _previewImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The preview is added first and the tile view second, so tiles draw over the preview.
        addView(_previewImageView);
        addView(_pdfView);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skipped until a parent rect of non-zero size and a visible rect have been recorded.
        if (_currentParentRect != null && _currentParentRect.size.width != 0 && _currentParentRect.size.height != 0 && _currentVisibleRect != null) {
            // The visible rect is clipped at 0 on the left and top, and at the view's new width
            // and height on the right and bottom. Each edge is rounded by adding 0.5 before
            // truncation.
            int startX = (int) (Math.max(0, _currentVisibleRect.origin.x - _bounds.origin.x) + 0.5);
            int startY = (int) (Math.max(0, _currentVisibleRect.origin.y - _bounds.origin.y) + 0.5);
            _pdfViewVisibleRect.set(
                    startX,
                    startY,
                    (int) (Math.min(_currentVisibleRect.origin.x - _bounds.origin.x + _currentParentRect.size.width, getWidth()) + 0.5),
                    (int) (Math.min(_currentVisibleRect.origin.y - _bounds.origin.y + _currentParentRect.size.height, getHeight()) + 0.5));
            // The total scale is the parent scale times the layout scale, and the parent scale is
            // also passed on its own.
            _pdfView.setCurrentScale((float) (_parentScale * _layoutScale), (float) _parentScale);
            _pdfView.setVisibleRect(_pdfViewVisibleRect);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (_annotationOverlay != null) {
            _annotationOverlay.invalidate();
        }
    }

    /**
     * Returns the field itself, which later updates overwrite.
     */
    public Rect getVisibleRect() {
        return _pdfViewVisibleRect;
    }

    /**
     * Set the background color of the PDF tile manager.
     *
     * @param colors that define the background color of the PDF widget
     */
    public void setPDFBackgroundColor(int colors) {
        _pdfView.setTileBackroundColor(colors);
    }

    @Override
    protected void onInitBounds() {
        super.onInitBounds();
        _pdfView.initBounds(_roundedBounds);
        // The original size undoes the current scale: 600 pixels at parent scale 2 and layout
        // scale 1.5 gives 200.
        _pdfView.setOriginalSize(
                (float) (_roundedBounds.size.width / (_parentScale * _layoutScale)),
                (float) (_roundedBounds.size.height / (_parentScale * _layoutScale)));
        _pdfView.setCurrentScale((float)(_parentScale * _layoutScale), (float) _parentScale);
        requestLayout();
        // Runs only for a load that onPreload postponed, and only once bounds are non-empty. The
        // flag is cleared so later bound changes do not start another load on a thread one step
        // below normal priority.
        if (_hasToLoad && !_bounds.isEmpty()) {
            defaultVisibleRect();
            Thread loadingThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    performLoading();
                }
            });
            loadingThread.setPriority(Thread.NORM_PRIORITY - 1);
            loadingThread.start();
            _hasToLoad = false;
        }
    }

    @Override
    public void initBounds() {
        super.initBounds();
    }

    /**
     * Initializes the visible rect of the PDF tile manager
     * to the bounds of the le.
     */
    protected void defaultVisibleRect() {
        // With a negative origin the rect starts inside the element: origin x -50 and width 300
        // give left 50 and right 350. A non-negative origin gives left 0.
        int startX = (int) (Math.max(0, 0 - _bounds.origin.x) + 0.5);
        int startY = (int) (Math.max(0, 0 - _bounds.origin.y) + 0.5);
        _pdfViewVisibleRect.set(
                startX, startY,
                (int) (startX + _bounds.size.width + 0.5),
                (int) (startY + _bounds.size.height + 0.5));
        _pdfView.setVisibleRect(_pdfViewVisibleRect);
    }

    private void performLoading() {
        // Applies the description's background color, then forces the tile view to load.
        setPDFBackgroundColor(_layoutElementDescription.getBackgroundColor());
        preloadTiles();
    }

    @Override
    public synchronized void onPreload() {
        onRestoreLEState();
        _pdfView.forceRenderOutside(isAnimatedFromDescription());
        _pdfView.setMaxTilingZoom((float) getLayoutContainerParent().getZoomMax());

        setOnlyWhenScaled(_layoutElementDescription.isTileOnlyWhenScaledEnabled());
        // With neither bounds nor a usable relative frame, the tile view loads at once and skips
        // the background color step. With a frame but no bounds, the load waits for onInitBounds.
        // Otherwise it runs here on the calling thread.
        if ((_bounds.isEmpty()) && ((_layoutElementDescription.getRelativeFrame() == null) ||
                (_layoutElementDescription.getRelativeFrame().isEmpty()))) {
            _hasToLoad = false;
            _pdfView.forceLoad();
        }else if(_bounds.isEmpty()) {
            Log.v("AFDPLEPdf", " load pdf postpone. LEPDF is waiting to know its bounds.");
            _hasToLoad = true;
        } else {
            performLoading();
        }

        T description = getLayoutElementDescription();
        if (_preview == null && _useBitmapCache) {
            // The cache key is the MD5 of the file's absolute path followed by the page index, so
            // each page of a file has its own preview entry.
            String hashPreview = MD5.getHashString(description.getFileSource().getAbsoluteFilePath() + description.getPageIndex());
            _preview = BitmapCache.getInstance(getContext()).get(hashPreview);
            if (_preview != null) {
                // The preview is set through the handler, with a white background behind it.
                _handler.post(new Runnable() {

                    @Override
                    public void run() {
                        _previewImageView.setBackgroundColor(Color.WHITE);
                        _previewImageView.setImageBitmap(_preview);
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        if (isPDFAnnotationActivated()) {
            // The overlay is built once and kept. Later starts only reattach it and load it if it
            // is not loaded.
            if (_annotationOverlay == null) {

                JSONObject extraData = new JSONObject();
                try {
                    Page parentPage = _layoutElementDescription.getParentPage();
                    // globalIndex is the spread helper's page index plus one.
                    extraData.put("globalIndex", SpreadHelper.getPageIndex(parentPage, parentPage.getIndexInSpread()) + 1);
                    extraData.put("pageName", SpreadHelper.getPageCaptionForDisplay(parentPage, parentPage.getIndexInSpread()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final UserData userData = getLayoutElementDescription().getReaderSettings().getUserData();
                final IssueData issueData = getLayoutElementDescription().getReaderSettings().getIssueData();

                // The login and issue id stay empty when the settings carry no user or issue data.
                String userLogin = "";
                String idIssue = "";

                if(userData != null) {
                    userLogin = userData.getCryptedLogin();
                }
                if(issueData != null) {
                    idIssue = issueData.getIssueId();
                }

                _annotationOverlay = new AnnotationOverlay(getContext(), null, SelectionManager.getInstance(), userLogin, idIssue, getLocation().getPath(), extraData.toString());
                _annotationOverlay.setLayoutParams(_annotationOverlay.getOverlayLayoutParams());
            }
            if (_annotationOverlay.getParent() == null) {
                addView(_annotationOverlay);
            }
            if (!_annotationOverlay.isLoaded()) {
                _annotationOverlay.load(SelectionManager.getInstance().getContextHelper().getContextFor(this));
            }

            // annotation overlay should always be displayed over the PDF.
            _annotationOverlay.bringToFront();

        }
    }

    private boolean isPDFAnnotationActivated() {
        return getLayoutElementDescription().getReaderSettings().isPDFAnnotationEnabled()
                && SelectionManager.getInstance() != null
                && this instanceof LEBackgroundPDF; // annotation overlay is only available on background PDFs
    }

    @Override
    public void onUnload() {
        // Only tile data is released here; the preview reference and the overlay are handled in
        // onDestroy.
        _pdfView.unload();
    }

    @Override
    public void onDestroy() {
        // The load state goes back to None and the preview reference is dropped; the overlay is
        // unloaded but kept.
        setLoadContentState(Status.LoadState.None);
        _preview = null;
        if (_annotationOverlay != null) {
            _annotationOverlay.unload();
        }
    }

    @Override
    public void cancelLoading() {
        _pdfView.cancelAllLoadings();
    }

    /**
     * Store the visible rect of the parent, that will tell the current TileViews
     * to load tiles.
     */
    @Override
    public void onParentVisibleRectChange(Constants.Rect parentVisibleRect, Constants.Rect parentRect) {
        super.onParentVisibleRectChange(parentVisibleRect, parentRect);
        // Example: bounds origin x 100 and width 500, with parent visible origin x 300 and parent
        // width 400, give left 200 and right min(600, 500) = 500, in this element's coordinates.
        int startX = (int) (Math.max(0, parentVisibleRect.origin.x - _bounds.origin.x) + 0.5);
        int startY = (int) (Math.max(0, parentVisibleRect.origin.y - _bounds.origin.y) + 0.5);
        _pdfViewVisibleRect.set(
                startX,
                startY,
                (int) (Math.min(parentVisibleRect.origin.x - _bounds.origin.x + parentRect.size.width, _bounds.size.width) + 0.5),
                (int) (Math.min(parentVisibleRect.origin.y - _bounds.origin.y + parentRect.size.height, _bounds.size.height) + 0.5));
        _pdfView.setVisibleRect(_pdfViewVisibleRect);
    }

    public void stopTile() {
        _pdfView.pauseTileLoading();
    }

    public void resumeTile() {
        _pdfView.resumeTileWithoutDelay();
    }

    public void preloadRect(float zoom, Constants.Rect relativeRect) {
        // Converts to this element's coordinates in place, so the caller's rect changes too.
        relativeRect.origin.x -= _bounds.origin.x;
        relativeRect.origin.y -= _bounds.origin.y;
        _pdfView.preloadRect(zoom, relativeRect);
    }

    public boolean isBlockRendererQuality() {
        return _blockRendererQuality;
    }

    public void setBlockRendererQuality(boolean blockRendererQuality) {
        _blockRendererQuality = blockRendererQuality;
    }

    /**
     * Blocking is lifted just long enough for enableFastRender to apply fastRender, then set to
     * the requested value.
     */
    public void setBlockRendererQuality(boolean blockRendererQuality, boolean fastRender) {
        _blockRendererQuality = false;
        enableFastRender(fastRender);
        _blockRendererQuality = blockRendererQuality;
    }

    public void enableFastRender(boolean fastRender) {
        if(!_blockRendererQuality) {
            _pdfView.enableFastRender(fastRender);
            if (_fastRendererEnable != fastRender) {
                _fastRendererEnable = fastRender;
            }
        }
    }

    @Override
    public EventWellListener<?> getEventWellListener() {
        return _gestureListener;
    }

    @Override
    public void setBackgroundColor(int color) {
        Log.w("LEPDF", "background color in layout element pdf shouldn't be set!");
        Log.w("LEPDF", "use setPDFBackgroundColor() instead");
        // Whatever color is passed, the element's own background stays transparent.
        super.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setOnlyWhenScaled(boolean onlyWhenScaled) {
        _onlyWhenScaled = onlyWhenScaled;
        _pdfView.setOnlyWhenScaled(onlyWhenScaled);
    }

    @Override
    public void updateBounds() {
        super.updateBounds();
    }

    public void preloadTiles() {
        _pdfView.forceLoad();
    }

    public void setOnTilesLoadedListener(PDFTileView.TileViewLoadListener listener) {

    }

    @Override
    public void onTilesLoaded(AbsTileView tileView) {
        // The first tile-load report unregisters this element from the tile view and marks the
        // element Loaded.
        if(tileView != null) {
            tileView.setOnTilesLoadedListener(null);
        }
        setLoadContentState(Status.LoadState.Loaded);

        if (_annotationOverlay != null) {
            _annotationOverlay.postInvalidateDelayed(INVALIDATE_DELAY);
        }
    }

    @Override
    public void onAllTilesLoaded(AbsTileView tileView) {
        // Full-load reports only request an overlay redraw and leave the load state as it is.
        if (_annotationOverlay != null) {
            _annotationOverlay.postInvalidateDelayed(INVALIDATE_DELAY);
        }
    }

    @Override
    protected void onLEAnimationStart() {
    }

    @Override
    protected void onLEAnimationEnd() {
    }

    @Override
    public void onRestoreLEState() {
        super.onRestoreLEState();
        // Restores the base state first, then lets the tile view redraw if it needs to.
        _pdfView.invalidateIfNeeded();
    }

    @Override
    protected long onComputeMemorySize() {
        // The memory size is whatever the tile view reports.
        return _pdfView.computeMemorySize();
    }

    @Override
    public void onLoad() {
        // The tiling zoom cap follows the container's maximum zoom, set again here as in
        // onPreload.
        _pdfView.setMaxTilingZoom((float) getLayoutContainerParent().getZoomMax());
    }

    @Override
    public void onPause() {
        if (_annotationOverlay != null) {
            _annotationOverlay.onPause();
        }
    }

    @SuppressWarnings("unused")
    public void onAnimationStart(double sx, double sy, double ex, double ey, double scale, double duration)
    {
        _pdfView.onAnimationStart(sx, sy, ex, ey, scale, duration);
    }

    public AnnotationOverlay getAnnotationOverlay() {
        return _annotationOverlay;
    }
}
