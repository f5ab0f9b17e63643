/*
 * Shows a PDF page as a layout element with up to three stacked image layers: a background or
 * thumbnail bitmap, a high-resolution preview that fades in over it, and the tiled PDF view drawn
 * on top. Lifecycle callbacks drive it. setLayoutElementDescription subscribes to the preview
 * state. onPreload starts the background decode, whose completion posts loadPDF. onStart binds the
 * data source off the UI thread and requests the preview. onPause, onUnload and onDestroy cancel
 * tasks and hand bitmaps back. Two static queues, shared by every instance, pool bitmaps by exact
 * width and height so BitmapFactory can decode into them through inBitmap.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.EngineFlags;
import com.ralvavan.dp.reader.engine.ReaderExecutors;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.TileView;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status.LoadState;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.framework.utils.io.IoUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.IOUtils;

/**
 * The lint suppression lets API 11+ calls such as setAlpha, animate() and inBitmap compile; each
 * such call is guarded by a runtime SDK check.
 */
@SuppressLint("NewApi")
public class LEBackgroundPDF extends AbsLEPDF<LEBackgroundPDFDescription> implements PropertyChangeListener {
    /**
     * Static, so preview decodes from all instances run one at a time, in the order they are
     * submitted.
     */
    private static SingleThreadExecutor _previewLoader = new SingleThreadExecutor();
    /**
     * Pool of background bitmaps, filled by onDestroy and by cancelled decodes; a decode takes one
     * whose size equals the file's decoded bounds.
     */
    protected static ConcurrentLinkedQueue<Bitmap> _cache = new ConcurrentLinkedQueue<>();
    /**
     * Pool of preview bitmaps, filled by onUnload and by cancelled preview decodes; entries are
     * matched against the description's preview width and height.
     */
    protected static ConcurrentLinkedQueue<Bitmap> _cachePreview = new ConcurrentLinkedQueue<>();
    /**
     * Reused for every background decode of this instance: one bounds-only pass, then a full pass;
     * requestCancelDecode on it aborts whichever decode is in flight.
     */
    private final BitmapFactory.Options _bitmapFactoryBackgroundOptions = new BitmapFactory.Options();
    /**
     * Each task field is non-null while its task is pending and doubles as the guard that stops a
     * second task from starting.
     */
    private Task<LEBackgroundPDFDescription, Bitmap> _readBackgroundPDFTask;
    private Task<LEBackgroundPDFDescription, Bitmap> _readBackgroundTask;
    private Task<LEBackgroundPDFDescription, Bitmap> _readPreviewTask;
    private Task<LayoutElementDescription, Object> _dataSourceTask;
    /**
     * True during the 300 ms fade-in; enableFastRender leaves both image views alone while it is
     * set.
     */
    protected boolean _isHighResPreviewAnimRunning;
    /**
     * Holds the high-resolution preview; it is added after the superclass's children and sits
     * under the PDF view once that is brought to front.
     */
    protected ImageView _highResPreviewImageView;

    /**
     * Decoded background, or the page rendered by loadPDF; while non-null, loadBackground will not
     * start again, and onDestroy returns it to _cache.
     */
    protected Bitmap _previewBackground;

    @SuppressLint("NewApi")
    public LEBackgroundPDF(Context context) {
        // The PDF content is rendered by a TileView passed to the superclass as its PDF view.
        super(context, new TileView(context));

        // ViewGroups skip onDraw by default, so this flag is needed for this element to draw
        // itself.
        setWillNotDraw(false);

        _useBitmapCache = false;
        // Decode targets must be mutable to be reused later as inBitmap; before API 19 reuse also
        // needs inSampleSize 1 and identical dimensions, which the size match in loadBackground
        // relies on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            _bitmapFactoryBackgroundOptions.inMutable = true;
            _bitmapFactoryBackgroundOptions.inSampleSize = 1;
        }

        _highResPreviewImageView = new ImageView(context);
        // FIT_START scales the preview to fit while keeping its aspect ratio, anchored at the
        // top-left.
        _highResPreviewImageView.setScaleType(ImageView.ScaleType.FIT_START);

