/*
 * Shows a sliding bar of document thumbnails in a two-level horizontal pager, where each column is
 * an article (or, in linear paging mode, one mapped page) and each column's rows are its pages.
 * initialize must run first: it stores the direction settings and calls buildUI, which samples
 * thumbnail files for a mean cell size and then builds the pager, a cursor strip, an optional
 * article-name strip and, for long documents, a seek bar with a position label. The pager reports
 * scrolls to onScrollChanged, which stores the offset that the cursor and name strips read when
 * drawing and keeps the seek bar in step. Thumbnail taps call back into the implementation to
 * navigate, and an article requested before the first layout is buffered and applied in onLayout.
 */
package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.framework.utils.view.LayoutDirectionUtils.LayoutDirection;
import com.ralvavan.framework.utils.widgets.directionalpager.Directional2DPager;
import com.ralvavan.framework.utils.widgets.directionalpager.DirectionalPager;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.media.BitmapWrapper;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * View component used in the {@link DocumentThumbnailsBrowserBar}
 * 
 */
@SuppressLint("ViewConstructor")
class DocumentThumbnailsBrowserView extends SlidingView implements DirectionalPager.OnScrollChangeListener {

	/**
	 * Child cell ratio last applied to the pager; 0 means none was computed yet, in which case
	 * onLayout derives it from the measured pager height instead of rescaling it.
	 */
	private float _cacheChildrenCellRatio = 0.0F;
	
	
	/**
	 * Used as raw pixels for paddings and added heights, and converted from dp for cell spacing.
	 */
	final static int SPACING = 8;
	/**
	 * The seek bar row is built only when the column count exceeds this.
	 */
	final static int ARTICLES_BEFORE_SEEKBAR = 32;
	
	// Layouting and styling
	
	protected LayoutDirection layoutDirection = LayoutDirection.LTR;
	
	/**
	 * Mean thumbnail size in pixels, sampled from at most the first 10 articles, capped at 512
	 * high with the width scaled to match, or 256 by 256 when no size could be read.
	 */
	private float meanWidth;
	private float meanHeight;

	/**
	 * Largest page count over all articles; a value of 1 disables drag resizing and fixes the
	 * child cell ratio at 1.
	 */
	private int maxPagesInArticle;
	/**
	 * Format string filled with the 1-based column and the column count.
	 */
	private String positionTrackerString;
	
	// Various objects
	
	private DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation implementation;
	private DocumentThumbnailsAdapter adapter;
	
	// Views
	
	private Directional2DPager browser;
	/**
	 * positionTracker and seekBar stay null unless the seek bar row is built; articleNames stays
	 * null unless some article has a name.
	 */
	private TextView positionTracker;
	private SeekBar seekBar;
	private BrowserCursor pagerCursor;
	private ArticleNames articleNames;
	
	// State 
	
	private int currentBrowserScroll;
	/**
	 * Last article and page passed to scrollToPageInArticle, reapplied by onBarFadeIn.
	 */
	private int currentPage;
	private int currentArticle;
	/**
	 * Article index requested before the first layout, or -1 when none is pending.
	 */
	private int gotoArticleBuffer = -1;
	
	/**
	 * Becomes true on the first onLayout; until then article scrolls are buffered.
	 */
	private boolean browserIsReady = false;
	private boolean hasArticleNames = false;
	private boolean reversed = false;
	/**
	 * True while the user drags the seek bar, so pager scroll events do not push the progress back
	 * under the finger.
	 */
	private boolean ignoreBrowserScrolls = false;
	
	// Constructors 
	
	public DocumentThumbnailsBrowserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DocumentThumbnailsBrowserView(Context context) {
		this(context, null);
	}
	
