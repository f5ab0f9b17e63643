/*
 * LEImage is a layout-element view that shows one image in one of four display modes (Ken Burns
 * animation, pan-zoom, pan without zoom, or a plain image view), with an optional caption bar
 * along the bottom. Lifecycle callbacks from LayoutElement drive it. onPreload picks a source,
 * either a stored camera screenshot for the current orientation or a thumbnail or full file from
 * the description, and decodes it. postBitmap then hands the bitmap to the main thread, where the
 * Ken Burns frames are set up. Decodes go through a shared BitmapCache keyed by an MD5 of prefix
 * plus path. When an entry is evicted, the element clears its view and sets reloadPending so that
 * onLoad decodes again. It also launches a full-screen activity and a camera-capture activity
 * whose output paths are saved in ElementStorage and loaded later as screenshots.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.common.AppStorage;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.cameracapture.CameraCaptureActivity;
import com.ralvavan.dp.reader.layoutelements.cameracapture.CameraCaptureListener;
import com.ralvavan.dp.reader.layoutelements.ElementStorage;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Status.LoadState;
import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.OnEntryRemovedListener;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;
import com.ralvavan.utils.widgets.KenBurnsImageView;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LEImage extends LayoutElement<LEImageDescription> implements CameraCaptureListener, OnEntryRemovedListener {

	public enum DisplayMode {
		KenBurns, PanZoom, Background, PanCannotZoom
	}

	/**
	 * Static, so every LEImage instance shares it; the reloads that onLoad starts are queued here.
	 */
	private static SingleThreadExecutor executor = new SingleThreadExecutor();

	/**
	 * Read once, in onPreload of whichever instance runs first, then reused by all instances.
	 * computeMaxSize falls back to it when the element bounds are empty.
	 */
	protected static Point screenSize = null;

	/**
	 * Reset to empty at each onPreload, then set to a screenshot path, to a path built by
	 * resolveThumbSource for pan-zoom content, or to the resolved source path.
	 */
	protected String imagePath;
	/**
	 * Mixed into the cache key before hashing, so one path with different prefixes gets separate
	 * cache entries.
	 */
	protected String prefixCacheName;

	private KenBurnsImageView kenBurnsView;
	private PanZoomImageViewEventWell panZoomView;
	private PanNoZoomImageViewEventWell panCannotZoomView;
	private ImageView imageView;
	private TextView captionView;
	private DisplayMode displayMode;
	private ImageLoadTask loadTask = null;
	protected boolean shadowDisplay;
	/**
	 * MD5 key of the most recent decode; destroy removes that entry when the cache is near its
	 * limit.
	 */
	protected String cacheKey = "";
	/**
	 * Set when the cached bitmap was evicted or removed. While it holds, onLoad starts a reload,
	 * and a finished ImageLoadTask clears it.
	 */
	protected boolean reloadPending = false;
	/**
	 * Holds the last result decoded with inSampleSize above 1, which is the low-quality render
	 * used while the element is hidden.
	 */
	protected Bitmap downsampledBitmap = null;
	protected boolean autoStart;
	protected boolean kenBurnsEnabled;
	/**
	 * True once a decode or display has begun. It stops setFactorScale from starting a second
	 * background load, and it stops BackgroundLoadTask from showing its result after destroy has
	 * reset it.
	 */
	protected boolean loadStarted;
	/**
	 * True between onStart and onPause; BitmapDisplayRunnable only starts the Ken Burns animation
	 * while it holds.
	 */
	protected boolean started;
	/**
	 * When set, onPreload skips loading and applyBitmap ignores results that are not full size;
	 * setFactorScale then loads only once the parent scale exceeds 1.
	 */
	protected boolean loadOnlyAfterScale;
	/**
	 * Records whether the tint is on, so applyColorFilter and clearColorFilter each act only once
	 * per change.
	 */
	protected boolean colorFiltered;
	/**
	 * When set, resolveThumbSource prefers the full file over the thumbnail, and onPreload does
	 * not blank an element that is transparent in the layout.
	 */
	protected boolean bestQualityKept;
	/**
	 * Cleared when a new photo capture starts. The next tryLoadScreenshot then drops the old
	 * cached bitmap for that path so the new file is decoded.
	 */
	protected boolean screenshotShown;

	private ImageEventWellListener eventListener;

	/**
	 * Used by onEntryRemoved to reach the main thread when an eviction is reported from another
	 * thread.
	 */
	private Handler mainHandler = SafeHandler.getInstance().createHandler();

	/**
	 * Sets the flags before initViews, which reads displayMode to build the matching child view.
	 * setWillNotDraw(false) makes this ViewGroup draw itself, so the invalidate calls below take
	 * effect.
	 */
	public LEImage(Context context, DisplayMode displayMode) {
		super(context);

		this.displayMode = displayMode;

		autoStart = true;
		kenBurnsEnabled = true;
		loadStarted = false;
		started = false;
		loadOnlyAfterScale = false;
		colorFiltered = false;
		bestQualityKept = false;

		eventListener = new ImageEventWellListener(this);

		setWillNotDraw(false);
		initViews();
	}

	public LEImage(Context context) {
		this(context, DisplayMode.KenBurns);
	}

	/**
	 * Builds a 25dp caption bar docked at the bottom, hidden until updateCaption fills it. It also
	 * builds exactly one image view for the display mode; Background mode falls through to a plain
	 * ImageView.
	 */
	protected void initViews() {

		// CAPTION
		captionView = new TextView(getContext());
		captionView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(25), Gravity.BOTTOM));
		captionView.setBackgroundColor(Color.argb(150, 50, 50, 50));
		captionView.setPadding(DensityUtils.dpToPx(8), 0, DensityUtils.dpToPx(8), 0);
		captionView.setGravity(Gravity.CENTER);
		captionView.setTextSize(14f);
		captionView.setSingleLine();
		captionView.setEllipsize(TextUtils.TruncateAt.END);
		captionView.setTextColor(Color.WHITE);
		captionView.setVisibility(GONE);

		if (displayMode == DisplayMode.KenBurns) {
			initKenBurns();
		} else if (displayMode == DisplayMode.PanZoom) {
			initPanZoom();
		} else if (displayMode == DisplayMode.PanCannotZoom) {
			initPanCannotZoom();
		} else {
			initImageView();
		}

		// Each image view is inserted at index 0, so the caption added here stays on top of it.
		addView(captionView);

	}

	protected void initKenBurns() {

		kenBurnsView = new KenBurnsImageView(getContext());
		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		kenBurnsView.setLayoutParams(imageParams);
		kenBurnsView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(kenBurnsView, 0);
	}

	protected void initPanZoom() {

		panZoomView = new PanZoomImageViewEventWell(getContext());
		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		panZoomView.setLayoutParams(imageParams);
		panZoomView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(panZoomView, 0);
	}

	protected void initPanCannotZoom() {

		panCannotZoomView = new PanNoZoomImageViewEventWell(getContext());
		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		panCannotZoomView.setLayoutParams(imageParams);
		panCannotZoomView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(panCannotZoomView, 0);
	}

	protected void initImageView() {

		imageView = new ImageView(getContext());
		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(imageParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imageView, 0);
	}

	/**
	 * Acts only in KenBurns mode. The content rect is applied whenever the description has one;
	 * curve, fit mode, delay and duration are applied only when Ken Burns is enabled and a Ken
	 * Burns description exists.
	 */
	private void applyKenBurnsDescription(LEImageDescription.KenBurnsDescription kenBurnsDescription) {

		if (displayMode == DisplayMode.KenBurns) {
			if (kenBurnsView != null && _layoutElementDescription != null && _layoutElementDescription.getRelativeContentRect() != null) {
				kenBurnsView.setRelativeContentRect(_layoutElementDescription.getRelativeContentRect());
			}
			if (kenBurnsEnabled && kenBurnsDescription != null) {
				kenBurnsView.setCurve(kenBurnsDescription.getKenBurnsCurve());
				kenBurnsView.setFitMode(kenBurnsDescription.getKenBurnsMode());
				kenBurnsView.setDelay(kenBurnsDescription.getKenBurnsDelay());
				kenBurnsView.setDuration(kenBurnsDescription.getKenBurnsDuration());
			}
		}
	}

	@Override
	public void onPreload() {

		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

		if (screenSize == null) {
			final Display display = windowManager.getDefaultDisplay();
			screenSize = new Point();
			display.getSize(screenSize);
		}

		LEImageDescription.KenBurnsDescription kenBurnsDescription = _layoutElementDescription.getKenBurnsDescription();
		applyKenBurnsDescription(kenBurnsDescription);

		// Decodes at quarter scale (inSampleSize 4) when the element is not DP-visible, and at
		// full scale when it is.
		boolean loadDownsampled = (getDPVisibility() ? VISIBLE : INVISIBLE) == VISIBLE ? false : true;

		updateCaption();

		boolean screenshotExist = false;
		imagePath = "";

		screenshotExist = tryLoadScreenshot();

		// An element that is transparent in the layout shows and loads nothing. The exceptions are
		// when best quality is kept, when the mode is PanCannotZoom, or when a screenshot was
		// shown.
		if (_layoutElementDescription.isTransparentInLayout() && !bestQualityKept && displayMode != DisplayMode.PanCannotZoom && !screenshotExist) {
			setBackgroundColor(Color.TRANSPARENT);
			getImageView().setImageBitmap(null);
		} else if (!screenshotExist) {

			FileSource source = resolveThumbSource();

			// For pan-zoom content without a thumbnail, resolveThumbSource has already set
			// imagePath itself, and that path is kept here even if a source is also returned.
			if (imagePath.equals("") && source != null) {
				imagePath = source.getAbsoluteFilePath();
			}

			if (!TextUtils.isEmpty(imagePath) && !loadOnlyAfterScale) {
				if (displayMode == DisplayMode.KenBurns) {
					// Only KenBurns marks the load as started at this point; other modes get the
					// flag from applyBitmap when the bitmap arrives.
					loadStarted = true;
				}
				try {
					loadBitmapAsync(loadDownsampled);
				} catch (Exception e) {
					Log.e("LEImage", "Error with decodeFile.");
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void setFactorScale(double factorScale) {
		super.setFactorScale(factorScale);
		if (loadOnlyAfterScale) {
			if (_parentScale > 1 && !loadStarted) {
				loadStarted = true;
				BackgroundLoadTask bgTask = new BackgroundLoadTask();
				bgTask.execute();
			} else if (_parentScale <= 1) {
				destroy();
			}
		}
	}

	@Override
	public void onLoad() {
		// Launch pending background reload when onLoad was called
		if (reloadPending && loadTask == null) {
			setLoadContentState(LoadState.Loading);
			loadTask = new ImageLoadTask(imagePath);
			loadTask.executeOnExecutor(executor);
		}

		tryLoadScreenshot();
	}

	@Override
	public void onStart() {
		if (hasKenBurnsView()) {
			kenBurnsView.setAutoStart(autoStart);
			if (autoStart && isKenBurnsAnimationReady()) {
				kenBurnsView.startDelayedAnimation();
			}
		}
		started = true;
	}

	@Override
	public void onPause() {
		if (hasKenBurnsView() && kenBurnsView.isAnimationRunning()) {
			kenBurnsView.stopAnimationWithCurrent();
		}
		if (loadTask != null) {
			loadTask.cancel();
			loadTask = null;
		}
		started = false;
	}

	@Override
	public void onUnload() {
		if (hasKenBurnsView()) {
			kenBurnsView.reinit();
		}
		if (displayMode == DisplayMode.PanZoom) {
			panZoomView.resetPanZoom();
		}
	}

	@Override
	public void onDestroy() {
		// Nothing
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		tryLoadScreenshot();
	}

	@Override
	public void destroy() {
		super.destroy();
		loadStarted = false;
		BitmapCache bitmapCache = BitmapCache.getInstance(getContext());
		if (bitmapCache.isNearLimit()) {
			bitmapCache.remove(cacheKey);
		}
	}

	public void setBestQualityKept(boolean bestQualityKept) {
		this.bestQualityKept = bestQualityKept;
	}

	public PanZoomImageViewEventWell getPanZoomImageViewEventWell() {
		return panZoomView;
	}

	public PanNoZoomImageViewEventWell getPanCannotZoomImageViewEventWell() {
		return panCannotZoomView;
	}

	public KenBurnsImageView getKenBurnsImageView() {
		return kenBurnsView;
	}

	public void setLoadOnlyAfterScale(boolean loadOnlyAfterScale) {
		this.loadOnlyAfterScale = loadOnlyAfterScale;
	}

	/**
	 * Only the field for the current mode is non-null; Background mode uses the plain ImageView.
	 */
	protected ImageView getImageView() {
		return displayMode == DisplayMode.KenBurns ? kenBurnsView : displayMode == DisplayMode.PanZoom ? panZoomView : displayMode == DisplayMode.PanCannotZoom ? panCannotZoomView
				: imageView;
	}

	public boolean hasKenBurnsView() {
		return kenBurnsView != null && displayMode == DisplayMode.KenBurns;
	}

	/**
	 * Dereferences kenBurnsView directly, so callers check hasKenBurnsView first.
	 */
	public boolean isKenBurnsAnimationReady() {
		return kenBurnsView.isKenBurnsReady();
	}

	/**
	 * Tints the Ken Burns drawable if there is one, otherwise the pan-zoom drawable. In other
	 * modes only the flag changes.
	 */
	public void applyColorFilter() {
		if (!colorFiltered) {
			if (kenBurnsView != null && kenBurnsView.getDrawable() != null) {
				kenBurnsView.getDrawable().setColorFilter(1996488704, PorterDuff.Mode.SRC_ATOP);
			} else if (panZoomView != null && panZoomView.getDrawable() != null) {
				panZoomView.getDrawable().setColorFilter(1996488704, PorterDuff.Mode.SRC_ATOP);
			}
			colorFiltered = true;
			invalidate();
		}
	}

	public void clearColorFilter() {
		if (colorFiltered) {
			if (kenBurnsView != null && kenBurnsView.getDrawable() != null) {
				kenBurnsView.getDrawable().setColorFilter(null);
			} else if (panZoomView != null && panZoomView.getDrawable() != null) {
				panZoomView.getDrawable().setColorFilter(null);
			}
			colorFiltered = false;
			invalidate();
		}
	}

	public void setIsShadowDisplay(boolean shadow) {
		shadowDisplay = shadow;
	}

	public String getPrefixCacheName() {
		return prefixCacheName;
	}

	public void setPrefixCacheName(String prefixCacheName) {
		this.prefixCacheName = prefixCacheName;
	}

	/**
	 * Sets the bitmap directly on the calling thread, with no caching and no Ken Burns frame
	 * setup, unlike postBitmap.
	 */
	public void setImageBitmap(Bitmap bm) {
		getImageView().setImageBitmap(bm);
	}

	@Override
	public void onParentVisibleRectChange(Constants.Rect rectToPage, Constants.Rect rectToContent) {

	}

	@Override
	public EventWellListener<?> getEventWellListener() {
		return eventListener;
	}

	@Override
	public void startFullscreen() {
		openFullscreen();
	}

	/**
	 * Reload task run on the shared single executor. When it runs, it decodes the outer imagePath
	 * field. On completion it shows the bitmap, marks the element Loaded, clears reloadPending and
	 * frees the slot so that onLoad can start another.
	 */
	private class ImageLoadTask extends Task {

		public ImageLoadTask(String p) {
			super(p);
		}

		public Bitmap loadInBackground() {
			// A task cancelled before it runs returns null without decoding.
			if (!isCancelled()) {
				return decodeBitmap(imagePath);
			} else {
				return null;
			}
		}

		public void showLoadedBitmap(Bitmap result) {
			if (Debug.LOGENABLED) {
				Log.i("Debug", "LEImage Image Loaded!!!!!!");
			}
			getImageView().setImageBitmap(result);
			setLoadContentState(LoadState.Loaded);
			reloadPending = false;
			loadTask = null;
		}

		@Override
		public Object doInBackground() {
			return loadInBackground();
		}

		@Override
		public void postExecute(Object result) {
			showLoadedBitmap((Bitmap) result);
		}
	}

	/**
	 * Runs on the main thread through postAndWait, carrying one decoded bitmap into the current
	 * view.
	 */
	class BitmapDisplayRunnable implements Runnable {
		Bitmap bitmap;

		BitmapDisplayRunnable(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			// PanCannotZoom gets a fresh view for each bitmap, so pan state from the previous
			// image does not carry over.
			if (displayMode == DisplayMode.PanCannotZoom) {
				removeView(panCannotZoomView);
				initPanCannotZoom();
			}

			applyBitmap(bitmap, false);

			// Ken Burns setup is chosen in this order: absolute start and end frames, then
			// relative frames, then an amplitude (only when Ken Burns is enabled and the amplitude
			// is above 0).
			if (displayMode == DisplayMode.KenBurns) {
				LEImageDescription.KenBurnsDescription kenBurnsDescription = _layoutElementDescription.getKenBurnsDescription();
				if (kenBurnsDescription != null) {
					if (kenBurnsDescription.getKenBurnsStartFrame() != null && kenBurnsDescription.getKenBurnsEndFrame() != null) {
						kenBurnsView.initWithStartEndFrames(kenBurnsDescription.getKenBurnsStartFrame(), kenBurnsDescription.getKenBurnsEndFrame());
					} else if (kenBurnsDescription.getKenBurnsRelStartFrame() != null && kenBurnsDescription.getKenBurnsRelEndFrame() != null) {
						kenBurnsView.initWithStartEndRelativeFrames(kenBurnsDescription.getKenBurnsRelStartFrame(), kenBurnsDescription.getKenBurnsRelEndFrame(), true);
					} else if (kenBurnsDescription.getKenBurnsAmplitude() > 0 && kenBurnsEnabled) {
						kenBurnsView.initWithAmplitude(kenBurnsDescription.getKenBurnsAmplitude());
					}
					// Before onStart, the animation is left for onStart to begin.
					if (started) {
						if (autoStart && isKenBurnsAnimationReady() && !kenBurnsView.isAnimationRunning()) {
							kenBurnsView.startDelayedAnimation();
						}
					}
				}
			}
			// Drops the reference so the runnable does not keep the bitmap alive once it is shown.
			bitmap = null;
		}

	}

	/**
	 * First notifies every registered LEImageEventListener, then starts LEImageFullScreenActivity
	 * with the path, caption, colors and pan-zoom tile data as extras.
	 */
	public void openFullscreen() {
		DispatchEvent bringToFrontEvent = new DispatchEvent(LEImageEventListener.class) {

			@Override
			public void dispatch(Object observer) {
				handleEvent((LEImageEventListener) observer);
			}

			public void handleEvent(LEImageEventListener listener) {
				listener.onLEImageEvent(LEImage.this);
			}
		};
		DispatchListenersManager.getInstance().perform(bringToFrontEvent);

		String imagePath = _layoutElementDescription.getFileSource().getAbsoluteFilePath();
		String fileName = _layoutElementDescription.getFileName();
		boolean usingTiles = false;
		boolean panZoom = _layoutElementDescription.isPanZoom();

		// For pan-zoom, a path that is a plain file is used as is with usingTiles false. Otherwise
		// it is treated as a folder and usingTiles stays true: folder/fileName is used if that
		// exists, else folder/<last segment>.<format>.
		if (panZoom == true) {
			usingTiles = true;
			File tempFile = new File(imagePath);
			if (tempFile.exists() && tempFile.isFile()) {
				usingTiles = false;
			} else {
				String append = "";
				if (!imagePath.endsWith("/"))
					append = "/";
				if (new File(imagePath + append + fileName).exists()) {
					imagePath = imagePath + append + fileName;
				} else {
					// For example, "/a/reel" with no "/a/reel/x.jpg" present and format "png"
					// becomes "/a/reel/reel.png".
					String[] split = imagePath.split("/");
					String file = split[split.length - 1];
					imagePath += append + file + "." + _layoutElementDescription.getPZReelImageFormat();
				}
			}
		}

		// The pan-zoom size rect gives the real image width and height passed to the activity.
		Rect sizeRect = _layoutElementDescription.getPZSizeToApply();

		Intent intent = new Intent(getContext(), LEImageFullScreenActivity.class);
		intent.putExtra("ImagePath", imagePath);
		intent.putExtra("ImageCaption", _layoutElementDescription.getFullScreenCaption());

		intent.putExtra("bckColor", _layoutElementDescription.getCellBackgroundColor());
		intent.putExtra("usingTiles", usingTiles);
		intent.putExtra("panZoom", panZoom);
		intent.putExtra("tileSize", _layoutElementDescription.getPZTileWidth());
		intent.putExtra("imageFormat", _layoutElementDescription.getTilesExtension());
		intent.putExtra("imgRealWidth", sizeRect.width());
		intent.putExtra("imgRealH", sizeRect.height());

		getContext().startActivity(intent);

		// The fade transition applies only when the context is an Activity.
		if (getContext() instanceof Activity)
			((Activity) getContext()).overridePendingTransition(android.R.anim.fade_in, 0);
	}

	/**
	 * An offset of -1 means no bottom margin. A new params object is built each time, so any
	 * earlier margin is dropped.
	 */
	public void setOffsetForCaption(int offset) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(25), Gravity.BOTTOM);
		if (offset != -1)
			lp.bottomMargin = offset;
		captionView.setLayoutParams(lp);
	}

	/**
	 * postAndWait blocks until the main thread has applied the caption. The bar is hidden when
	 * captions are off or the text is empty.
	 */
	public void updateCaption() {
		SafeHandler.getInstance().postAndWait(new Runnable() {

			@Override
			public void run() {
				if (_layoutElementDescription.isShowedCaption() && !_layoutElementDescription.getCaption().contentEquals("")) {
					captionView.setText(_layoutElementDescription.getCaption());
					captionView.setVisibility(VISIBLE);
				} else {
					captionView.setText("");
					captionView.setVisibility(GONE);
				}
			}
		});
	}

	/**
	 * When loadOnlyAfterScale is set, only full-size calls are shown. The caller in this class
	 * passes false, so that mode relies on BackgroundLoadTask to display.
	 */
	private void applyBitmap(Bitmap bitmap, boolean fullSize) {

		if (!loadOnlyAfterScale || fullSize) {
			loadStarted = true;
			try {
				getImageView().setImageBitmap(bitmap);
				setLoadContentState(LoadState.Loaded);
			} catch (Exception e) {
				Log.e("LEImage", "Error with decodeFile.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Blocks the calling thread until the bitmap is shown, so a background decode finishes only
	 * after its result is on screen.
	 */
	public void postBitmap(Bitmap bitmap) {
		BitmapDisplayRunnable bitmapDisplayRunnable = new BitmapDisplayRunnable(bitmap);
		SafeHandler.getInstance().postAndWait(bitmapDisplayRunnable);
	}

	/**
	 * Builds the same MD5 key that decodeBitmapWithOptions uses, so the removal hits that entry.
	 * It then marks a reload as pending.
	 */
	protected void removeCachedBitmap(String path) {
		String cacheKey = path;
		if (prefixCacheName != null) {
			cacheKey = prefixCacheName + cacheKey;
		}
		cacheKey = MD5.getHashString(cacheKey);
		BitmapCache.getInstance(getContext()).remove(cacheKey);
		reloadPending = true;
	}

	/**
	 * Picks the stored screenshot for the current orientation; any other orientation loads
	 * nothing. On the first show after a capture it drops the cached copy so the newly written
	 * file is decoded. The decode runs on the calling thread. Returns whether a bitmap was posted.
	 */
	public boolean tryLoadScreenshot() {
		boolean isLoaded = false;

		String verticalOrientationImagePath = ElementStorage.getInstance(getContext()).getString(_layoutElementDescription.getID(),
				"vertical_screenshot_path", "");
		String horizontalOrientationImagePath = ElementStorage.getInstance(getContext()).getString(_layoutElementDescription.getID(),
				"horizontal_screenshot_path", "");

		if (!TextUtils.isEmpty(verticalOrientationImagePath) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (!screenshotShown) {
				removeCachedBitmap(verticalOrientationImagePath);
				screenshotShown = true;
			}
			isLoaded = loadScreenshot(verticalOrientationImagePath, "vertical_screenshot_path");
		} else if (!TextUtils.isEmpty(horizontalOrientationImagePath) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!screenshotShown) {
				removeCachedBitmap(horizontalOrientationImagePath);
				screenshotShown = true;
			}
			isLoaded = loadScreenshot(horizontalOrientationImagePath, "horizontal_screenshot_path");
		}

		return isLoaded;
	}

	/**
	 * A missing file clears its stored path, so later calls skip it. Only a decoded, non-recycled
	 * bitmap updates imagePath and is posted.
	 */
	public boolean loadScreenshot(String path, String preferenceKey) {
		boolean isLoaded = false;
		Bitmap bitmap = null;
		if (new File(path).exists()) {
			bitmap = decodeBitmap(path);
		} else {
			ElementStorage.getInstance(getContext()).putString(_layoutElementDescription.getID(), preferenceKey, "");
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			imagePath = path;
			isLoaded = true;
			postBitmap(bitmap);
		}
		requestLayout();
		invalidate();
		return isLoaded;
	}

	/**
	 * Creates an empty file if none exists. An IOException is ignored, so the returned File may
	 * still not exist.
	 */
	private File ensureFileExists(String fileName) {
		File file = new File(fileName);

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}

		return file;
	}

	/**
	 * Without kept best quality, the thumbnail comes first. If there is none, pan-zoom content
	 * sets imagePath to its reel image and other content uses the full source, and an existing
	 * file at getFilePath is the last fallback. With best quality kept, the full source comes
	 * first. If that source is a pan-zoom folder, folder/fileName is used when it is a file,
	 * otherwise the thumbnail.
	 */
	public FileSource resolveThumbSource() {
		FileSource thumbSource = null;

		if (!bestQualityKept) {
			thumbSource = _layoutElementDescription.getThumbSource();

			if (thumbSource == null) {
				if (_layoutElementDescription.isPanZoom()) {
					imagePath = _layoutElementDescription.getFileSource().getAbsoluteFilePath();

					String metadataPath = imagePath;
					// The folder name is appended directly, so "/x/reel/" with format "jpg" gives
					// "/x/reel/reel.jpg".
					String mediaPath = metadataPath + new File(metadataPath).getName();
					imagePath = mediaPath + "." + _layoutElementDescription.getPZReelImageFormat();

				} else {
					thumbSource = _layoutElementDescription.getFileSource();
				}

				if (thumbSource == null && _layoutElementDescription.getFileName() != null) {
					File fileThumb = new File(_layoutElementDescription.getFilePath());
					if (fileThumb.exists()) {
						thumbSource = new FileSource();
						thumbSource.setRelativePath(fileThumb.getName());
						thumbSource.setAbsoluteFilePath(fileThumb.getParent() + File.separator + fileThumb.getName());
						thumbSource.setType(Constants.FileSourceType.File);
					}
				}
			}
		} else {
			thumbSource = _layoutElementDescription.getFileSource();
			if (thumbSource == null) {
				thumbSource = _layoutElementDescription.getThumbSource();
			} else {
				File checkPz = new File(thumbSource.getAbsoluteFilePath());
				if (_layoutElementDescription.isPanZoom() && checkPz.exists() && !checkPz.isFile()) {
					thumbSource = new FileSource();
					String path = _layoutElementDescription.getFileSource().getAbsoluteFilePath() + File.separator + _layoutElementDescription.getFileName();
					thumbSource.setAbsoluteFilePath(path);
					File file = new File(thumbSource.getAbsoluteFilePath());
					if (!file.exists() || !file.isFile()) {
						thumbSource = _layoutElementDescription.getThumbSource();
					}
				}

			}
		}

		return thumbSource;
	}

	/**
	 * The default cap is 2048. Only an element without Ken Burns whose content rect equals the
	 * unit rect (0,0,1,1) gets a size-based cap: the larger bound side, or the larger screen side
	 * when the bounds are empty, limited to 2048. For example, bounds of 800x600 give 800, and
	 * empty bounds on a 1080x1920 screen give 1920. The result can be 0 or less when both are
	 * unknown.
	 */
	private int computeMaxSize() {
		int maxSize = 2048;

		if (_layoutElementDescription == null || _layoutElementDescription.getKenBurnsDescription() != null || _layoutElementDescription.getRelativeContentRect() == null
				|| !_layoutElementDescription.getRelativeContentRect().equals(new RectF(0, 0, 1, 1))) {
			return maxSize;
		}

		maxSize = (int) Math.max(_bounds.size.width, _bounds.size.height);

		if (maxSize <= 0 && screenSize != null) {
			maxSize = Math.max(screenSize.x, screenSize.y);
		}

		if (maxSize > 0) {
			maxSize = Math.min(2048, maxSize);
		}

		return maxSize;
	}

	/**
	 * A fresh Options object has inSampleSize 0, so this decode is cached and never recorded as
	 * downsampled.
	 */
	protected Bitmap decodeBitmap(String path) {
		int maxSize = computeMaxSize();
		return decodeBitmapWithOptions(path, true, maxSize, new BitmapFactory.Options());
	}

	/**
	 * Decodes through the shared BitmapCache, keyed by the MD5 of the optional prefix plus the
	 * path, so two elements with the same path and prefix share one bitmap; a sampled decode is not
	 * kept there. The key is remembered for destroy. On OutOfMemoryError
	 * the whole cache is cleared and, if retry is true, the decode runs once more capped at 512
	 * pixels with retry false, so it recurses at most one level.
	 */
	protected Bitmap decodeBitmapWithOptions(String path, boolean retry, int maxSize, BitmapFactory.Options options) {
		BitmapCache bitmapsCache = BitmapCache.getInstance(getContext());
		String cacheKey = path;
		if (prefixCacheName != null) {
			cacheKey = prefixCacheName + cacheKey;
		}
		cacheKey = MD5.getHashString(cacheKey);
		this.cacheKey = cacheKey;
		// Passes this element, an OnEntryRemovedListener, with the lookup; evictions come back
		// through onEntryRemoved.
		Bitmap bitmap = (bitmapsCache.get(cacheKey, this));

		if (bitmap == null || bitmap.isRecycled()) {
			try {
				// When InputStreamFactory reports isZaveCrypted, the image is decoded from a
				// stream: through the factory for background enrichment, or a plain
				// FileInputStream otherwise. In all other cases it is decoded from the path, with
				// an optional shadow.
				if (!InputStreamFactory.getInstance().isZaveCrypted()) {
					if (shadowDisplay) {
						Bitmap bm = BitmapUtils.getOptimizedBitmap(path, maxSize, options);
						// Adds a 10-pixel black shadow on each side of the decoded image.
						bitmap = BitmapUtils.addAllAroundShadow(bm, new Rect(10, 10, 10, 10), Color.BLACK);
					} else {
						bitmap = BitmapUtils.getOptimizedBitmap(path, maxSize, options);
					}
				} else {
					InputStream inputStream = null;
					try {
						if (_layoutElementDescription.isBackgroundEnrichment()) {
							inputStream = InputStreamFactory.getInstance().createInputStream(path);
						} else {
							inputStream = new FileInputStream(path);
						}

						bitmap = BitmapUtils.getOptimizedBitmap(path, inputStream, maxSize, options);

					} catch (IOException e) {
						// An IOException leaves the bitmap null; nothing is cached and null is
						// returned.
						e.printStackTrace();
					} finally {
						IOUtils.closeQuietly(inputStream);
					}
				}
				// A full-size decode is kept for the next call and the other elements of that path;
				// the smaller retry after an OutOfMemoryError keeps its own.
				if (bitmap != null && options.inSampleSize <= 1) {
					bitmapsCache.put(cacheKey, bitmap);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				// The whole cache is shared, so clearing it drops the bitmaps of other elements as
				// well as this one.
				bitmapsCache.clear();

				if (retry) {
					// try again, with much smaller image size
					bitmap = decodeBitmapWithOptions(path, false, 512, options);
				}
			}
		}

		// Records the result even when it is null, and even when the cache returned a full-size
		// entry.
		if (options.inSampleSize > 1) {
			downsampledBitmap = bitmap;
		}

		return bitmap;
	}

	@Override
	public void onPhotoCapture(AveActionPhotoCapture action) {
		if (action.getType() == 832) {
			Intent intent = buildCameraIntent(action.getOrientationRatio(1), action.getOrientationRatio(2));
			getContext().startActivity(intent);
			screenshotShown = false;
		}
	}

	/**
	 * The paths follow the pattern <storage dir>/LEDraw/<element id><ratio>.jpg, one per
	 * orientation ratio; id "e1" with ratio 0.75 gives ".../LEDraw/e10.75.jpg". The files are
	 * created and their paths stored before the activity starts, so tryLoadScreenshot finds them
	 * when the element resumes.
	 */
	private Intent buildCameraIntent(float orientationVRatio, float orientationHRatio) {

		AppStorage storage = AppStorage.getInstance(getContext());
		String filePathVertical = storage.getDirectory() + File.separator + "LEDraw" + File.separator + getLayoutElementDescription().getID() + orientationVRatio
				+ ".jpg";
		String filePathHorizontal = storage.getDirectory() + File.separator + "LEDraw" + File.separator + getLayoutElementDescription().getID() + orientationHRatio
				+ ".jpg";

		ensureFileExists(filePathVertical);
		ensureFileExists(filePathHorizontal);

		ElementStorage.getInstance(getContext()).putString(_layoutElementDescription.getID(), "vertical_screenshot_path", filePathVertical);
		ElementStorage.getInstance(getContext()).putString(_layoutElementDescription.getID(), "horizontal_screenshot_path", filePathHorizontal);

		Intent intent = new Intent(getContext(), CameraCaptureActivity.class);
		intent.putExtra("LayoutElementVRatio", orientationVRatio);
		intent.putExtra("LayoutElementHRatio", orientationHRatio);
		intent.putExtra("VerticalLayoutElementImagePath", filePathVertical);
		intent.putExtra("horizontalLayoutElementImagePath", filePathHorizontal);

		return intent;
	}

	@Override
	public void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		if (evicted && !(isInCurrentPage() && getWindowVisibility() == VISIBLE)) {
			Runnable removeRunnable = new Runnable() {

				@Override
				public void run() {
					reloadPending = true;

					getImageView().setImageBitmap(null);
					setLoadContentState(LoadState.None);
				}
			};

			if (Looper.myLooper() == Looper.getMainLooper()) {
				removeRunnable.run();
			} else {
				mainHandler.post(removeRunnable);
			}

			if (Debug.LOGENABLED) {
				Log.i("Debug", "LEImage onEntryRemoved " + key);
			}

		}
	}

	/**
	 * Only BitmapDrawable contents are counted; any other drawable, or null, counts as 0.
	 */
	private long computeDrawableSize(Drawable copy) {

		long memorySize = 0;

		if (copy != null) {
			if (copy instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) copy;
				memorySize += BitmapUtils.getAllocationByteCount(bd.getBitmap());
			}
		}

		return memorySize;
	}

	@Override
	protected long onComputeMemorySize() {

		long memorySize = 0;

		memorySize += imageView != null ? computeDrawableSize(imageView.getDrawable()) : 0;

		memorySize += kenBurnsView != null ? computeDrawableSize(kenBurnsView.getDrawable()) : 0;

		return memorySize;
	}

	/**
	 * Decodes on the calling thread, then blocks in postBitmap. An empty path posts null, which
	 * clears the view.
	 */
	public void setBitmapFromFileSource(FileSource fileSource) {
		if (TextUtils.isEmpty(fileSource.getAbsoluteFilePath())) {
			postBitmap(null);
		} else {
			postBitmap(decodeBitmap(fileSource.getAbsoluteFilePath()));
		}
	}

	/**
	 * Used by setFactorScale. It decodes imagePath on the AsyncTask executor. The result is shown
	 * only while loadStarted still holds, and only in Background mode; the Loaded state is set in
	 * every mode.
	 */
	private class BackgroundLoadTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			return decodeInBackground(params);
		}

		protected Bitmap decodeInBackground(Void... params) {
			return decodeBitmap(imagePath);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showLoadedBitmap(result);
		}

		protected void showLoadedBitmap(Bitmap result) {
			super.onPostExecute(result);
			if (loadStarted) {
				if (displayMode == DisplayMode.Background) {
					imageView.setImageBitmap(result);
				}
				setLoadContentState(LoadState.Loaded);
			}
		}
	}

	/**
	 * inSampleSize 4 halves each side twice, so 2000x1600 decodes to 500x400. The cap is computed
	 * on the calling thread. These tasks use the thread pool, so unlike onLoad reloads they may
	 * run in parallel. Null or recycled results are dropped and the view keeps its current image.
	 */
	private void loadBitmapAsync(final boolean downSampleRender) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		if (downSampleRender) {
			options.inSampleSize = 4;
		}

		final int maxSize = computeMaxSize();

		// Launch Async load, with retry if OutOfMemory
		if (!TextUtils.isEmpty(imagePath)) {

			new AsyncTask<Object, Void, Bitmap>() {
				protected Bitmap doInBackground(Object... params) {
					return decodeInBackground(params);
				}

				protected void onPostExecute(Bitmap result) {
					showLoadedBitmap(result);
				}

				protected Bitmap decodeInBackground(Object... params) {
					Bitmap bitmap = null;
					try {
						bitmap = decodeBitmapWithOptions(imagePath, true, maxSize, options);
					} catch (Exception e) {
						Log.e("LEImage", "Error with decodeFile.");
						e.printStackTrace();
					}

					return bitmap;
				}

				protected void showLoadedBitmap(Bitmap result) {
					if (result != null && !result.isRecycled()) {
						postBitmap(result);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	}

	@Override
	public void setVisibility(int visibility) {
		int previous = getVisibility();
		super.setVisibility(visibility);
		if (visibility == VISIBLE && previous != VISIBLE) {
			loadBitmapAsync(false);
		} else if (visibility != VISIBLE && previous == VISIBLE) {
			if (getImageView() != null) {
				removeView(getImageView());
				if (getImageView().getDrawable() != null) {
					((BitmapDrawable) getImageView().getDrawable()).getBitmap();
					getImageView().setImageBitmap(null);
				}
				loadBitmapAsync(true);
				addView(getImageView(), 0);
			}
		}
	}
}
