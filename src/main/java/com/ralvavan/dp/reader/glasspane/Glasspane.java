package com.ralvavan.dp.reader.glasspane;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.Animation;

import com.ralvavan.dp.reader.engine.ReaderUiListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.reflow.ReflowButtonMenuBar;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.color.ColorUtils;
import com.ralvavan.framework.utils.view.DensityUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Glasspane manages several custom views called GlasspaneBars to create a highly configurable system of overlay views.
 * The Glasspane is responsible for showing/hiding GlasspaneBars according the global Glasspane activity as well as the specific needs of each bar.
 * This way, bars don't have to know about other bars and can all be configured through the events dispatching mechanism.
 */

@SuppressLint("ViewConstructor")
public class Glasspane extends GlasspaneEffects implements ReaderUiListener, ReflowButtonMenuBar.MenuBarHeightProvider
{
    public final static int MIN_SLIDING_PANEL_SIZE = 320;

    /**
     * Base Glasspane bar.
     *
     */
    public static abstract class GlasspaneBar {
        protected Glasspane _associatedGlasspane;
        protected int _featureCode; //Feature affected by the bar
        protected int _groupCode; //Configuration the bar is active in

        /**
         * Default constructor.
         *
         * @param associatedGlasspane the Glasspane where this bar will be displayed.
         * @param featureCode         the feature this bar display; 0 if the bar isn't an handler;
         * @param groupCode           the group code of this bar; 0 to show all the times.
         */
        public GlasspaneBar(@NonNull Glasspane associatedGlasspane, int featureCode, int groupCode)
        {
            _associatedGlasspane = associatedGlasspane;
            _featureCode = featureCode;
            _groupCode = groupCode;
        }

        /**
         * Default constructor. Sets the feature code and the group code to 0 (no limitation).
         *
         * @param associatedGlasspane the Glasspane where this bar will be displayed.
         */
        public GlasspaneBar(@NonNull Glasspane associatedGlasspane)
        {
            this(associatedGlasspane, 0, 0);
        }

        /**
         * @return the {@link Glasspane}.
         */
        @NonNull
        public Glasspane getGlasspane()
        {
            return _associatedGlasspane;
        }

        /**
         * Initialize and return the view for the bar.
         *
         * @param context      a context
         * @param contentId    a content id (can be used to get configuration information)
         * @param document     an AVEDocument (can be used to get configuration information and other goodies such as menu bar description)
         * @param readerEngine the reader engine behind the scene (gives access to the reader script api and more)
         * @return the view of the bar
         */
        @NonNull
        public abstract View initView(@NonNull Context context, @Nullable String contentId, @NonNull AVEDocument document, @NonNull ReaderView readerEngine);

        /**
         * @return the view of the bar. Returns null if the initView method was not called using the instance of the current bar class.
         */
        @NonNull
        public abstract View getView();

        /**
         * Called when the Glasspane is shown or hidden.
         *
         * @param fadeIn true for a show action, false for a hide action.
         */
        public void onFadeIn(boolean fadeIn)
        {
        }

        /**
         * Called when the Glasspane is started to be shown or hidden.
         *
         * @param fadeIn true for a show action, false for a hide action.
         */
        public void onFadeOut(boolean fadeIn)
        {
        }

        /**
         * Called when the document scrolls and a new position is reached.
         *
         * @param articlePosition a new position in page
         * @param screenPosition  a new position in page
         */
        public void onNewDocumentPosition(int articlePosition, int screenPosition)
        {
        }

        /**
         * Called on a feature request received by the Glasspane.
         * This calls setFeatureState if the current bar handles the request.
         *
         * @param featureCode the feature that needs to be toggled using the parameters (-1 for all features)
         * @param visible     if the feature needs to be visible
         * @param animate     if the Glasspane should use animation for this request
         * @param data        genric data that needs to be passed to the event (can be anything)
         */
        public void onFeatureRequest(int featureCode, boolean visible, boolean animate, @Nullable Object data)
        {
            if (_featureCode != 0 && (_featureCode == featureCode || featureCode == -1))
                setFeatureState(visible, animate, data);
        }