	public DocumentThumbnailsBrowserView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Must be called once before the view is used: buildUI reads reversed and layoutDirection, so
	 * they are stored before it runs, and every child view is created only there.
	 */
	void initialize(DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation implementation, boolean reversed, LayoutDirection ld) {
		this.implementation = implementation;
		this.reversed = reversed;
		this.layoutDirection = ld;
		buildUI();
	}
	
	
	/**
	 * Reads only image bounds (inJustDecodeBounds) of page 0 of each sampled article, so no pixels
	 * are decoded.
	 */
	private void analyzeThumbnails() {
		// Check the first thumbnail of the first articles to estimate the thumbnail size
		// Calculate mean pagesize in article
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		
		int articlesCount = Math.min(10, implementation.getArticleCount());
		maxPagesInArticle = 0;
		int foundSizes = 0;
		int sumWidth = 0;
		int sumHeight = 0;
		
		for (int i = 0; i < articlesCount; i++) {
			maxPagesInArticle = Math.max(implementation.getArticlePageCount(i), maxPagesInArticle);
			// This flag is only ever ORed, so once true it stays true on later calls.
			hasArticleNames = hasArticleNames || !TextUtils.isEmpty(implementation.getArticleName(i));
			
			try {
				String path = implementation.getPageThumbPath(i, 0);
				InputStream is;
				// A path containing ';' lists several images; only the first is read and its width
				// doubled, so a 300 by 400 first part counts as 600 by 400.
				if (path.contains(";")) {
					is = new FileInputStream(new File(path.substring(0, path.indexOf(';'))));
					BitmapFactory.decodeStream(is, null, opts);
					is.close();
					opts.outWidth *= 2;
				} else {
					is = new FileInputStream(new File(path));
					BitmapFactory.decodeStream(is, null, opts);
					is.close();
				}
				if (opts.outWidth > 0 && opts.outHeight > 0) {
					foundSizes++;
					sumWidth += opts.outWidth;
					sumHeight += opts.outHeight;
				}
			} catch (Exception e) {
				// An unreadable thumbnail is logged and simply left out of the mean.
				Log.d("DocThumbBrowser", "Can't get size of image: " + implementation.getPageThumbPath(i, 0));
				e.printStackTrace();
			}
		}

		// Articles past the sample are checked only for page counts and names, never for image
		// sizes.
		for (int i = articlesCount; i < implementation.getArticleCount(); i++) {
			maxPagesInArticle = Math.max(implementation.getArticlePageCount(i), maxPagesInArticle);
			hasArticleNames = hasArticleNames || !TextUtils.isEmpty(implementation.getArticleName(i));
		}

		if (foundSizes != 0) {
			// Integer division: widths 300 and 401 over 2 sizes give a mean width of 350.
			meanWidth = sumWidth / foundSizes;
			meanHeight = sumHeight / foundSizes;
		} else {
			meanWidth = 256;
			meanHeight = 256;
		}
		
		// Caps the height at 512 keeping the aspect ratio: a 768 by 1024 mean becomes 384 by 512
		// with scaleH 0.5.
		float newHeight = Math.min(meanHeight, 512);
		float scaleH = newHeight / meanHeight;
		if (newHeight != meanHeight) {
			meanWidth *= scaleH;
			meanHeight = newHeight;
		}
	}
	
	/**
	 * Equals meanWidth divided by screen width, so a 270 px mean on a 1080 px screen gives 0.25.
	 */
	private float computePrefSelfCellRatio() {
		Point screenSize = DeviceUtils.getDisplaySize(getContext());
		return 1f / (screenSize.x / meanWidth);
	}
	
