/*
 * Builds a sliding side panel with two paged tabs, a bookmarks grid and an annotations list, plus
 * a search field, a switch for quick action buttons and pull-to-refresh on every list and empty
 * view. Each user action goes to _impl: the switch to displayQuickActionButtons, each search edit
 * to search, a pull to synchronize on a background task, and an item tap to process. The listeners
 * call _impl with no null check, so a view made with the context-only constructor needs
 * setAnnotationImpl before the user touches it. setColors recolors the refresh spinners, search
 * field, tabs and switch from a base and a highlight color.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;

import com.android.view.SlidingTabLayout;
import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.framework.utils.view.ViewUtils;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;

public class AnnotationView extends SlidingView {

    /**
     * Receives every user action from this panel; stays null after the context-only constructor
     * until setAnnotationImpl assigns it.
     */
    protected AnnotationBar.AnnotationBarImplementation _impl;
    protected SlidingTabLayout _slidingTabLayout;
    protected Switch _activateQuickActionButton;
    protected GridView _bookmarksListView;
    protected ListView _listView;
    protected SwipeRefreshLayout _swipeRefreshLayoutBookmarks;
    protected SwipeRefreshLayout _swipeRefreshLayoutAnnotations;
    /**
     * The two empty layouts serve as the lists' empty views, so pulling to refresh still works
     * when a list has no items.
     */
    protected SwipeRefreshLayout _emptySwipeRefreshLayoutAnnotations;
    protected SwipeRefreshLayout _emptySwipeRefreshLayoutBookmarks;

    protected EditText _searchEditText;

    /**
     * Non-null only while a synchronization runs; both refresh listeners check it so at most one
     * runs at once, and onPostExecute clears it on the UI thread.
     */
    protected AsyncTask<Object, Object, Object> _taskRefreshing;

    public AnnotationView(Context context, AnnotationBar.AnnotationBarImplementation impl) {
        super(context);

        this._impl = impl;

        buildUI(context);
    }

    /**
     * Leaves _impl null; setAnnotationImpl must follow before any listener fires.
     */
    public AnnotationView(Context context) {
        super(context);

        buildUI(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void buildUI(Context context) {
        // Inflated with attachToRoot false, then handed to setContentView so the sliding container
        // places it itself.
        _contentView =
                LayoutInflater.from(context)
                        .inflate(
                                AppResources.layout.afdpreader_layout_list_annotations_bookmarks, this, false);

        setContentView(_contentView);
        setSlidingSide(5);

        _slidingTabLayout = (SlidingTabLayout) _contentView.findViewById(AppResources.id.sliding_tabs);
        ViewPager viewPager = (ViewPager) _contentView.findViewById(AppResources.id.viewpager);

        // Pages are not created here: instantiateItem returns views that already exist in the
        // inflated layout, found by id through this panel's findViewById.
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // Two pages, bookmarks at position 0 and annotations at position 1; getPageTitle
                // and instantiateItem must use the same order.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                String res = null;

                switch (position) {
                    case 0:
                        res = getResources().getString(AppResources.string.bookmarks);
                        break;
                    case 1:
                        res = getResources().getString(AppResources.string.annotations);
                        break;
                }
                return res;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                int res = 0;

                switch (position) {
                    case 0:
                        res = AppResources.id.bookmarksTab;
                        break;
                    case 1:
                        res = AppResources.id.notesTab;
                        break;
                }

                return findViewById(res);
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the page view itself, so an identity check is enough.
                return o instanceof View && view == o;
            }
        };

        // Bind the tabs to the ViewPager
        viewPager.setAdapter(adapter);
        // The adapter is set first because the tab strip reads page titles from it when bound.
        _slidingTabLayout.setViewPager(viewPager);

        _activateQuickActionButton = (Switch) _contentView.findViewById(AppResources.id.button_display_quick_action_button);
        _activateQuickActionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Called for user toggles and also when setAnnotationImpl changes the checked
                // state.
                _impl.displayQuickActionButtons(isChecked);
            }
        });

        _bookmarksListView = (GridView) _contentView.findViewById(AppResources.id.list_bookmarks);
        _listView = (ListView) _contentView.findViewById(AppResources.id.list_notes_annotations);

        // Starts a sync only when none is running; a second pull meanwhile starts nothing, and its
        // spinner stops when the running task finishes.
        SwipeRefreshLayout.OnRefreshListener bookmarkRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (_taskRefreshing == null) {
                    _taskRefreshing = new AsyncTask<Object, Object, Object>() {

                        @Override
                        protected Object doInBackground(Object... params) {
                            try {
                                // Runs off the UI thread; any exception is printed and swallowed,
                                // so onPostExecute still runs and the spinners stop.
                                _impl.synchronize();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);

                            // All four spinners are cleared because a pull on any of them may have
                            // started this sync or been ignored while it ran.
                            _swipeRefreshLayoutBookmarks.setRefreshing(false);
                            _emptySwipeRefreshLayoutBookmarks.setRefreshing(false);
                            _swipeRefreshLayoutAnnotations.setRefreshing(false);
                            _emptySwipeRefreshLayoutAnnotations.setRefreshing(false);

                            // Cleared last so the next pull can start a new task.
                            _taskRefreshing = null;
                        }
                    };
                    _taskRefreshing.execute();
                }
            }
        };

        // Same behavior as the bookmark listener; only the order in which spinners are cleared
        // differs.
        SwipeRefreshLayout.OnRefreshListener annotationsRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (_taskRefreshing == null) {
                    _taskRefreshing = new AsyncTask<Object, Object, Object>() {

                        @Override
                        protected Object doInBackground(Object... params) {
                            try {
                                _impl.synchronize();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);

                            _swipeRefreshLayoutAnnotations.setRefreshing(false);
                            _emptySwipeRefreshLayoutAnnotations.setRefreshing(false);
                            _swipeRefreshLayoutBookmarks.setRefreshing(false);
                            _emptySwipeRefreshLayoutBookmarks.setRefreshing(false);
                            _taskRefreshing = null;
                        }
                    };

                    _taskRefreshing.execute();
                }
            }
        };

        // The listeners above read these fields only when a refresh runs, so looking up the
        // layouts after building the listeners is fine.
        _swipeRefreshLayoutBookmarks = (SwipeRefreshLayout) _contentView.findViewById(AppResources.id.swipe_container_bookmark);
        _swipeRefreshLayoutAnnotations = (SwipeRefreshLayout) _contentView.findViewById(AppResources.id.swipe_container_annotations);
        _emptySwipeRefreshLayoutAnnotations = (SwipeRefreshLayout) _contentView.findViewById(AppResources.id.empty_annotations_layout);
        _emptySwipeRefreshLayoutBookmarks = (SwipeRefreshLayout) _contentView.findViewById(AppResources.id.empty_bookmarks_layout);

        _swipeRefreshLayoutAnnotations.setOnRefreshListener(annotationsRefreshListener);
        _emptySwipeRefreshLayoutAnnotations.setOnRefreshListener(annotationsRefreshListener);

        _swipeRefreshLayoutBookmarks.setOnRefreshListener(bookmarkRefreshListener);
        _emptySwipeRefreshLayoutBookmarks.setOnRefreshListener(bookmarkRefreshListener);

        // The true argument makes both child animations share one interpolator.
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);

        // Each grid item slides down from one of its own heights above its place while fading in.
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(100);
        set.addAnimation(animation);

        // The 0.5 delay is a fraction of the set's 100 ms duration, so each next grid item starts
        // about 50 ms after the previous one.
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.5f);
        _bookmarksListView.setLayoutAnimation(controller);

        _searchEditText = (EditText) _contentView.findViewById(AppResources.id.search);
        _searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        _searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Fires on every edit with the whole current text, so search runs once per
                // keystroke, including when the field is cleared.
                _impl.search(sequence.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        // Each list shows its refresh-capable empty layout when its adapter has no items.
        _bookmarksListView.setEmptyView(_emptySwipeRefreshLayoutBookmarks);
        _listView.setEmptyView(_emptySwipeRefreshLayoutAnnotations);
        // Both adapters must supply AnnotationItem objects, since the shared listener casts every
        // clicked item to that type.
        _listView.setOnItemClickListener(new OnItemClickListenerImplementation());
        _bookmarksListView.setOnItemClickListener(new OnItemClickListenerImplementation());
    }

    /**
     * setChecked triggers onCheckedChanged only when the state changes, which then calls
     * displayQuickActionButtons on the new implementation.
     */
    public void setAnnotationImpl(AnnotationBar.AnnotationBarImpl impl) {
        _impl = impl;

        _activateQuickActionButton.setChecked(_impl.isQuickActionButtonsActivated());
    }

    /**
     * base colors text, hints, dividers and unselected states; highlight colors spinners, the tab
     * indicator, selection and checked or focused states.
     */
    public void setColors(@ColorInt int base, @ColorInt int highlight) {
        _swipeRefreshLayoutBookmarks.setColorSchemeColors(highlight);
        _swipeRefreshLayoutBookmarks.setProgressBackgroundColorSchemeColor(base);
        _swipeRefreshLayoutAnnotations.setColorSchemeColors(highlight);
        _swipeRefreshLayoutAnnotations.setProgressBackgroundColorSchemeColor(base);
        _emptySwipeRefreshLayoutAnnotations.setColorSchemeColors(highlight);
        _emptySwipeRefreshLayoutAnnotations.setProgressBackgroundColorSchemeColor(base);
        _emptySwipeRefreshLayoutBookmarks.setColorSchemeColors(highlight);
        _emptySwipeRefreshLayoutBookmarks.setProgressBackgroundColorSchemeColor(base);
        int baseTransparency = base;

        // A base that already has some transparency is used unchanged for hints and inactive
        // states; only a fully opaque base gets its alpha replaced.
        if (Color.alpha(base) == 255) {
            baseTransparency = com.ralvavan.framework.utils.color.ColorUtils.applyAlpha(base, (byte) -112);
        }
        _searchEditText.setTextColor(base);
        _searchEditText.setHintTextColor(baseTransparency);
        _searchEditText.setHighlightColor(highlight);

        // Each state set pairs with the color at the same index, and ColorStateList picks the
        // first entry whose states match, so the order of entries matters.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_focused},
                new int[]{android.R.attr.state_focused}
        };

        int[] colors = new int[]{
                baseTransparency,
                highlight,
                baseTransparency,
                highlight
        };

        Drawable drawable = _searchEditText.getBackground();
        // Wrapping before tinting lets the tint apply on platform versions without native drawable
        // tinting; the wrapped drawable then replaces the background.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, new ColorStateList(states, colors));
        ViewUtils.setBackgroundCompat(_searchEditText, drawable);

        _activateQuickActionButton.setTextColor(base);

        _slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // Every tab uses the same indicator color, whatever its position.
                return highlight;
            }

            @Override
            public int getDividerColor(int position) {
                // Alpha 32 of 255 keeps the divider faint; a base of 0xFF000000 gives 0x20000000.
                return ColorUtils.setAlphaComponent(base, 32);
            }

            @Override
            public int getTextColor() {
                return base;
            }

            @Override
            public int getBottomBorderColor() {
                // Alpha 38 of 255, slightly stronger than the divider; a base of 0xFF000000 gives
                // 0x26000000.
                return ColorUtils.setAlphaComponent(base, 38);
            }
        });

        // ICE_CREAM_SANDWICH_MR1 is API 15, so this runs from API 16, where Switch has thumb and
        // track drawable getters; older devices keep the default switch colors.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Drawable thumbDrawable = _activateQuickActionButton.getThumbDrawable();
            thumbDrawable = DrawableCompat.wrap(thumbDrawable);
            DrawableCompat.setTintList(thumbDrawable, new ColorStateList(states, colors));
            _activateQuickActionButton.setThumbDrawable(thumbDrawable);

            Drawable trackDrawable = _activateQuickActionButton.getTrackDrawable();
            trackDrawable = DrawableCompat.wrap(trackDrawable);
            DrawableCompat.setTintList(trackDrawable, new ColorStateList(states, colors));
            _activateQuickActionButton.setTrackDrawable(trackDrawable);
        }
    }

    /**
     * One class serves both the bookmarks grid and the annotations list, since both route a tapped
     * item to the same process call.
     */
    private final class OnItemClickListenerImplementation implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the adapter rather than from the clicked view, so position must
            // index the adapter's data.
            AnnotationItem item = (AnnotationItem) parent.getAdapter().getItem(position);
            IAnnotation annotation = item.getAnnotation();
            // Items without an annotation are ignored on tap.
            if (annotation != null) {
                _impl.process(annotation);
            }
        }
    }
}