        /**
         * Method called by the onFeatureRequest implementation to set the state of the feature.
         *
         * @param visible true if the GlasspaneBar needs to be shown
         * @param animate use animation (only useful in the GlasspaneBar implementation)
         * @param data    generic data (can be null)
         */
        public void setFeatureState(boolean visible, boolean animate, @Nullable Object data)
        {
        }

        /**
         * Return the state of the current bar.
         *
         * @return true if the bar is shown; false if hidden
         */
        public boolean getBarState()
        {
            return true;
        }

        /**
         * Called to clean up resources used by the bar.
         */
        public void cleanUp()
        {
        }
    }

    /**
     * Base handler type for a Glasspane toolbar. Must be implemented by toolbar GlasspaneBars
     */
    public static abstract class ToolbarController extends GlasspaneBar
    {
        /**
         * Construct the object with the given association Glasspane.
         * @param associatedGlasspane a non null Glasspane
         */
        public ToolbarController(@NonNull Glasspane associatedGlasspane)
        {
            // feature code 1 (menu), group code 0
            super(associatedGlasspane, 1, 0);
        }

        /**
         * Return the {@link Toolbar} controlled by the toolbar controller.
         */
        public Toolbar getToolbar()
        {
            return null;
        }

        /**
         * Method that should be called by the activity associeted with this controller. It should be called in the prepareOptionsMenu of the activity.
         *
         * @param menu the menu object passed in the prepareOptionsMenu of the main activity
         * @return true if the controller took care of the created menu items
         */
        public boolean onActivityPrepareOptionsMenu(@NonNull Menu menu)
        {
            return false;
        }

        /**
         * Method that should be called by the activity associated with this controller. It should be called in the onOptionsItemSelected of the activity.
         *
         * @param item the selected MenuItem
         * @return true if the controller handled the click
         */
        public boolean onActivityOptionsItemSelected(@NonNull MenuItem item)
        {
            return false;
        }
    }

    public final static String LOG_TAG = "Glasspane";

    public BrowseBarDescription _browseBarDescription;
    public MenuBarDescription _menuBarDescription;

    private int _contentAccent;
    private int _contentVibrant;
    private int _minSlidingPanelSizePx;
    private Drawable _contentBackground;

    public static String[] defaultBars = new String[]{
            "com.ralvavan.dp.reader.glasspane.ToolbarBar",
            "com.ralvavan.dp.reader.glasspane.AnnotationBar",
            "com.ralvavan.dp.reader.glasspane.DocumentThumbnailsBrowserBar",
            "com.ralvavan.dp.reader.glasspane.OldReadingMotionDetectorBar",
            "com.ralvavan.dp.reader.glasspane.OldReadingMotionNavBar",
            "com.ralvavan.dp.reader.glasspane.SettingsBar",
            "com.ralvavan.dp.reader.glasspane.HelpBar"
    };

    protected List<GlasspaneBar> _currentBars = new ArrayList<GlasspaneBar>();

    // -1: no group
    protected int _currentGroupID = -1;
    protected int _desiredGroupID = -1;
    protected int _tempGroupID = -1;