	/**
	 * Equals meanHeight over pagerHeight minus 0.1; with pagerHeight 400 and meanHeight 400 it
	 * gives 0.9.
	 */
	private float computePrefChildrenCellRatio(int pagerHeight) {
		if (maxPagesInArticle == 1) return 1f;
		else return (1f / (((float) pagerHeight) / meanHeight)) - 0.1f;
	}
	
	
	/**
	 * The root layout is built in an anonymous initializer; analyzeThumbnails runs first because
	 * the pager height and both cell ratios depend on the mean size.
	 */
	@SuppressLint("NewApi")
	private void buildUI() {

		// ROOT LAYOUT
		setContentView(new LinearLayout(getContext()) {
			{
				setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				setOrientation(VERTICAL);
				setGravity(Gravity.CENTER_HORIZONTAL);

				// The bar slides in from the top when reversed and from the bottom otherwise.
				setSlidingSide(reversed ? Gravity.TOP : Gravity.BOTTOM);
				setContentSizeRatio(1.0f, 1.0f);
				
				
				// Analyse thumbnails
				analyzeThumbnails();
				
				// THUMBNAIL BROWSER PAGER
				browser = (Directional2DPager) LayoutInflater.from(getContext()).inflate(AppResources.layout.direction2dpager_with_scrollbars, this, false);
				// Pager height is the mean thumbnail height plus SPACING pixels, with weight 1 to
				// take spare space.
				browser.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, ((int)meanHeight) + SPACING, 1));
				browser.setLayoutDirectionCompat(layoutDirection);

				browser.setPadding(0, SPACING, 0, 0);
				browser.setCellRatio(computePrefSelfCellRatio());
				browser.setCellSpacing(DensityUtils.dpToPx(SPACING));

				browser.setChildCellCentered(true);
				browser.setChildLockX(true);
				browser.setChildCellCentered(true, false);
				browser.setOrientation(DirectionalPager.Orientation.HORIZONTAL, false, false);
				// Passing meanHeight as the pager height yields about 0.9 for multi-page articles;
				// onLayout and the resize paths later rescale it to the real height.
				_cacheChildrenCellRatio = computePrefChildrenCellRatio((int)meanHeight);
				browser.setChildrenCellRatio(_cacheChildrenCellRatio);
				browser.setChildrenCellSpacing(DensityUtils.dpToPx(SPACING));
				browser.setChildrenSnapToCell(false);
				browser.setChildrenFillCell(false);
				browser.setChildrenScrollable(false, false);
				browser.setChildrenReversed(true, false);

				browser.setOnScrollChangeListener(DocumentThumbnailsBrowserView.this);


				adapter = new DocumentThumbnailsAdapter();
				browser.setAdapter(adapter);


				// HIGHLIGHTER
				pagerCursor = new BrowserCursor(getContext());
				addView(pagerCursor);
				

				// Article names
				if (hasArticleNames) {
					articleNames = new ArticleNames(getContext());
					addView(articleNames);
				}

				// Add thumbnail browser to views
				addView(browser, reversed ? 0 : -1);
				
				
				// Allow resizing the browser by dragging vertically when articles have several pages
				if (maxPagesInArticle != 1 && !implementation.isDocumentInLinearPagingMode()) {
					setOnTouchListener(new OnTouchListener(){
						float lastDown;
						public boolean onTouch(View v, MotionEvent ev) {
							boolean consumed = true;
							switch(ev.getActionMasked()) {
								case MotionEvent.ACTION_DOWN:
									lastDown = ev.getRawY();
									break;
								case MotionEvent.ACTION_MOVE:
									float y = ev.getRawY();
									float amount = y - lastDown;
									
									// The sign flip makes dragging toward the screen centre grow
									// the pager in both orientations: unreversed, dragging up 20
									// px turns a height of 300 into 320, never below meanHeight
									// plus SPACING.
									int offset = (reversed ? (-1) : 1) * (int) amount;
									int newHeight = (int) Math.max(browser.getHeight() - offset, meanHeight + SPACING);
									
									browser.getLayoutParams().height = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
									
									requestLayout();
									// Resetting the anchor each move makes every event apply only
									// the delta since the previous one.
									lastDown = ev.getRawY();
									break;
								// Other actions are left unconsumed.
								default:
									consumed = false;
									break;
							}
							return consumed;
						}
					});
				}
				
				// SLIDER IF NEEDED
				if (adapter.getColumnCount() > ARTICLES_BEFORE_SEEKBAR) {
					positionTrackerString = getContext().getResources().getString(AppResources.string.afdpreader_glasspane_page_position);
					seekBar = new SeekBar(getContext()){{
						if (DocumentThumbnailsBrowserView.this.layoutDirection == LayoutDirection.RTL) {
							// Rotated in right-to-left layouts so progress runs from the right
							// edge.
							setRotation(180.f);
						}

						setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
						// Max of count minus 1 maps progress one to one onto column indexes.
						setMax(adapter.getColumnCount() - 1);
						setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only user changes scroll the pager, so setProgress calls from
								// onScrollChanged do not feed back.
								if (fromUser) {
									browser.scrollToColumn(progress);
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								ignoreBrowserScrolls = true;
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								ignoreBrowserScrolls = false;
							}
						});
					}};
					addView(new LinearLayout(getContext()) {
						{
							addView(positionTracker = new TextView(getContext()){
								{
									setMinEms(4);
									setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0){
										{
											setMargins(DensityUtils.dpToPx(2), 0, 0, 0);
										}
									});
									setGravity(Gravity.CENTER);
								}
							});
							// In right-to-left layouts the seek bar goes before the label.
							addView(seekBar, layoutDirection == LayoutDirection.RTL ? 0 : -1);
						}
					}, !reversed ? -1 : 0);
				}
			}
		});
	}
	
	/**
	 * Flushes any article buffered before the first layout; on size changes it recomputes the
	 * child ratio or rescales the cached one to the measured height, e.g. 0.9 times 400 over 800
	 * gives 0.45.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		browserIsReady = true;
		if (gotoArticleBuffer != -1) {
			browser.scrollToColumn(gotoArticleBuffer);
			pagerCursor.updateDocumentArticleOffset(gotoArticleBuffer);
			gotoArticleBuffer = -1;
		}
		if (changed) {
			// Try to recompute something useful (let's get the height from the pager)
			if (_cacheChildrenCellRatio == 0.0f) {
				_cacheChildrenCellRatio = computePrefChildrenCellRatio(browser.getMeasuredHeight());
				browser.setChildrenCellRatio(_cacheChildrenCellRatio);
				browser.setCellRatio(computePrefSelfCellRatio());
			} else {
				browser.setChildrenCellRatio(_cacheChildrenCellRatio * (meanHeight / browser.getMeasuredHeight()));
			}
			adapter.notifyDataSetChanged();
			
			// Cell offsets depend on the new size, so the cursor position is re-read.
			pagerCursor.updateDocumentArticleOffset(currentArticle);
		}
	}
	
	/**
	 * isWaiting selects the pager's deferred scroll; before the first layout only the article is
	 * buffered, and the page is applied later by onBarFadeIn, while the current article and page
	 * are recorded either way.
	 */
	public void scrollToPageInArticle(int articleIndex, int pageIndex, boolean isWaiting) {
		if (browserIsReady) {
			if (isWaiting) {
				browser.scrollColumnToDeferred(articleIndex, pageIndex);
			} else {
				browser.scrollColumnTo(articleIndex, pageIndex);
			}
		} else {
			gotoArticleBuffer = articleIndex;
		}
		pagerCursor.updateDocumentArticleOffset(articleIndex);
		currentArticle = articleIndex;
		currentPage = pageIndex;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConf) {
		super.onConfigurationChanged(newConf);
		analyzeThumbnails();
		if (browser != null) {
			_cacheChildrenCellRatio = computePrefChildrenCellRatio((int)meanHeight);
			browser.setChildrenCellRatio(_cacheChildrenCellRatio);
			browser.setCellRatio(computePrefSelfCellRatio());
			
			int newHeight = (int) (meanHeight + SPACING);
			browser.getLayoutParams().height = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
			// Rescales the ratio to the new height, which is meanHeight plus 8: 0.9 with a mean of
			// 400 becomes about 0.88.
			browser.setChildrenCellRatio(_cacheChildrenCellRatio * (meanHeight / newHeight));
			requestLayout();
		}
		adapter.notifyDataSetChanged();
		browser.requestLayout();
	}
	
	/**
	 * Set some properties of the carrousel
	 */
	public void configure(int fsCellSpacing, int subCellSpacing, int flingVelocity) {
		if (browser != null) {
			browser.setCellSpacing(fsCellSpacing);
			browser.setChildrenCellSpacing(subCellSpacing);
			browser.setVelocity(flingVelocity);
		}
	}
	
	/**
	 * Set some colors to match the general presentation
	 */
	public void adaptForColors(@ColorInt int backgroundColor, @ColorInt int textColor, @ColorInt int accentColor) {
		if (positionTracker != null) {
			positionTracker.setTextColor(textColor);
			
			Drawable progressDrawable = DrawableCompat.wrap(seekBar.getProgressDrawable());
			DrawableCompat.setTint(progressDrawable, textColor);
			
			seekBar.setProgressDrawable(progressDrawable);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				Drawable thumb = DrawableCompat.wrap(seekBar.getThumb());
				DrawableCompat.setTint(thumb, textColor);
				seekBar.setThumb(thumb);
			}
		}
		if (articleNames != null) {
			articleNames._articlesPaint.setColor(textColor);
		}
		// SRC_ATOP keeps the cursor bitmap's alpha shape while painting it in the text colour.
		pagerCursor._cursorPaint.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP));
	}
	
	/**
	 * Restores the default pager height, scrolls every article pager back to its first page, then
	 * returns to the recorded article and page.
	 */
	public void onBarFadeIn() {
		if (browser != null) {
			int newHeight = (int) (meanHeight + SPACING);
			browser.getLayoutParams().height = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
			browser.setChildrenCellRatio(_cacheChildrenCellRatio * (meanHeight / newHeight));
			requestLayout();
			
			for (int i = 0; i < browser.getChildCount(); i++) {
				((DirectionalPager) browser.getChildAt(i)).scrollToColumn(0);
			}
			
			browser.scrollColumnTo(currentArticle, currentPage);
		}
	}
	
	/**
	 * The stored offset is what the cursor and name strips subtract when positioning their
	 * drawing.
	 */
	@Override
	public void onScrollChanged(int column, int offsetInColumn, DirectionalPager source) {
		currentBrowserScroll = offsetInColumn;
		
		if (pagerCursor != null) {
			pagerCursor.onScrollChanged(column, offsetInColumn, source);
		}
		
		if (articleNames != null) {
			articleNames.onScrollChanged(column, offsetInColumn, source);
		}
		
		if (seekBar != null) {
			// Column 4 of 40 fills the format with 5 and 40.
			positionTracker.setText(String.format(positionTrackerString, column + 1, adapter.getColumnCount()));
			if (!ignoreBrowserScrolls) {
				seekBar.setProgress(column);
			}
		}
	}
	
	
	// Article names
	
	class ArticleNames extends View implements DirectionalPager.OnScrollChangeListener {
		
		/**
		 * Starts white; adaptForColors recolours it.
		 */
		TextPaint _articlesPaint = new TextPaint() {
			{
				setColor(Color.WHITE);
				setAntiAlias(true);
			}
		};

		public ArticleNames(Context context) {
			super(context);
			// Padding goes on the side facing the pager: top normally, bottom when reversed.
			_articlesPaint.setTextSize(DensityUtils.dpToPx(12));
			if (!DocumentThumbnailsBrowserView.this.reversed) {
				setPadding(0, SPACING, 0, 0);
			} else {
				setPadding(0, 0, 0, SPACING);
			}
		}
		
		@Override
		public void onScrollChanged(int column, int offsetInColumn, DirectionalPager source) {
			invalidate();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The height is forced to one line of text plus padding, whatever the parent allows.
			int desiredHeight = ((int) _articlesPaint.getFontSpacing()) + getPaddingTop() + getPaddingBottom();
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Draws names from the first visible position up to, but not including, the last
			// visible one.
			for (int i = browser.getFirstVisiblePosition(); i < browser.getLastVisiblePosition(); i++) {
				String name = adapter.getColumnName(i);
				if (!TextUtils.isEmpty(name)) {
					// Names are cut with an ellipsis to the cell width minus 16 px.
					CharSequence truncatedName = TextUtils.ellipsize(name, _articlesPaint, browser.getMeasuredCellSize() - 16, TextUtils.TruncateAt.END);
					int offset = browser.getCellOffset(i) + (browser.getLayoutDirectionCompat() == LayoutDirection.RTL ? browser.getWidth() : 0);
					float measure = _articlesPaint.measureText(truncatedName.toString());
					
					// Centres text on its cell: offset 500, scroll 300, minimum scroll 0, cell 200
					// and text width 60 give x = 500 - 300 + 100 - 30 = 270.
					int x = offset - currentBrowserScroll - browser.getMeasuredMinimumScroll() + (browser.getMeasuredCellSize() / 2) - ((int)measure / 2);
					// ascent is negative, so subtracting it puts the text top at the padding edge.
					canvas.drawText(truncatedName.toString(), x, getPaddingTop() - _articlesPaint.ascent(), _articlesPaint);
				}
			}
		}
	}
	
	
	// HIGHLIGHTER
	
	class BrowserCursor extends View implements DirectionalPager.OnScrollChangeListener, BitmapWrapper.BitmapWrapperListener {
		/**
		 * Marks the current article's cell under the pager, moving with the pager's scroll offset.
		 */
		Drawable _cursorDrawable;
		int _currentDocumentArticleOffset = -1;
		Paint _cursorPaint = new Paint();

		@SuppressWarnings("deprecation")
		public BrowserCursor(Context context) {
			super(context);
			int resId = AppResources.drawable.afdpreader_current_page;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				_cursorDrawable = getResources().getDrawable(resId);
			} else {
				_cursorDrawable = getResources().getDrawable(resId, context.getTheme());
			}
			
			
			if (!reversed) {
				setPadding(0, SPACING, 0, 0);
			} else {
				setPadding(0, 0, 0, SPACING);
			}
			
			// Reads the pager's cell offset, so the cursor must be built after the browser is
			// assigned, as buildUI does.
			updateDocumentArticleOffset(0);
		}
		
		@Override
		public void onScrollChanged(int column, int offsetInColumn, DirectionalPager source) {
			invalidate();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The height is forced to the drawable height plus padding.
			int desiredHeight = _cursorDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Centres the drawable on the current cell: minimum scroll 0, cell 200, drawable 40
			// give 80; with article offset 600 and scroll 400, x is 280.
			int drawPosition = -browser.getMeasuredMinimumScroll() + (browser.getMeasuredCellSize() / 2) - (_cursorDrawable.getIntrinsicWidth() / 2);
			int x = -currentBrowserScroll + _currentDocumentArticleOffset + drawPosition;
			if (!reversed) {
				// The cast requires the cursor resource to be a bitmap drawable.
				canvas.drawBitmap(((BitmapDrawable) _cursorDrawable).getBitmap(), x, getPaddingTop(), _cursorPaint);
			} else {
				canvas.save();
				// When reversed the drawable is rotated 180 degrees about its own centre so it
				// points the other way.
				canvas.rotate(180.0f, x + (_cursorDrawable.getIntrinsicWidth() / 2.0f), getPaddingTop() + (_cursorDrawable.getIntrinsicHeight() / 2.0f));
				canvas.drawBitmap(((BitmapDrawable) _cursorDrawable).getBitmap(), x, getPaddingTop(), _cursorPaint);
				canvas.restore();
			}
		}

		@Override
		public void onValidBitmap(BitmapWrapper wrapper, Bitmap newBitmap) {
			requestLayout();
		}

		@Override
		public void onInvalidBitmap(BitmapWrapper wrapper, Throwable error) {
		}

		/**
		 * Re-reads the pager's cell offset for the article and redraws; it is called again after
		 * layout changes because offsets move with size.
		 */
		public void updateDocumentArticleOffset(int articleIndex) {
			// In right-to-left layout the cell's own offset, shifted by the width, is used as the
			// cell's position.
			_currentDocumentArticleOffset = browser.getCellOffset(articleIndex) + (layoutDirection == LayoutDirection.RTL ? browser.getWidth() : 0);
			invalidate();
		}
	}



	/**
	 * Fresco view showing one thumbnail file, fitted and centred over the default cover
	 * placeholder; a press longer than the tap timeout shades the touched page, and release
	 * navigates to it.
	 */
	protected class AsyncThumbnail extends SimpleDraweeView {
		int _col;
		int _row;
		/**
		 * Number of pages shown side by side in this one image.
		 */
		int _spreadPages;
		/**
		 * Index of this image within a split spread, or -1 when the image holds the whole spread
		 * or a single page.
		 */
		int _uniquePageInSpread;
		/**
		 * Touched page within a spread, or -1 for none; touches on single-page images leave it
		 * unchanged.
		 */
		int _highlightedSpread;
		/**
		 * Maps the image bounds onto the full view rect; rebuilt by updateMatrix on layout
		 * changes.
		 */
		Matrix _transformMatrix = new Matrix();
		RectF _reusableRectA = new RectF();
		RectF _reusableRectB = new RectF();
		float[] _tmpCoords = new float[4];
		
		/**
		 * Set only after the tap timeout, so a quick tap never shows the shade.
		 */
		boolean _hasDown = false;
		Runnable _goDownRunnable = new Runnable() {

			@Override
			public void run() {
				_hasDown = true;
				invalidate();
			}
		};
		

		public AsyncThumbnail(Context context) {
			super(context);
			
			int resId = AppResources.drawable.afdpreader_default_cover;
			Drawable defaultCover = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(resId) : getResources().getDrawable(resId, context.getTheme());
			
			setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources())
				.setPlaceholderImage(defaultCover, ScalingUtils.ScaleType.FIT_CENTER)
				.setFadeDuration(300)
				.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
				.build());
		}
		
		/**
		 * Grid position and spread data are replaced, while the highlight state is left as it was.
		 */
		void reuse(File thumbPath, int col, int row, int spreadPages, int uniquePageInSpread) {
			_col = col;
			_row = row;
			_spreadPages = spreadPages;
			_uniquePageInSpread = uniquePageInSpread;
			setImageURI(Uri.fromFile(thumbPath));
		}
		
		@Override
		public boolean onTouchEvent(@NonNull MotionEvent event) {
			boolean handled = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Find which page of the spread was touched, to highlight it
				if (_spreadPages > 1) {
					_highlightedSpread = -1;
					// The image's bounds are in view coordinates (fitted and centred), so the touch
					// is taken from their top left corner before comparing it against them.
					getHierarchy().getActualImageBounds(_reusableRectA);
					_tmpCoords[0] = event.getX() - _reusableRectA.left;
					_tmpCoords[1] = event.getY() - _reusableRectA.top;
					int actualWidth = (int) _reusableRectA.width();
					if (_tmpCoords[0] > 0 && _tmpCoords[0] < actualWidth && _tmpCoords[1] > 0 && _tmpCoords[1] < _reusableRectA.height()) {
						_highlightedSpread = (int) (_tmpCoords[0] / (actualWidth / (float) _spreadPages));
					}
				}
				postDelayed(_goDownRunnable, ViewConfiguration.getTapTimeout());
				handled = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				_hasDown = false;
				removeCallbacks(_goDownRunnable);
				// A whole multi-page spread navigates to the touched page (possibly -1), a split
				// part to its own index, and anything else to the plain page.
				if (_uniquePageInSpread == -1 && _spreadPages > 1) {
					implementation.goToPageInSpreadInArticle(_col, _row, _highlightedSpread);
				} else if (_uniquePageInSpread != -1) {
					implementation.goToPageInSpreadInArticle(_col, _row, _uniquePageInSpread);
				} else {
					implementation.goToPageInArticle(_col, _row);
				}
				invalidate();
				handled = true;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				_hasDown = false;
				removeCallbacks(_goDownRunnable);
				invalidate();
				handled = true;
			}
			// Down, up and cancel are always handled here; other actions go to the superclass.
			return handled || super.onTouchEvent(event);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (_hasDown && _highlightedSpread != -1) {
				getHierarchy().getActualImageBounds(_reusableRectA);
				_transformMatrix.mapRect(_reusableRectB, _reusableRectA);
				
				
				if (_spreadPages == 1) {
					canvas.drawRect(_reusableRectB, _asyncSharedPaint);
				} else {
					float width = _reusableRectB.width();
					// Shades one page's share: width 400, 2 pages and page 1 give left + 200 to
					// left + 400, truncated to whole pixels.
					float left = _reusableRectB.left + (int) ((width / _spreadPages) * _highlightedSpread);
					float right = _reusableRectB.left + (int) ((width / _spreadPages) * (_highlightedSpread + 1));
					canvas.drawRect(left, _reusableRectB.top, right, _reusableRectB.bottom, _asyncSharedPaint);
				}
			}
		}
		
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (changed) {
				updateMatrix();
			}
		}
		
		private void updateMatrix() {
			getHierarchy().getActualImageBounds(_reusableRectA);
			// Scale-to-fit CENTER from the image bounds to the view's full rect.
			_reusableRectB.set(0.0f, 0.0f, (float)getWidth(), (float)getHeight());
			
			_transformMatrix.setRectToRect(_reusableRectA, _reusableRectB, Matrix.ScaleToFit.CENTER);
		}
	}
	/**
	 * One half-transparent black paint shared by every thumbnail's shade.
	 */
	private Paint _asyncSharedPaint = new Paint() {
		{
			setColor(0x80000000);
		}
	};
	
	/**
	 * Cell container: a spec with ';' lists images shown side by side with equal weight, otherwise
	 * one image fills it.
	 */
	protected class AsyncThumbnailConcat extends LinearLayout {
		public AsyncThumbnailConcat(Context context) {
			super(context);
		}
		
		public void reuse(String thumbspec, int col, int row, int spreadPages) {
			if (thumbspec.contains(";")) {
				String[] bits = thumbspec.split(";");
				// Grows the children to the number of parts; surplus children are hidden and
				// temporarily detached rather than removed, so a later spec can reuse them.
				for (int i = getChildCount(); i < bits.length; i++) {
					addView();
				}
				for (int i = bits.length; i < getChildCount(); i++) {
					getChildAt(i).setVisibility(GONE);
					getChildAt(i).onStartTemporaryDetach();
				}
				// Each part gets one page and its own index, so tapping it navigates to that page
				// of the spread.
				for (int i = 0; i < bits.length; i++) {
					getChildAt(i).setVisibility(VISIBLE);
					getChildAt(i).onFinishTemporaryDetach();
					((AsyncThumbnail) getChildAt(i)).reuse(new File(bits[i]), col, row, 1, i);
				}
			} else {
				// A single path uses the first child only and passes the spread count through with
				// -1 as its index.
				if (getChildCount() == 0) {
					addView();
				} else if (getChildCount() > 1) {
					for (int i = 1; i < getChildCount(); i++) {
						getChildAt(i).setVisibility(GONE);
						getChildAt(i).onStartTemporaryDetach();
					}
				}
				getChildAt(0).onFinishTemporaryDetach();
				getChildAt(0).setVisibility(VISIBLE);
				((AsyncThumbnail) getChildAt(0)).reuse(new File(thumbspec), col, row, spreadPages, -1);
			}
		}

		/**
		 * Each added thumbnail fills the cell with equal weight 1.
		 */
		public void addView() {
			AsyncThumbnail asyncThumbnail = new AsyncThumbnail(getContext());
			asyncThumbnail.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			addView(asyncThumbnail);
		}
	}
	
	
	// ADAPTER
	
	class DocumentThumbnailsAdapter extends Directional2DPager.DataSetAdapterBase {

		/**
		 * In linear paging mode the column is mapped to an index pair whose first value is the
		 * article.
		 */
		public String getColumnName(int position) {
			int[] index;
			if (!implementation.isDocumentInLinearPagingMode()) {
				index = new int[] { position };
			} else {
				index = implementation.getPagerIndexOfLinearPageIndex(position);
			}
			return implementation.getArticleName(index[0]);
		}
		
		@Override
		public View getView(int col, int row, View _recycled, ViewGroup parent) {
			// Outside linear mode the column and row are the article and page; in linear mode the
			// column alone maps to that pair and the row is ignored.
			int[] index;
			if (!implementation.isDocumentInLinearPagingMode()) {
				index = new int[] { col, row };
			} else {
				index = implementation.getPagerIndexOfLinearPageIndex(col);
			}
			String thumbPath = implementation.getPageThumbPath(index[0], index[1]);
			// A page that is not a spread counts as one page.
			int spread = implementation.isSpread(index[0], index[1]) ? implementation.getSpreadPageCount(index[0], index[1]) : 1;
			// The cast expects recycled views to be containers built by this adapter.
			AsyncThumbnailConcat root = (AsyncThumbnailConcat) _recycled;
			
			if (root == null) {
				root = new AsyncThumbnailConcat(getContext());
			}
			
			root.reuse(thumbPath, index[0], index[1], spread);
			
			return root;
		}

		@Override
		public int getColumnCount() {
			// Linear mode adds countVerticalPages to the article count.
			return !implementation.isDocumentInLinearPagingMode() ?
					implementation.getArticleCount() :
					implementation.getArticleCount() + implementation.countVerticalPages();
		}

		@Override
		public int getRowCount(int column) {
			// Linear mode has one row per column.
			return !implementation.isDocumentInLinearPagingMode() ?
					implementation.getArticlePageCount(column) :
					1;
		}
	}
}
