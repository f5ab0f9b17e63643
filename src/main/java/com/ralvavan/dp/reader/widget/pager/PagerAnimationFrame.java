/*
 * Plays a one-shot, non-interactive scroll through page thumbnails between two reading positions
 * of an AVEDocument. The constructor turns the start and end positions into PagePosition objects.
 * FrameAdapter then uses PageIterator to collect the PageItems between them, shortening long runs,
 * and binds each one to an AsyncThumbnail or, when an image path holds ';', to an
 * AsyncConcatSpreadThumbnail. onMeasure sizes the pager from the adapter's edge item, either
 * padding it or, for a spread wider than the view, setting a cell ratio and spreadOffset. On the
 * first layout the pager jumps to the start offset, then smooth-scrolls to the end offset and
 * reports start and end to the listener, which must be set before then.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.framework.utils.view.LayoutDirectionUtils;
import com.ralvavan.framework.utils.widgets.directionalpager.DirectionalPager;
import com.ralvavan.utils.DeviceUtils;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressLint("ViewConstructor")
public class PagerAnimationFrame extends DirectionalPager {

    /**
     * Positions are given as article, page and index in spread. A value of -1 for the finish page
     * or for either spread index means unspecified. Pages of one article scroll vertically and
     * different articles scroll horizontally.
     */
    public PagerAnimationFrame(Context context, AVEDocument document, int articleInitPosition, int pageInitPosition, int pageInitIndexInSpread, int articleFinishPosition, int pageFinishPosition, int pageFinishInSpread) {
        super(context);

        setRecycleBin(new DirectionalPager.RecycleBin());
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        if (articleInitPosition == articleFinishPosition)
            setOrientation(Orientation.VERTICAL, false, false);
        else
            setOrientation(Orientation.HORIZONTAL, false, false);

        setCellSpacing(4);
        setScrollEnabled(false);

        // Replaces the inherited scroller field with an OverScroller that eases in and out.
        scroller = new OverScroller(context, new AccelerateDecelerateInterpolator());
        initialPage = pageInitIndexInSpread;
        this.document = document;

        // -1 selects the first page of the finish article, and the page is fetched only after this
        // normalization.
        if (pageFinishPosition == -1) {
            pageFinishPosition = 0;
        }
        Page finishPage = document.getPage(context, articleFinishPosition, pageFinishPosition);
        // An unspecified start index in a spread becomes 0; initialPage has already kept the raw
        // value.
        if (pageInitIndexInSpread == -1) {
            pageInitIndexInSpread = 0;
        }

        // Index inside the finishing spread used when none is given: its last page, or the first one depending on direction and reading mode
        int defaultFinishInSpread = isSpread(finishPage) ? ((Spread) finishPage).getPages().size() - 1 : 0;
        // The last index stays only for right-to-left moves that go forward or stay in one
        // article, and for left-to-right moves that go backward; the other cases use 0. Example:
        // left to right from article 5 back to article 2, with a two-page finish spread, gives 1.
        if (document.isRightToLeftMode()) {
            if (articleInitPosition > articleFinishPosition) {
                defaultFinishInSpread = 0;
            }
        } else if (articleInitPosition <= articleFinishPosition) {
            defaultFinishInSpread = 0;
        }

        PagePosition from = new PagePosition(articleInitPosition, pageInitPosition, pageInitIndexInSpread);
        PagePosition to = new PagePosition(articleFinishPosition, pageFinishPosition, (pageFinishInSpread == -1) ? defaultFinishInSpread : pageFinishInSpread);

        // The adapter lists items in ascending order either way, so reversed makes getStartIndex
        // use the last item and getEndIndex the first.
        reversed = from.compareTo(to) > 0;

        setLayoutDirectionCompat(
                document.isRightToLeftMode()
                        ? LayoutDirectionUtils.LayoutDirection.RTL
                        : LayoutDirectionUtils.LayoutDirection.LTR
        );

        // The adapter is stored in the field before the first measure, since onMeasure and
        // onLayout read it.
        setAdapter(adapter = new FrameAdapter(from, to, document.isRightToLeftMode()));

    }

    public void setAnimationListener(Animation.AnimationListener animationListener){
        this.animationListener = animationListener;
    }

    /**
     * Consumes every touch so the pager cannot be dragged while it animates.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return true;
    }

    Animation.AnimationListener animationListener;

    /**
     * Forces an exact size, then fits the edge item's size (its spread's size if it has one)
     * inside the view with one scale, the smaller of the width and height ratios. Example: a
     * 2000x1000 view and a 1000x1000 page give scale min(2, 1) = 1, w = 1000, and 500 pixels of
     * padding on the left and right.
     */
    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int heigth = MeasureSpec.getSize(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heigth, MeasureSpec.EXACTLY));

        PageItem item = adapter.getEdgeItem();
        Constants.Size size = item.spread != null ? item.spread.getSize() : item.page.getSize();

        float scale = (float) width / (float) size.width;
        float scaleby = (float) heigth / (float) size.height;
        scale = Math.min(scaleby, scale);

        int w = (int) (size.width * scale);
        int h = (int) (size.height * scale);

        boolean padding = true;
        if (item.spread != null && item.page != null) {
            // The spread test uses only the height scale. Example: width 1080, height 1200, page
            // 600x800 and spread 1200x800 give scaleby 1.5, pageSize 900 and spreadW 1800, so
            // spreadOffset is (1080 - 900) / 2 = 90 and the cell ratio is 900 / 1080.
            int pageSize = (int) (item.page.getSize().width * scaleby);
            int spreadW = (int) (item.spread.getSize().width * scaleby);
            // A spread wider than the view: each cell shows a single page, centered by an offset
            if (width > 0 && spreadW > width && pageSize < width) {
                spreadOffset = (width - pageSize) / 2;
                setCellRatio((float) pageSize / (float) width);
                padding = false;
            }
        }

        // Otherwise the fitted item is centered with equal padding: left and right when it fits
        // the width, top and bottom when it does not.
        if (padding) {
            if (w <= width) {
                int padding2 = (width - w) / 2;
                setPadding(padding2, 0, padding2, 0);
            } else {
                int padding2 = (heigth - h) / 2;
                setPadding(0, padding2, 0, padding2);
            }
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
    }

    boolean reversed = false;
    /**
     * Makes onLayout start the animation once, on the first layout only.
     */
    boolean animationStarted = false;
    /**
     * -1 means no offset. onMeasure sets it when each cell shows one page of a wider spread, and
     * the start and end indexes then shift by it.
     */
    int spreadOffset = -1;
    int initialPage;
    /**
     * Read by PagePosition.getPageItem to resolve positions into pages.
     */
    AVEDocument document;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!animationStarted){
            // Jumps to the start item at once so the first frame already shows it.
            scrollToOffset(adapter.getStartIndex());

            // The scroll starts 50 ms later. The listener must be set by then, since both
            // callbacks are invoked on it.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The background is black during the scroll and transparent once the end
                    // runnable runs.
                    setBackgroundColor(Color.BLACK);

                    animationListener.onAnimationStart(null);
                    final int target = adapter.getEndIndex();
                    // The duration is 100 ms per item, so 7 items scroll for 700 ms.
                    smoothScrollToOffset(target, getAdapter().getCount() * 100, new Runnable() {
                        @Override
                        public void run() {
                            setBackgroundColor(Color.TRANSPARENT);
                            animationListener.onAnimationEnd(null);
                        }
                    });
                }
            }, 50);

            animationStarted = true;
        }
    }

    /**
     * A page to show and, when that page was taken out of a multi-page spread, the spread it came
     * from; spread is null for whole pages.
     */
    static class PageItem {
        Page page;
        Spread spread;

        public PageItem(final Page page, final Spread spread) {
            this.page = page;
            this.spread = spread;
        }
    }

    /**
     * A reading position made of article, page within the article and page index within a spread.
     * PageIterator advances a copy of it field by field.
     */
    protected class PagePosition implements Comparable {
        int article = 0, page = 0, spreadPage;

        public PagePosition(final int a, final int p, final int sp) {
            article = a;
            page = p;
            spreadPage = sp;
        }

        @Override
        public int compareTo(final Object another) {
            return compareTo((PagePosition) another);
        }

        // Orders by article, then page, then index in the spread
        public int compareTo(@NonNull PagePosition another) {
            // The weights of 1000000 and 1000 keep this order only while page and spreadPage
            // differences stay below 1000. Example: (1, 0, 0) against (0, 999, 1) gives 1000000 -
            // 999000 - 1 = 999, so the first position is later.
            return (article - another.article) * 1000000 + (page - another.page) * 1000 + (spreadPage - another.spreadPage);
        }

        /**
         * With forceSinglePage and a spread of more than one page, returns the page at spreadPage
         * together with the spread, so spreadPage must be a valid index there. Otherwise it
         * returns the whole page, spread or not, with no spread.
         */
        public PageItem getPageItem(boolean forceSinglePage) {
            Page p = document.getPage(getContext(), article, page);
            PageItem item;
            if (forceSinglePage && isSpread(p)) {
                Spread spread = (Spread) p;
                item = spread.getPages().size() > 0 ? new PageItem(spread.getPages().get(spreadPage), spread) : new PageItem(spread, null);
            } else {
                item = new PageItem(p, null);
            }

            return item;
        }

        /**
         * The iterator advances a copy so that start and the caller's positions stay unchanged.
         */
        public PagePosition copy() {
            return new PagePosition(article, page, spreadPage);
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        @Override
        public String toString() {
            return "Position[" + article + ", " + page + ", " + spreadPage + "]";
        }
    }

    /**
     * Walks from the lower to the higher of two positions, in whichever order they are passed, and
     * produces the PageItems to animate through. Within one article it steps through pages. Across
     * articles it steps through articles and, in portrait, also through the pages of each spread:
     * upward left to right, downward right to left. Ranges longer than six steps keep only the
     * first three and last four.
     */
    protected class PageIterator implements Iterator {
        PagePosition start, end, current;
        boolean rightToLeft, inPortrait, swapped;

        public PageIterator(final PagePosition from, final PagePosition to, final boolean inPortrait, boolean rightToLeft) {
            if (from.compareTo(to) < 0) {
                start = from;
                end = to;
            } else {
                end = from;
                start = to;
                swapped = true;
            }
            this.rightToLeft = rightToLeft;
            this.inPortrait = inPortrait;
            current = start.copy();

            // Portrait right-to-left walks spread indexes downward. Both flags reduce to
            // start.spreadPage being 0: such a start is kept, and any other start index is
            // replaced by the last index of its spread.
            if (inPortrait && rightToLeft) {
                boolean startRTL = from.compareTo(to) < 0;
                boolean notFirstPageFromSpread = startRTL && from.spreadPage == 0;
                boolean notLastPageFromSpread = !startRTL && to.spreadPage == 0;

                if (!(notFirstPageFromSpread || notLastPageFromSpread)) {
                    Page page = current.getPageItem(false).page;
                    if (isSpread(page)) {
                        current.spreadPage = ((Spread) page).getPages().size() - 1;
                    }
                }
            }
        }

        private boolean isSameArticle() {
            return start.article == end.article;
        }

        /**
         * Returns the item at current, then advances current; in portrait a spread yields the
         * single page at current.spreadPage. Within one article, spreadPage keeps its start value
         * for every page.
         */
        public PageItem nextItem() {
            PageItem r = current.getPageItem(inPortrait);
            if (isSameArticle()) {
                current.page++;
                // Long ranges are shortened: after three steps jump to three before the end
                if (Math.abs(end.page - start.page) > 6 && Math.abs(current.page - start.page) == 3) {
                    // Example: pages 0 to 20 yield 0, 1 and 2; when current reaches 3 it jumps to
                    // 17, and 17, 18, 19 and 20 follow, seven items in all.
                    current.page = (end.page - 3);
                }
            } else {
                // Across articles in portrait, a spread is walked page by page. Left to right
                // counts up and moves to the next article past the last index. Right to left
                // counts down and, below 0, moves to the next article, starting at the last index
                // of that article's spread.
                if (inPortrait && r.spread != null) {
                    if (!rightToLeft) {
                        current.spreadPage++;
                        if (current.spreadPage >= r.spread.getPages().size()) {
                            current.article++;
                            current.spreadPage = 0;
                        }
                    } else {
                        current.spreadPage--;
                        if (current.spreadPage < 0) {
                            current.article++;
                            current.page = (current.article == end.article) ? end.page : 0;
                            current.spreadPage = 0;
                            Page page = current.getPageItem(false).page;
                            if (isSpread(page)) {
                                current.spreadPage = ((Spread) page).getPages().size() - 1;
                            }
                        }
                    }
                } else {
                    // Landscape items, and portrait whole pages, step one article per item;
                    // spreadPage becomes the new page's last index when that page is a spread.
                    current.article++;
                    current.page = (current.article == end.article) ? end.page : 0;
                    current.spreadPage = 0;
                    Page page = current.getPageItem(false).page;
                    if (isSpread(page)) {
                        current.spreadPage = ((Spread) page).getPages().size() - 1;
                    }
                }
                // The same shortening applies to articles: going from article 0 to 10, the items
                // come from articles 0, 1, 2, 7, 8, 9 and 10.
                if (Math.abs(end.article - start.article) > 6 && Math.abs(current.article - start.article) == 3) {
                    current.article = (end.article - 3);
                }

                // The page inside each new article is 0, except in the end article, where it is
                // end.page.
                if (current.article == end.article) {
                    current.page = end.page;
                } else {
                    current.page = 0;
                }
            }
            return r;
        }

        @Override
        public boolean hasNext() {
            boolean hasNext = false;
            if (isSameArticle()) {
                hasNext = current.page <= end.page;
            } else {
                if (inPortrait && rightToLeft) {
                    if (current.article == end.article) {
                        hasNext = current.spreadPage >= end.spreadPage;
                    } else {
                        hasNext = current.article <= end.article;
                    }
                } else
                if (inPortrait) {
                    if (current.article == end.article) {
                        hasNext = current.spreadPage <= end.spreadPage;
                    } else {
                        hasNext = current.article <= end.article;
                    }
                } else {
                    hasNext = current.article <= end.article;
                }
            }
            return hasNext;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("You can't delete page from the model with this iterator..");
        }

        @Override
        public Object next() {
            return nextItem();
        }
    }

    FrameAdapter adapter;

    /**
     * Prefers the thumbnail path and falls back to the preview path when that is null or empty;
     * returns null for a null page.
     */
    private static String getPagePath(Page pager) {
        String pathToShow = null;
        if (pager != null) {
            pathToShow = pager.getThumbnailFilePath();
            if (TextUtils.isEmpty(pathToShow)) {
                pathToShow = pager.getPreviewFilePath();
            }
        }
        return pathToShow;
    }

    /**
     * A Spread holding only one page counts as a plain page here.
     */
    private static boolean isSpread(Page p) {
        return p instanceof Spread && ((Spread) p).getPages().size() > 1;
    }

    // Whether the path is set and contains the ';' separator
    private static boolean isConcatPath(String path) {
        return path != null && path.contains(";");
    }

    /**
     * Holds the PageItems from PageIterator in ascending order and maps them to cells. It also
     * locates the start, end and edge items used for measuring and scrolling.
     */
    private class FrameAdapter extends BaseAdapter {
        List<PageItem> items = new ArrayList<>();
        boolean useConcatView = false;

        public FrameAdapter(final PagePosition from, final PagePosition to, boolean rightToLeft) {
            boolean inPortrait = DeviceUtils.isInPortrait(getContext());

            // In landscape, an end position whose path holds ';' selects the concatenating view.
            // The loop below also sets the flag, in any orientation, when a collected item's path
            // holds ';'. One flag applies to every cell.
            useConcatView = !inPortrait && (
                    isConcatPath(getPagePath(from.getPageItem(false).page))
                            || isConcatPath(getPagePath(to.getPageItem(false).page)));

            PageIterator it = new PageIterator(from, to, inPortrait, rightToLeft);
            while (it.hasNext()) {
                PageItem item = it.nextItem();
                items.add(item);
                String path = getPagePath(item.page);
                useConcatView = useConcatView || path != null && path.contains(";");
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // PageItem does not override hashCode, so ids follow object identity.
            return items.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PageItem item = (PageItem) getItem(position);
            View view = convertView;
            // A recycled view is reused as it is, since the view kind is fixed for the whole
            // adapter; bind replaces its content.
            if (view == null) {
                if (useConcatView) {
                    view = new AsyncConcatSpreadThumbnail(getContext());
                } else {
                    view = new AsyncThumbnail(getContext());
                }
            }
            ((ItemView) view).bind(item);
            return view;
        }

        /**
         * Uses the offset of the first item, or of the last when reversed. With a spreadOffset and
         * an edge item from a spread, a start on page 0 of a spread moves forward by the offset
         * and any other index moves back. Example: offset 90 and a left page at offset 1000 give
         * 1090.
         */
        public int getStartIndex() {
            int p = reversed ? getCount() - 1 : 0;
            int index = getOffsetForPosition(p);
            if (spreadOffset != -1){
                PageItem item = (PageItem)getItem(p);
                if (getEdgeItem().spread != null){
                    if (PagerAnimationFrame.isSpread(item.spread)){
                        boolean next = item.page.getIndexInSpread() == 0;
                        index = next ? index + spreadOffset : index - spreadOffset;
                    }
                }
            }
            return index;
        }

        /**
         * Mirrors getStartIndex for the other end, except that page 1 of a spread moves back by
         * spreadOffset and any other index moves forward.
         */
        public int getEndIndex() {
            int p = reversed ? 0 : getCount() - 1;
            int index = getOffsetForPosition(p);
            if (spreadOffset != -1){
                PageItem item = (PageItem) getItem(p);
                if (getEdgeItem() != null){
                    if (PagerAnimationFrame.isSpread(item.spread)){
                        boolean next = item.page.getIndexInSpread() == 1;
                        index = next ? index - spreadOffset : index + spreadOffset;
                    }
                }
            }
            return index;
        }

        /**
         * Chooses the item whose size drives onMeasure. It takes the first item, then the last,
         * that came from a multi-page spread; then the first, then the last, that is itself one;
         * then the first such item among indexes 1 to count-3; and the first item if none matches.
         * The adapter must hold at least one item.
         */
        public PageItem getEdgeItem(){
            PageItem first = (PageItem) getItem(0);
            PageItem last = (PageItem) getItem(getCount() - 1);

            PageItem target = last;
            if (first.spread != null && PagerAnimationFrame.isSpread(first.spread)){
                target = first;
            } else if (last.spread != null && PagerAnimationFrame.isSpread(last.spread)) {
                target = last;
            } else if (PagerAnimationFrame.isSpread(first.page)) {
                target = first;
            } else if (PagerAnimationFrame.isSpread(last.page)) {
                target = last;
            } else {
                target = first;
                int size = getCount() - 2;
                for (int i = 1; i <size; i++){
                    target = (PageItem) getItem(i);
                    if ((target.spread != null && PagerAnimationFrame.isSpread(target.spread) || PagerAnimationFrame.isSpread(target.page))){
                        break;
                    } else {
                        target = first;
                    }
                }

            }
            return target;
        }
    }


    /**
     * Cell views implement bind so that FrameAdapter can rebind recycled views.
     */
    static interface ItemView {
        void bind(final PageItem item);
    }

    /**
     * Shows one PageItem as an image loaded from its file path through Fresco, with a default
     * cover as placeholder.
     */
    protected static class AsyncThumbnail extends SimpleDraweeView implements ItemView {
        PageItem item;



        public AsyncThumbnail(final Context context) {
            this(context, null);
        }

        /**
         * END and START map to the matching Fresco fit; every other value falls back to
         * FIT_CENTER.
         */
        ScalingUtils.ScaleType mapScaleType(ScaleToFit scaleToFit){
            ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.FIT_CENTER;
            switch (scaleToFit) {
                case END:
                    scaleType = ScalingUtils.ScaleType.FIT_END;
                    break;
                case START:
                    scaleType = ScalingUtils.ScaleType.FIT_START;
            }
            return scaleType;
        }

        /**
         * A null scaleToFit uses FIT_CENTER, and the one-argument constructor passes null. A fade
         * duration of 0 shows images at once.
         */
        public AsyncThumbnail(final Context context, final ScaleToFit scaleToFit) {
            super(context);

            Drawable defaultCover;
            // The themed getDrawable overload exists only from API 21, so older versions use the
            // overload without a theme.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                defaultCover =  getResources().getDrawable(R.drawable.afdpreader_default_cover);
            } else {
                defaultCover = getResources().getDrawable(R.drawable.afdpreader_default_cover, context.getTheme());
            }
            ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.FIT_CENTER;
            if (scaleToFit != null){
                scaleType = mapScaleType(scaleToFit);
            }
            setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources()).setPlaceholderImage(defaultCover, scaleType).setFadeDuration(0).setActualImageScaleType(scaleType).build());
        }


        @Override
        public void bind(PageItem item) {
            // Reset first, because a recycled view may still carry the focus crop from an earlier
            // spread item.
            getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            this.item = item;
            String path = null;
            // A concatenated spread path is not cropped; the page's own path is used instead.
            if (item.spread != null){
                path = getPagePath(item.spread);
                if (isConcatPath(path)){
                    path = getPagePath(item.page);
                } else {
                    // Crop the spread image around the column of this page
                    getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP);
                    // The focus x is the center of the page's column. Example: page index 1 of a
                    // two-page spread gives 0.5 / 2 + 1 * 0.5 = 0.75.
                    int index = item.spread.getIndexForPage(item.page);
                    float pageSize = 1f / (float) item.spread.getPages().size();
                    getHierarchy().setActualImageFocusPoint(new PointF(pageSize / 2 + index * pageSize, 0.5f));
                }
            } else {
                path = getPagePath(item.page);
            }
            // An empty or null path clears the image so that the placeholder shows.
            if (!TextUtils.isEmpty(path)) {
                setImageURI(Uri.fromFile(new File(path)));
            } else {
                setImageURI((Uri) null);
            }
        }
    }

    /**
     * Shows a page as a centered row of AsyncThumbnail children, one per page of a Spread, so that
     * a spread stored as separate images appears side by side.
     */
    protected static class AsyncConcatSpreadThumbnail extends LinearLayout implements ItemView {

        public AsyncConcatSpreadThumbnail(final Context context) {
            super(context);
            setGravity(Gravity.CENTER);
        }

        @Override
        public void bind(PageItem item) {
            // Each page of a Spread is bound to one child. A plain page is bound to the first child.
            List<Page> pages = item.page instanceof Spread
                    ? ((Spread) item.page).getPages()
                    : Collections.singletonList(item.page);

            // Only missing children are created, and each child's fit is fixed when it is created.
            // In a multi-page row the first child is aligned to its end and later ones to their
            // start, so two pages meet at the seam; a single page is centered. Each child gets
            // weight 1 and fills the row.
            for (int i = getChildCount(); i < pages.size(); i++) {
                ScaleToFit fit = pages.size() > 1
                        ? (i == 0
                        ? ScaleToFit.END
                        : ScaleToFit.START)
                        : ScaleToFit.CENTER;

                AsyncThumbnail view = new AsyncThumbnail(getContext(), fit);
                view.setLayoutParams(new LayoutParams(-1, -1, 1));
                addView(view);
            }

            // Children left over from a larger earlier bind are hidden, not removed.
            for (int i = pages.size(); i < getChildCount(); i++) {
                getChildAt(i).setVisibility(View.GONE);
            }

            // Each visible child is bound to a PageItem without a spread, so it loads its page's
            // own path.
            for (int i = 0; i < pages.size(); i++) {
                AsyncThumbnail view = (AsyncThumbnail) getChildAt(i);
                view.setVisibility(View.VISIBLE);
                PageItem pageItem = new PageItem(pages.get(i), null);
                view.bind(pageItem);
            }
        }
    }
}