    public Glasspane(@NonNull Context context, @NonNull String contentId, @NonNull AVEDocument document, @NonNull ReaderView readerEngine, @NonNull String[] barClasses)
    {
        super(context);

        _browseBarDescription = document.getBestLayout(context).getBrowseBar();
        _menuBarDescription = document.getMenuBar();

        // The accent is the halfway ARGB blend of the menu bar and browse bar background colors.
        // Both descriptions are dereferenced here, so neither may be null at construction time.
        _contentAccent = (Integer) new ArgbEvaluator().evaluate(0.5f, _menuBarDescription.getBackgroundColor(), _browseBarDescription.getBackgroundColor());
        _contentVibrant = ColorUtils.getVibrantColor(_contentAccent);
        _minSlidingPanelSizePx = DensityUtils.dpToPx(MIN_SLIDING_PANEL_SIZE);

        // menu bar at the top (1) and browse bar at the bottom (0)
        final boolean oppositePosition = (_menuBarDescription.getPosition() == MenuBarDescription.POSITION_TOP && _browseBarDescription.getPosition() == BrowseBarDescription.POSITION_BOTTOM);
        // A translucent bar keeps its RGB with alpha 0x6C. For example, a color of 0xFF336699
        // becomes 0x6C336699.
        final int menuColor = _menuBarDescription.isTranslucent() ? (_menuBarDescription.getColor() & 0xFFFFFF) | 0x6C000000 : _menuBarDescription.getBackgroundColor();
        final int browseColor = _browseBarDescription.isTranslucent() ? (_browseBarDescription.getColor() & 0xFFFFFF) | 0x6C000000 : _browseBarDescription.getBackgroundColor();
        // The middle stop is the accent, made semi-transparent with alpha 0x9C only when both bars
        // are translucent.
        final int colt = _menuBarDescription.isTranslucent() && _browseBarDescription.isTranslucent() ? (_contentAccent & 0xFFFFFF) | 0x9C000000 : _contentAccent;

        final int startColor = oppositePosition ? menuColor : browseColor;
        final int middleColor = colt;
        final int endColor = oppositePosition ? browseColor : menuColor;

        _contentBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, middleColor, endColor});

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Light colors keep 80% of their alpha. Dark colors get alpha 0xD8 (216/255). The
            // context must be an Activity, or the cast fails.
            int statusBarColor = ColorUtils.isLight(startColor) ? ColorUtils.adjustAlpha(startColor, 0.8f) : (startColor & 0xFFFFFF) | 0xD8000000;
            int navBarColor = ColorUtils.isLight(endColor) ? ColorUtils.adjustAlpha(endColor, 0.8f) : (endColor & 0xFFFFFF) | 0xD8000000;
            ((Activity) getContext()).getWindow().setStatusBarColor(statusBarColor);
            ((Activity) getContext()).getWindow().setNavigationBarColor(navBarColor);
        }

        for (String classPath : barClasses)
        {
            GlasspaneBar instance;
            try
            {
                // Each bar class must have a public constructor taking a Glasspane. A class that
                // fails to load or initialize is printed and skipped, so the remaining bars are
                // still created.
                instance = (GlasspaneBar) Class.forName(classPath).getConstructor(Glasspane.class).newInstance(this);
                View instanceView = instance.initView(context, contentId, document, readerEngine);
                // The bar is registered only after its view is added, so every listed bar has a
                // view (a bar without one, such as the search bar of a document that can't be
                // searched, is skipped). Later code such as setCurrentGroup relies on this.
                addConfiguredView(instanceView);
                _currentBars.add(instance);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        DispatchListenersManager.getInstance().addListener(ReaderUiListener.class, this);
        // Group 20 is used when a side toolbar description exists, otherwise group 0. The current
        // group is set only after the bars exist, so their views get the right visibility.
        setCurrentGroup(document.getSideToolbarDescription() != null ? 20 : 0);
        onBarsReady();
    }

    /**
     * @return the browse bar description or null if no browse bar
     */
    @Nullable
    public BrowseBarDescription getBrowseBarDescription()
    {
        return _browseBarDescription;
    }

    @NonNull
    public Drawable getContentPanelBackground()
    {
        return _contentBackground;
    }

    @ColorInt
    public int getContentVibrantColor()
    {
        return _contentVibrant;
    }

    @ColorInt
    public int getContentAccentColor()
    {
        return _contentAccent;
    }

    /**
     * Notify all actions of the current actions
     *
     * @param visible the target Glasspane visibility (VISIBLE or INVISIBLE).
     */
    @Override
    public void dispatchFadeIn(boolean visible)
    {
        super.dispatchFadeIn(visible);

        for (GlasspaneBar action : _currentBars)
            action.onFadeIn(visible);

        // The system UI is restored only when the default group 0 is showing. Fading out always
        // hides it.
        if (_currentGroupID == 0)
            requestSystemUIVisibility(true);
    }

    /**
     * Notify all actions of the current actions
     *
     * @param visible if the intermediate visibility state is visible.
     */
    @Override
    public void dispatchFadeOut(boolean visible)
    {
        super.dispatchFadeOut(visible);

        for (GlasspaneBar action : _currentBars)
            action.onFadeOut(visible);

        requestSystemUIVisibility(false);
    }

    /**
     * Notify all actions of the current actions
     */
    public void dispatchNewDocumentPosition(int articlePosition, int screenPosition)
    {
        for (GlasspaneBar action : _currentBars)
            action.onNewDocumentPosition(articlePosition, screenPosition);
    }

    /**
     * Notify all actions of the current actions
     */
    public void dispatchFeatureRequest(int featureCode, boolean activate, boolean animate, @Nullable Object data)
    {
        for (GlasspaneBar action : _currentBars)
            action.onFeatureRequest(featureCode, activate, animate, data);
    }

    /**
     * Notify all actions of the current actions that they must clean up.
     */
    public void dispatchCleanUp()
    {
        for (GlasspaneBar action : _currentBars)
            action.cleanUp();
    }

    /**
     * Hide all features with animation.
     */
    public void hideAllFeatures()
    {
        dispatchFeatureRequest(-1, false, true, null);
    }

    @Override
    public void requestFeatureVisibility(int featureCode, boolean visible, boolean withAnimation, Object data)
    {
        dispatchFeatureRequest(featureCode, visible, withAnimation, data);
    }

    @Override
    public void requestToggleFeatureWithAnimation(int featureCode, Object data)
    {
        // The target state is read before hideAllFeatures runs, because hiding all features
        // changes the state being read.
        boolean visible = !getFeatureBarState(featureCode);
        hideAllFeatures();
        dispatchFeatureRequest(featureCode, visible, true, data);
    }

    public void requestDesiredGroup(int groupId)
    {
        setDesiredGroup(groupId);
    }

    private boolean getFeatureBarState(int featureCode)
    {
        for (GlasspaneBar action : _currentBars)
        {
            if (action._featureCode == featureCode)
                return action.getBarState();
        }

        // An unknown feature counts as shown, so toggling it requests a hide.
        return true;
    }

    @Override
    public void toggleVisibilityWithAnimation()
    {
        // When a desired group is set, toggling alternates between that group and group 0 instead
        // of just showing or hiding.
        if (_desiredGroupID == -1)
            super.toggleVisibilityWithAnimation();
        else
            startGroupAnimation(_currentGroupID == _desiredGroupID ? 0 : _desiredGroupID);
    }

    /**
     * Define the desired action group
     *
     * @param group the group to automatically display on toggle
     */
    public void setDesiredGroup(int group)
    {
        if (_desiredGroupID != group)
        {
            // Group 0 is stored as -1, meaning no desired group, and the comparison above uses the
            // stored value. So calling this again with 0 after a reset still passes the check and
            // re-runs the animation.
            _desiredGroupID = group == 0 ? -1 : group;
            startGroupAnimation(_desiredGroupID);

            if (group != 0)
                requestSystemUIVisibility(false);
        }
    }

    private void startGroupAnimation(int group)
    {
        // When the glasspane is visible, the switch is deferred. The target group is saved, and
        // onAnimationEnd applies it once the fade-out finishes and fades back in.
        if (getVisibility() == VISIBLE)
        {
            _tempGroupID = group;
            setVisibilityWithAnimation(false);
        }
        else
        {
            setCurrentGroup(group);
            setVisibilityWithAnimation(true);
            refitWindows();
        }
    }

    private void setCurrentGroup(int groupID)
    {
        // A value of -1 means no group and is treated as the default group 0.
        if (groupID == -1)
            groupID = 0;

        if (_currentGroupID == groupID)
            return;

        _currentGroupID = groupID;

        for (GlasspaneBar action : _currentBars)
            action.getView().setVisibility(action._groupCode == groupID ? VISIBLE : GONE);

        requestLayout();
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        super.onAnimationEnd(animation);

        if (animation == _fadeOut)
        {
            // After a fade-out, a pending group is applied and faded back in. Otherwise the
            // default group is kept, with -1 normalizing to 0. The pending value is cleared so
            // that a later plain fade does not reapply it.
            if (_tempGroupID != -1 || _currentGroupID == 0)
            {
                setCurrentGroup(_tempGroupID);

                if (_tempGroupID != -1 && getVisibility() != VISIBLE)
                    setVisibilityWithAnimation(true);

                _tempGroupID = -1;
            }
            else
                setCurrentGroup(0);
        }

        refitWindows();
    }

    SparseArray<GlasspaneBar> getBarByFeatureID_cache = new SparseArray<GlasspaneBar>();
    @Nullable
    public GlasspaneBar getBarByFeatureID(int featureCode)
    {
        GlasspaneBar searchedBar = null;
        int keyIndex = getBarByFeatureID_cache.indexOfKey(featureCode);
        // The check is keyIndex > 0, so a hit at index 0, the smallest cached feature code, is
        // never returned from the cache and falls back to a linear search. Only successful lookups
        // are cached.
        if (keyIndex > 0)
            return getBarByFeatureID_cache.valueAt(keyIndex);

        for (GlasspaneBar action : _currentBars)
        {
            if (action._featureCode == featureCode)
            {
                searchedBar = action;
                break;
            }
        }

        if (searchedBar != null)
            getBarByFeatureID_cache.append(featureCode, searchedBar);

        return searchedBar;
    }

    public MenuBarDescription getMenuBarDescription()
    {
        return _menuBarDescription;
    }

    @Override
    public int getMenuBarHeight()
    {
        // This assumes a bar with feature code 1 exists. Otherwise getBarByFeatureID returns null
        // and this throws.
        return getBarByFeatureID(1).getView().getHeight();
    }

    @Nullable
    public ToolbarController getToolbarController()
    {
        GlasspaneBar header = getBarByFeatureID(1);
        return (header instanceof ToolbarController ? (ToolbarController) header : null);
    }

    @Nullable
    public Toolbar getSupportToolbar()
    {
        ToolbarController toolbarController = getToolbarController();
        return toolbarController != null ? toolbarController.getToolbar() : null;
    }

    /**
     * Change the visibility of the complete Reader User Interface. If there is a desired group, the UI toggles between
     * that group and the default group.
     *
     * @param visible true if the reader UI needs to be visible
     */
    @Override
    public void setReaderUIVisibility(boolean visible)
    {
        if (_desiredGroupID != -1)
            startGroupAnimation(_currentGroupID != _desiredGroupID ? _desiredGroupID : 0);
        else if (visible != (getVisibility() == VISIBLE))
            setVisibilityWithAnimation(visible);
    }

    public void requestSystemUIVisibility(boolean lightStatusBar)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            ((Activity) getContext()).getWindow().getDecorView().setSystemUiVisibility(lightStatusBar ? 1792 : 3846);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets)
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
        {
            // Only the default group is padded by the system insets. Other groups are laid out
            // edge to edge. The insets are consumed so that children do not apply them again.
            if (_currentGroupID == 0)
                setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            else
                setPadding(0, 0, 0, 0);

            insets.consumeSystemWindowInsets();
        }

        return insets;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        super.fitSystemWindows(insets);

        // KitKat has no onApplyWindowInsets dispatch, so padding is applied here for that version
        // only. Returning true marks the insets as handled.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
            setPadding(insets.left, insets.top, insets.right, insets.bottom);

        return true;
    }

    private void refitWindows()
    {
        // Asks for the insets again using the mechanism for the running API level, so the padding
        // follows the new group.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
            requestApplyInsets();
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
            requestFitSystemWindows();
    }

    public int getMinSlidingPanelSize()
    {
        return _minSlidingPanelSizePx;
    }
}