        FrameLayout.LayoutParams paramsPreview = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        addView(_highResPreviewImageView, paramsPreview);

        // Moves the PDF view to the end of the child order so it draws above both preview images.
        _pdfView.bringToFront();
    }

    @Override
    public synchronized void onPreload() {
        super.onPreload();
        ((LEBackgroundPDFStatus) _layoutElementDescription.getStatus()).getPreviewState();
        loadBackground();
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        super.setLayoutElementDescription(layoutElementDescription);

        defaultVisibleRect();
        _layoutElementDescription
                .getStatus()
                .addPropertyChangeListener(LEBackgroundPDFStatus.Properties.PREVIEW_STATE.toString(), this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent arg) {
        if (arg.getPropertyName().equals(LEBackgroundPDFStatus.Properties.PREVIEW_STATE.toString())
                && arg.getNewValue() == LoadState.Loaded) {
            loadPreview();
        }
    }

    /**
     * Cancels the background task and asks BitmapFactory to abort a decode running with the shared
     * options.
     */
    private void cancelBackground() {
        if (_readBackgroundTask != null) {
            _readBackgroundTask.cancel();
        }
        _bitmapFactoryBackgroundOptions.requestCancelDecode();
    }

    /**
     * Renders the page with the shared PdfContainerNewLib instance into a fresh bitmap the size of
     * _bounds, on that library's executor. It runs only when previews are skipped, so the rendered
     * page stands in for the preview image.
     */
    private void loadPDF() {

        // Nothing resets this field, so the page is rendered at most once per instance.
        if (_readBackgroundPDFTask == null
                && _layoutElementDescription.getReaderSettings().isSkipPreviews()) {
            _readBackgroundPDFTask = new Task<LEBackgroundPDFDescription, Bitmap>(_layoutElementDescription) {

                @Override
                public void postExecute(Bitmap bitmap) {
                    // A cancelled task's bitmap is discarded and the load state is left unchanged.
                    if (!isCancelled()) {
                        _previewBackground = bitmap;

                        if (_previewBackground != null) {
                            _previewImageView.setImageBitmap(bitmap);
                        }

                        _readBackgroundTask = null;
                        setLoadContentState(LoadState.Loaded);
                    }

                }

                @Override
                @SuppressLint("NewApi")
                public Bitmap doInBackground() {
                    try {
                        if (!isCancelled()) {

                            // Opens the description's file before each render; the page is then
                            // read from the library's current document.
                            PdfContainerNewLib.getInstance().open(
                                    _layoutElementDescription.getFileSource()
                                            .getAbsoluteFilePath());

                            Bitmap cachedBitmap = null;
                            if (null == cachedBitmap) {
                                Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
                                // ARGB_8888 uses 4 bytes per pixel; for bounds of 768 x 1024 this
                                // allocates 768 * 1024 * 4 = 3,145,728 bytes. Fractional bounds
                                // are truncated by the int cast.
                                cachedBitmap = Bitmap.createBitmap((int) _bounds.size.width, (int) _bounds.size.height,
                                        bitmapConfig);
                            }

                            try {
                                // Renders the full page area, from origin 0,0 to the bounds size,
                                // into the supplied bitmap.
                                Bitmap bitmap = PdfContainerNewLib.getInstance().getPageBitmap(cachedBitmap,
                                        _layoutElementDescription.getPageIndex(), 0, 0,
                                        (int) _bounds.size.width, (int) _bounds.size.height);

                                return bitmap;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // On any exception the task yields null; postExecute then keeps the current
                    // image but still marks content as Loaded.
                    return null;
                }

                @Override
                public void onCancelled() {
                    // nothing to do
                }

            };
            _readBackgroundPDFTask.executeOnExecutor(PdfContainerNewLib.getExecutor());
        }
    }

    /**
     * Starts only when an image or thumb path is set, no background task is pending and no
     * background is held yet.
     */
    private void loadBackground() {
        if ((!TextUtils.isEmpty(_layoutElementDescription.getBackgroundImagePath()) || !TextUtils
                .isEmpty(_layoutElementDescription.getBackgroundThumbPath())) && _readBackgroundTask == null
                && _previewBackground == null) {
            _readBackgroundTask = new Task<LEBackgroundPDFDescription, Bitmap>(_layoutElementDescription) {

                @Override
                public void postExecute(Bitmap bitmap) {
                    // On success, stores and shows the bitmap, clears the task guard, marks
                    // content Loaded, then posts loadPDF so the page render is queued after this
                    // completion finishes.
                    if (!isCancelled()) {
                        _previewBackground = bitmap;

                        if (_previewBackground != null) {
                            _previewImageView.setImageBitmap(_previewBackground);
                        }

                        _readBackgroundTask = null;
                        setLoadContentState(LoadState.Loaded);

                        // Launch the PDF loading once the background is loaded.
                        _handler.post(new Runnable() {

                            @Override
                            public void run() {
                                loadPDF();
                            }
                        });
                    }

                }

                @Override
                @SuppressLint("NewApi")
                public Bitmap doInBackground() {
                    // Records whether the pool was already used this run, either by taking a match
                    // or by dropping its head; if still false after decoding, one entry is dropped
                    // below.
                    boolean reusableBitmapFound = false;
                    InputStream inputStream = null;
                    InputStream cacheinputStream = null;

                    Bitmap bitmap = null;
                    try {
                        if (!isCancelled()) {

                            File file = null;
                            // Source preference is the background image, then the PDF preview,
                            // then the thumb.
                            if (!TextUtils.isEmpty(_layoutElementDescription
                                    .getBackgroundImagePath())) {
                                file = new File(_layoutElementDescription
                                        .getBackgroundImagePath());
                            } else if (!TextUtils.isEmpty(_layoutElementDescription
                                    .getPDFPreviewPath())) {
                                file = new File(_layoutElementDescription
                                        .getPDFPreviewPath());
                            } else if (!TextUtils.isEmpty(_layoutElementDescription
                                    .getBackgroundThumbPath())) {
                                file = new File(_layoutElementDescription
                                        .getBackgroundThumbPath());
                            }

                            boolean fileExists = file.exists();
                            // If the chosen file is absent, the thumb path is tried instead.
                            if (!fileExists) {
                                file = new File(_layoutElementDescription
                                        .getBackgroundThumbPath());
                                fileExists = file.exists();
                            }

                            if (file != null && fileExists) {

                                // Bounds-only pass: BitmapFactory fills outWidth and outHeight
                                // without allocating pixels, so the bitmap returned here is null.
                                _bitmapFactoryBackgroundOptions.inJustDecodeBounds = true;
                                inputStream = InputStreamFactory.getInstance().createInputStream(file);

                                bitmap = BitmapFactory.decodeStream(inputStream, null, _bitmapFactoryBackgroundOptions);

                                // A second stream is opened because the bounds pass has already
                                // consumed the first.
                                cacheinputStream = InputStreamFactory.getInstance().createInputStream(file);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isCancelled()) {

                                    // Locking the pool keeps two decodes from taking the same
                                    // bitmap. The match must be exact: a 1536 x 2048 file reuses
                                    // only a 1536 x 2048 pooled bitmap.
                                    synchronized (_cache) {
                                        // Find a reusable bitmap from the cache
                                        // and set it in the BitmapFactory params,
                                        // if no bitmap found, remove the first
                                        // of the cache
                                        Iterator<Bitmap> iterator = _cache.iterator();
                                        while (iterator.hasNext() && !isCancelled()) {
                                            Bitmap reusableBitmap = iterator.next();

                                            if (reusableBitmap != null) {
                                                if (reusableBitmap.getWidth() == _bitmapFactoryBackgroundOptions.outWidth
                                                        && reusableBitmap.getHeight() == _bitmapFactoryBackgroundOptions.outHeight) {
                                                    _bitmapFactoryBackgroundOptions.inBitmap = reusableBitmap;
                                                    iterator.remove();

                                                    reusableBitmapFound = true;
                                                    break;
                                                }
                                            }
                                        }

                                        // With no match, the oldest pooled bitmap is dropped so
                                        // the pool does not keep growing; setting the flag stops a
                                        // second drop after the decode.
                                        if (_bitmapFactoryBackgroundOptions.inBitmap == null) {
                                            _cache.poll();
                                            reusableBitmapFound = true;
                                        }
                                    }
                                }

                                // Switches to the full decode, which fills inBitmap in place when
                                // one was chosen.
                                _bitmapFactoryBackgroundOptions.inJustDecodeBounds = false;
                                if (!isCancelled()) {
                                    bitmap = BitmapFactory.decodeStream(cacheinputStream, null,
                                            _bitmapFactoryBackgroundOptions);
                                }

                            } else {
                                // The flag decides whether a missing file throws; the exception is
                                // caught below and only printed, so the result is null.
                                if (EngineFlags.failOnMissingThumb) {
                                    throw new RuntimeException("Can't load background, no thumb nor preview.");
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // closeQuietly also accepts a null stream, which happens when no file was
                        // found.
                        IOUtils.closeQuietly(inputStream);
                        IOUtils.closeQuietly(cacheinputStream);
                    }

                    // Reached when the task was cancelled before the pool was scanned; one pooled
                    // bitmap is still dropped.
                    if (!reusableBitmapFound) {
                        _cache.poll();
                    }

                    // A cancelled decode hands its borrowed bitmap back to the pool instead of
                    // losing it.
                    if (isCancelled() && _bitmapFactoryBackgroundOptions.inBitmap != null) {
                        _cache.add(_bitmapFactoryBackgroundOptions.inBitmap);
                    }

                    return bitmap;
                }

                @Override
                public void onCancelled() {
                    // nothing to do
                }

            };
            _readBackgroundTask.run();
        }
    }

    /**
     * Requires a preview path, previews not skipped, and no pending preview task. Each task builds
     * its own Options, so cancel() aborts only that task's decode.
     */
    private void loadPreview() {
        if (!TextUtils.isEmpty(_layoutElementDescription.getPDFPreviewPath())
                && !_layoutElementDescription.getReaderSettings().isSkipPreviews()
                && _readPreviewTask == null) {

            _readPreviewTask = new Task<LEBackgroundPDFDescription, Bitmap>(_layoutElementDescription) {

                // Per-task state: set in doInBackground and read by postExecute, the animation
                // listener and cancel().
                BitmapFactory.Options bitmapFactoryOptions;
                // Copy of the preview 780 px wide, made only when low-res previews are enabled; it
                // replaces the low-res view's image after the fade.
                Bitmap lowResBmp;

                @Override
                public void postExecute(Bitmap bitmap) {
                    // On API 11+ the high-res view fades from transparent to opaque over 300 ms
                    // above the low-res view, which is hidden when the fade ends; older APIs swap
                    // the two views at once.
                    if (!isCancelled()) {
                        _preview = bitmap;

                        if (_preview != null) {
                            _previewImageView.setVisibility(View.VISIBLE);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                _highResPreviewImageView.setAlpha(0.0f);

                                _highResPreviewImageView.setVisibility(View.VISIBLE);
                                _highResPreviewImageView.setImageBitmap(_preview);

                                _isHighResPreviewAnimRunning = true;
                                _highResPreviewImageView.animate().alpha(1.0f).setDuration(300)
                                        .setListener(new Animator.AnimatorListener() {

                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                // do nothing !
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {
                                                // do nothing !
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                _previewImageView.setVisibility(View.GONE);

                                                if (lowResBmp != null) {
                                                    _previewImageView.setImageBitmap(lowResBmp);
                                                }

                                                _isHighResPreviewAnimRunning = false;
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {
                                                // do nothing !
                                            }
                                        });

                            } else {
                                _highResPreviewImageView.setVisibility(View.VISIBLE);
                                _highResPreviewImageView.setImageBitmap(_preview);
                                _previewImageView.setVisibility(View.GONE);
                            }

                        } else {
                            // With no preview decoded, the low-res view is kept visible so the
                            // background stays on screen.
                            if (_previewImageView.getVisibility() != View.VISIBLE) {
                                _previewImageView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Do not remove from memory the preview
                    _readPreviewTask = null;
                }

                @Override
                @SuppressLint("NewApi")
                public Bitmap doInBackground() {
                    boolean reusableBitmapFound = false;

                    Bitmap bitmap = null;
                    // Local alias of the static preview pool, used for scanning, trimming and
                    // returning bitmaps.
                    ConcurrentLinkedQueue<Bitmap> ref = _cachePreview;
                    if (IoUtils.isNotEmpty(_layoutElementDescription.getPDFPreviewPath())) {
                        FileInputStream fileInputStream = null;
                        // Last bitmap looked at in the cache, logged on decode failure
                        Bitmap reusableBitmap = null;
                        try {

                            if (!isCancelled()) {

                                bitmapFactoryOptions = new BitmapFactory.Options();
                                bitmapFactoryOptions.inSampleSize = 1;
                                bitmapFactoryOptions.inMutable = true;

                                if (!TextUtils.isEmpty(_layoutElementDescription
                                        .getPDFPreviewPath())) {
                                    int imageWidth = (int) (getWidth() / _parentScale);
                                    int imageHeight = (int) (getHeight() / _parentScale);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                                        synchronized (ref) {
                                            // Find a reusable bitmap from the
                                            // cache and set it in the
                                            // BitmapFactory params, if no bitmap
                                            // found, remove the first of the
                                            // cache
                                            Iterator<Bitmap> iterator = ref.iterator();
                                            while (iterator.hasNext() && !isCancelled()) {
                                                reusableBitmap = iterator.next();

                                                if (reusableBitmap != null) {
                                                    // No bounds pass is made here, so candidates are
                                                    // matched against the preview size stored in the
                                                    // description.
                                                    if (reusableBitmap.getWidth() == _layoutElementDescription
                                                            .getPreviewWidth()
                                                            && reusableBitmap.getHeight() == _layoutElementDescription
                                                                    .getPreviewHeight()) {
                                                        bitmapFactoryOptions.inBitmap = reusableBitmap;
                                                        iterator.remove();
                                                        reusableBitmapFound = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            // With no match, the oldest pooled preview is dropped;
                                            // the flag then stops a second drop after the decode.
                                            if (bitmapFactoryOptions.inBitmap == null) {
                                                ref.poll();
                                                reusableBitmapFound = true;
                                            }
                                        }
                                    }

                                    if (!isCancelled()) {
                                        // Read directly from the file path, not through
                                        // InputStreamFactory as the background decode does.
                                        fileInputStream = new FileInputStream(
                                                _layoutElementDescription
                                                        .getPDFPreviewPath());
                                        bitmap = BitmapFactory.decodeStream(fileInputStream, null,
                                                bitmapFactoryOptions);
                                    }
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            // Prints the last inspected pooled size next to the expected preview
                            // size.
                            if (reusableBitmap != null) {
                                Log.e("Debug", "" + reusableBitmap.getWidth() + " " + reusableBitmap.getHeight() + " "
                                        + _layoutElementDescription.getPreviewWidth()
                                        + " "
                                        + _layoutElementDescription.getPreviewHeight());
                            }

                            e.printStackTrace();
                        } finally {
                            IOUtils.closeQuietly(fileInputStream);
                        }

                        // Reached when cancelled before scanning the pool; one pooled preview is
                        // still dropped.
                        if (!reusableBitmapFound) {
                            ref.poll();
                        }

                        // bitmapFactoryOptions is null when the task was cancelled before it
                        // started decoding; otherwise a borrowed bitmap goes back to the pool.
                        if (isCancelled() && bitmapFactoryOptions != null && bitmapFactoryOptions.inBitmap != null) {
                            ref.add(bitmapFactoryOptions.inBitmap);
                        }

                        if (EngineFlags.useLowResPreview && bitmap != null) {
                            // Keeps the aspect ratio at a fixed 780 px width: a 1560 x 2080
                            // preview gives 2080 / 1560 * 780 = 1040, so 780 x 1040.
                            lowResBmp = Bitmap.createScaledBitmap(bitmap, 780,
                                    (int) ((float) bitmap.getHeight() / bitmap.getWidth() * 780), true);
                        }
                    }
                    return bitmap;
                }

                @Override
                public void onCancelled() {
                    _readPreviewTask = null;
                    _preview = null;
                }

                @Override
                public synchronized void cancel() {
                    if (bitmapFactoryOptions != null) {
                        bitmapFactoryOptions.requestCancelDecode();
                    }

                    super.cancel();
                }
            };

            _readPreviewTask.executeOnExecutor(_previewLoader);
        }
    }

    @Override
    public void initWithoutDescription(Rect rect, Size deviceSize) {
        LEBackgroundPDFDescription ledesc = new LEBackgroundPDFDescription();
        _layoutElementDescription = ledesc;
        _layoutElementDescription.setRelativeFrame(rect, deviceSize);

        _pdfView.setDataSource(_layoutElementDescription);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0, 0);
        params.setMargins(0, 0, 0, 0);

        setLayoutParams(params);
    }

    @Override
    public void onStart() {
        super.onStart();

        _dataSourceTask = new Task<LayoutElementDescription, Object>(null) {

            @Override
            public void postExecute(Object result) {
                initBounds();
            }

            @Override
            public Object doInBackground() {
                if (!isCancelled()) {
                    _pdfView.setDataSource((LEPDFDescription) _layoutElementDescription);
                }

                return null;
            }
        };
        _dataSourceTask.executeOnExecutor(ReaderExecutors.getExecutor());

        loadPreview();
    }

    @Override
    public void onUnload() {
        super.onUnload();

        if (_readPreviewTask == null) {
            _highResPreviewImageView.setImageBitmap(null);
            _previewImageView.setVisibility(View.VISIBLE);

            if (_preview != null) {
                _cachePreview.add(_preview);
                _preview = null;
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        _cache.clear();
        _cachePreview.clear();
    }

    @Override
    public void onParentVisibleRectChange(Rect oldRect, Rect newRect) {
        super.onParentVisibleRectChange(oldRect, newRect);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_dataSourceTask != null) {
            _dataSourceTask.cancel();
        }

        if (_readPreviewTask != null) {
            _readPreviewTask.cancel();
            _readPreviewTask = null;
        }

    }

    @Override
    public void onDestroy() {
        if (_layoutElementDescription != null) {
            _layoutElementDescription
                    .getStatus()
                    .removePropertyChangeListener(LEBackgroundPDFStatus.Properties.PREVIEW_STATE.toString(), this);
        }

        if (_readBackgroundTask != null) {
            _readBackgroundTask.cancel();
        }

        if (_previewImageView != null) {
            _previewImageView.setImageBitmap(null);
        }

        if (_previewBackground != null) {
            _cache.add(_previewBackground);
        }

        _bitmapFactoryBackgroundOptions.requestCancelDecode();

        _preview = null;

        super.onDestroy();

    }

    @Override
    public void onRestoreLEState() {
    }

    @Override
    public void enableFastRender(boolean enable) {
        super.enableFastRender(enable);

        if (_preview != null && !_isHighResPreviewAnimRunning && _highResPreviewImageView.getDrawable() != null
                && EngineFlags.useLowResPreview) {
            if (enable) {
                _highResPreviewImageView.setVisibility(View.GONE);
                _previewImageView.setVisibility(View.VISIBLE);
            } else {
                _highResPreviewImageView.setVisibility(View.VISIBLE);
                _previewImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes the search text straight to the tiled PDF view.
     */
    public void highlightText(String text) {
        _pdfView.highlightText(text);
    }

    /**
     * Empties both static pools shared by every instance.
     */
    public static void release() {
        _cache.clear();
        _cachePreview.clear();
    }

}
