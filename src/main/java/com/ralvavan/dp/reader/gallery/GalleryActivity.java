/*
 * Shows an image gallery as a horizontally scrolling strip of thumbnails with a strip of group
 * entries below it, plus a sort selector and a slider, all built in code around the
 * GalleryController singleton, which holds the gallery, the current image index, the groups and
 * the sort order. The two strips pass scrolling to each other, the slider scrolls both by the
 * change in its percentage, and a new image selection is written back to the slider and the
 * controller. A detail or full-screen request animates the chosen thumbnail's bitmap toward a
 * target rectangle, fades the rest, then starts that activity for a result. On return the
 * animation view is removed and onResume re-selects the controller's current image, unless the
 * controller reports an exit request, which closes the gallery. onCreate must obtain the gallery
 * and current image before building views, because the builders read sizes and initial selections
 * from them.
 */
package com.ralvavan.dp.reader.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.ralvavan.AFDebugTools.ReportableActivity;
import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryDescription;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.framework.utils.view.ViewUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.animation.ViewBoundsAnimation;
import com.ralvavan.utils.widgets.SeekBarView;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Acts as the listener for the sort spinner, the slider, the thumbnail items, the navigation bar
 * buttons and the thumbnail strip's selection changes, so every user action reaches the controller
 * through this activity.
 */
public class GalleryActivity extends ReportableActivity implements
        AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener,
        GalleryItemListener, GalleryButtonListener,
        GalleryAbsSpinner.OnItemSelectedChangeListener {
    
    /**
     * Intent key for a serialized AVEGallery, read only when no GalleryController instance exists
     * yet.
     */
    public static final String EXTRA_GALLERY = "ExtraGallery";
    
    /**
     * Intent key for the image name to show first; it is resolved to an index through the
     * controller in testIntentAction.
     */
    public static final String EXTRA_CURRENT_IMAGE = "ExtraCurrentImage";
    
    private LinearLayout _typeSortContainer;
    
    /**
     * Holds the thumbnail strip and the group strip overlaid in one frame; its height is the
     * screen height minus 40dp and the 60dp bottom bar.
     */
    private FrameLayout _listViewContainer;
    
    private RelativeLayout _bottomBarContainer;
    
    private GalleryNavigationBar _navigationBar;
    
    private LinearLayout _imageLayout;
    
    private AVEGalleryDescription _galleryDescription;
    
    private GalleryAbsSpinner _imagesHorizontalListView;
    
    private ImageGalleryAdapter _horizontalLVAdapter;
    
    private GalleryAbsSpinner _groupHorizontalListView;
    
    private ImageView _imageAnimated;
    
    private LinearLayout _subContentLayout;
    
    private FrameLayout _contentLayout;
    
    private AFGenAdapter<String> _groupHLVAdapter;
    
    /**
     * Index of the sort type last applied; it starts at 0, which matches the first sort type
     * onCreate applies, so the spinner's first selection of item 0 changes nothing.
     */
    private int _positionSpinner;
    
    private SeekBarView _slider;
    
    /**
     * Slider progress as of the last update, used to turn each new progress into a scroll delta;
     * onItemSelectedChange also writes it so the next drag starts from the synced value.
     */
    private int _progressPrec;
    
    /**
     * Screen size in pixels, static so every instance shares it; initDisplaySizes refreshes it
     * before each layout pass and on configuration change.
     */
    private static int _swidthDisplay, _sheightDisplay;
    
    /**
     * Deceleration factor given to both strips so a fling slows down the same way in each.
     */
    private static final float VELOCITY_COEF = 0.7f;
    
    private AVEGallery _gallery;
    
    /**
     * Set while the animation towards the detail or full screen activity is running
     */
    private boolean _isActivityChangeAnimationRun;
    
    /**
     * Chooses where the transition animation leads: true opens the detail activity, false (the
     * default) opens full screen; it stays set after the transition, so a later double tap reuses
     * the last mode.
     */
    private boolean _detailActivityIsLastOpen = false;
    
    /**
     * Set by onActivityResult so the next onResume re-reads the intent and re-selects the current
     * image in both strips; it is static and thus shared by all instances.
     */
    public static boolean _sResumeFromActivity = false;
    
    private Spinner _spinnerSort;
    
    /**
     * Name of the image last taken from EXTRA_CURRENT_IMAGE.
     */
    private String _imageDisplay;

    /**
     * Index the controller returned for _imageDisplay.
     */
    private int _actionPosition;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        
        if (GalleryController.getInstance() != null) {
            
            // An existing controller wins over the intent extra, so returning to the gallery keeps
            // its current sort and image.
            _gallery = GalleryController.getInstance().getGallery();
            
        } else if (intent != null && intent.getExtras() != null) {
            
            // With no controller yet, getInstance(this, _gallery) creates it, and the sort is set
            // before any adapter is built so the lists start in the first sort order.
            _gallery = (AVEGallery) intent.getSerializableExtra(EXTRA_GALLERY);
            // default to the first sort type
            GalleryController.getInstance(this, _gallery).setSort(GalleryController.getInstance(this, _gallery).getSortTypes()[0]);
        } 

        // Must run before the lists are built: it moves the controller's current image, which both
        // builders read as their initial selection.
        testIntentAction();

        _contentLayout = new FrameLayout(this);
        _contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        _subContentLayout = new LinearLayout(this);
        _subContentLayout.setOrientation(LinearLayout.VERTICAL);
        _subContentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // _gallery is dereferenced from here on, so one of the two branches above must have
        // supplied it.
        _galleryDescription = _gallery.getGalleryDescription();

        _navigationBar = new GalleryNavigationBar(this,_gallery,0);
        _navigationBar.setListener(this);

        // Must precede buildGroupHorizontalListView, which adds itself to _listViewContainer and
        // links scrolling with _imagesHorizontalListView, both created here.
        buildHorizontalListView();

        buildGroupHorizontalListView();
        // Child order in the vertical layout is navigation bar, list container, then the bottom
        // bar that buildSpinner appends.
        _subContentLayout.addView(_navigationBar);
        _subContentLayout.addView(_listViewContainer);

        buildSpinner();

        // Add background
        _subContentLayout.setBackgroundColor(_galleryDescription.getBackgroundColor());

        // The background image is optional: a missing path or file leaves only the background
        // colour, and a file that vanishes between the check and the open is caught below.
        if (_galleryDescription.getBackgroundImage() != null) {
            try {
                File f = new File(_galleryDescription.getBackgroundImage());
                if (f.exists()) {
                    FileInputStream fileBackground = new FileInputStream(f);
                    BitmapDrawable bgDrawable = new BitmapDrawable(getResources(),
                            BitmapFactory.decodeStream(fileBackground));
                    if (bgDrawable != null) {
                        ViewUtils.setBackgroundCompat(_subContentLayout, bgDrawable);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The FrameLayout wrapper exists so animateViewToPosition can stack the animated image
        // above the whole gallery.
        _contentLayout.addView(_subContentLayout);
        setContentView(_contentLayout);
        // Called once every view and adapter exists.
        GalleryController.getInstance().prepare();

    }

    /**
     * Reads the current display size into the shared static fields, so it must run before any
     * size-based layout is computed.
     */
    private void initDisplaySizes() {
        Point screenSize = DeviceUtils.getDisplaySize(this);
        _sheightDisplay = screenSize.y;
        _swidthDisplay = screenSize.x;
    }
    
    /**
     * Build the thumbnails gallery layout
     */
    private void buildHorizontalListView() {
      // The window background takes the full-screen background colour, which shows wherever the
      // views leave the window uncovered.
      ColorDrawable colorDrawable = new ColorDrawable(_gallery.getGalleryDescription().getFullScreenBackgroundColor());
      this.getWindow().setBackgroundDrawable(colorDrawable);
        
        initDisplaySizes();
        
        _listViewContainer = new FrameLayout(this);
        // Example: a 1280 px tall screen at density 2 gives 1280 - (80 + 120) = 1080 px for the
        // list container.
        _listViewContainer.setLayoutParams(new ViewGroup.LayoutParams(_swidthDisplay,
                _sheightDisplay - (DensityUtils.dpToPx(40) +
                        DensityUtils.dpToPx(60)))); //width, height
        
        _imageLayout = new LinearLayout(this);
        _imageLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        _imageLayout.setGravity(Gravity.TOP);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _imageLayout.getLayoutParams();
        // Pushes the thumbnail strip 7dp down from the top of the container.
        params.setMargins(0, DensityUtils.dpToPx(7), 0, 0);
       
        _imagesHorizontalListView = new GalleryAbsSpinner(this);
        // The strip height is the container height plus twice the item margin, minus the group
        // strip height and 7; with a 1080 px container, a margin of 10, groups height 200, that is
        // 1080 + 20 - 200 - 7 = 893 px.
        _imagesHorizontalListView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, _sheightDisplay - (DensityUtils.dpToPx(40) +
                        DensityUtils.dpToPx(60)) + ImageGalleryItem.MARGIN * 2
                        - _gallery.getGalleryDescription().getGroupsHeight() - 7));
        _imagesHorizontalListView.setSpacing(100);

        _imagesHorizontalListView.setGravity(Gravity.BOTTOM);
        _imagesHorizontalListView.setGalleryType(GalleryAbsSpinner.HORIZONTAL_LIST_VIEW);
        // init images horizontal list view adapter
        _horizontalLVAdapter = new ImageGalleryAdapter(this, _gallery.getImageCollection(), 
                ImageGalleryItem.class);
        // Thumbnail items report double taps back to onGalleryItemDoubleTapPressed.
        _horizontalLVAdapter.setGalleryItemListener(this);

        _imagesHorizontalListView.setAdapter(_horizontalLVAdapter);
        _imagesHorizontalListView.setGravity(Gravity.CENTER_VERTICAL);
        _imagesHorizontalListView.setCenterItemSelected(false);
        // Remove edges animation
        _imagesHorizontalListView.setFadingEdgeLength(0);
        _imagesHorizontalListView.setVelocityDecelerationCoeficiant(VELOCITY_COEF);
        _imagesHorizontalListView.setDoubleTapListenerEnable(false);
        _imagesHorizontalListView.addItemSelectedListener(this);

        // Opens on the controller's current image, which may come from EXTRA_CURRENT_IMAGE.
        int needIndex = GalleryController.getInstance().getCurrentImageIndex();
        _imagesHorizontalListView.setSelection(needIndex);
  
        _imageLayout.addView(_imagesHorizontalListView);  
        _listViewContainer.addView(_imageLayout);
     
    }
    
    /**
     * Build the group thumbnails gallery layout
     */
    private void buildGroupHorizontalListView() {
        // Refreshes the sizes again so this layout uses the same values as the thumbnail strip.
        initDisplaySizes();
        _groupHorizontalListView = new GalleryAbsSpinner(this);
        _groupHorizontalListView.setAnimationClass(GalleryItemGroupAnimation.class);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                _swidthDisplay, _gallery.getGalleryDescription().getGroupsHeight());
        // The top margin equals the container height minus the groups height, which places the
        // group strip flush with the bottom of the list container.
        layoutParams.setMargins(0, _sheightDisplay - (DensityUtils.dpToPx(40) +
                DensityUtils.dpToPx(60))
                - _gallery.getGalleryDescription().getGroupsHeight(), 0, 0);
        layoutParams.gravity = Gravity.NO_GRAVITY;
        _groupHorizontalListView.setLayoutParams(layoutParams);
        _groupHorizontalListView.setSpacing(0);
        _groupHorizontalListView.setAutoScrollActivate(false);
        _groupHorizontalListView.setGalleryType(GalleryAbsSpinner.HORIZONTAL_LIST_VIEW);

        // Both adapters read their lists from the controller, so a sort change is shown by
        // notifying them rather than replacing them.
        _groupHLVAdapter = new AFGenAdapter<String>(this, GalleryController.getInstance().getGroups(),
                GroupGalleryItem.class);

        _groupHorizontalListView.setAdapter(_groupHLVAdapter);
        _groupHorizontalListView.setGravity(Gravity.CENTER_VERTICAL);
        _groupHorizontalListView.setCenterItemSelected(false);
        _groupHorizontalListView.setFadingEdgeLength(0);
        // Scrolling is linked in both directions, so dragging either strip moves the other.
        _imagesHorizontalListView.addViewToDispatchScroll(_groupHorizontalListView);
        _groupHorizontalListView.addViewToDispatchScroll(_imagesHorizontalListView);
        _groupHorizontalListView.setVelocityDecelerationCoeficiant(VELOCITY_COEF);
        _groupHorizontalListView.setDoubleTapListenerEnable(false);

        _listViewContainer.addView(_groupHorizontalListView);

        int needIndex = GalleryController.getInstance().getCurrentImageIndex();
        // The group strip is positioned by the group holding the current image and the image's
        // position inside that group.
        int groupIndex = GalleryController.getInstance().getGroupIndex(needIndex);
        int positionInGroup = GalleryController.getInstance().getGroupPosition(groupIndex, needIndex);

        _groupHorizontalListView.setSelection(groupIndex, positionInGroup, true);
    }
    
    /**
     * Build the spinner layout
     */
    private void buildSpinner() {

        _spinnerSort = new Spinner(this);

        // Spinner entries are the controller's sort types in order, so a spinner position is also
        // an index into getSortTypes().
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                EngineResources.LayoutIds.afdpreaderengine_gallery_spinner_button,
                GalleryController.getInstance().getSortTypes());
        adapter.setDropDownViewResource(EngineResources.LayoutIds.afdpreaderengine_gallery_spinner_item);

        Drawable drawablebg = getResources().getDrawable(
                EngineResources.DrawableIds.afdpreaderengine_gallery_spinner);
        ViewUtils.setBackgroundCompat(_spinnerSort, drawablebg);

        _spinnerSort.setAdapter(adapter);
        _spinnerSort.setOnItemSelectedListener(this);

        File sliderCursor = new File(_gallery.getGalleryDescription().getSliderImageCursor());
        File sliderLeft = new File(_gallery.getGalleryDescription().getSliderImageLeft());
        File sliderRight = new File(_gallery.getGalleryDescription().getSliderImageRight());
        
        // The custom slider images are used only if all three files exist; otherwise the default
        // SeekBarView is built, with the same width from the description converted from dp.
        if (sliderRight.exists() && sliderLeft.exists() && sliderCursor.exists()) {
            _slider = new SeekBarView(this, _gallery.getGalleryDescription().getSliderImageCursor(), 
                    _gallery.getGalleryDescription().getSliderImageLeft(), null,
                    _gallery.getGalleryDescription().getSliderImageRight());
            _slider.setSeekBarSize(DensityUtils.dpToPx(_gallery.getGalleryDescription().getSliderWidth()), 0);
        } else {
            _slider = new SeekBarView(this);
            _slider.setSeekBarSize(DensityUtils.dpToPx(_gallery.getGalleryDescription().getSliderWidth()), 0);
        }

        _slider.setSeekBarChangeListener(this);

        _typeSortContainer = new LinearLayout(this);
        _typeSortContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        _typeSortContainer.setGravity(Gravity.CENTER);
        _typeSortContainer.addView(_spinnerSort);

        _bottomBarContainer = new RelativeLayout(this);
        // This 60dp height is the same 60dp subtracted from the list container height, so the
        // three rows fill the screen.
        _bottomBarContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(60)));
        _bottomBarContainer.addView(_typeSortContainer);
        _bottomBarContainer.addView(_slider);

        _subContentLayout.addView(_bottomBarContainer);

    }
    
    @Override
    protected void onPause() {
        super.onPause();  
    }
    

    /**
     * Returns true and moves the controller's current image when the intent carries an image name
     * different from _imageDisplay; without that extra nothing changes and it returns false.
     */
    private boolean testIntentAction() {
        boolean internalChange = false;
        Intent intent = getIntent();

        // The != compares string references, so a different String object with the same text still
        // counts as a change.
        if (intent.getStringExtra(EXTRA_CURRENT_IMAGE) != null
                && _imageDisplay != intent.getStringExtra(EXTRA_CURRENT_IMAGE)) {
       
            _imageDisplay = intent.getStringExtra(EXTRA_CURRENT_IMAGE);
            internalChange = true;
            _actionPosition = GalleryController.getInstance().getImageIndex(
                    _imageDisplay);

            GalleryController.getInstance().setCurrentImage(_actionPosition);
        }
        return internalChange;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // After a child activity returns, the intent is read again and the thumbnail strip is
        // moved to the controller's current image, which the child activity may have changed.
        if (_sResumeFromActivity) {
            testIntentAction();

            int needIndex = GalleryController.getInstance().getCurrentImageIndex();
            _imagesHorizontalListView.setSelection(needIndex);
            int groupIndex = GalleryController.getInstance().getGroupIndex(needIndex);
            // A group index of -1 means the image belongs to no group, so the group strip keeps
            // its position.
            if (groupIndex != -1) {
                int positionInGroup = GalleryController.getInstance().getGroupPosition(groupIndex, needIndex);

                // The group strip is positioned with the last argument false here, while the plain
                // onResume branch below passes true.
                _groupHorizontalListView.setSelection(groupIndex,
                        positionInGroup, false);
            }
            _sResumeFromActivity = false;
        } else {
            // On a normal resume only the group strip is re-aligned; the thumbnail strip keeps the
            // selection it already has.
            int needIndex = GalleryController.getInstance().getCurrentImageIndex();
            int groupIndex = GalleryController.getInstance().getGroupIndex(needIndex);
            if (groupIndex != -1) {
                int positionInGroup = GalleryController.getInstance().getGroupPosition(groupIndex, needIndex);
                _groupHorizontalListView.setSelection(groupIndex,
                        positionInGroup, true);
            }
        }
        
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android
     * .widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long arg3) {
        // Reselecting the sort already applied is ignored, so the lists are rebuilt only on a real
        // change.
        if (_positionSpinner != position) {
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            AnimationSet animationset = new AnimationSet(false);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(500);
            animationset.addAnimation(animation);
            // The whole content fades in from transparent over 500 ms while the lists are
            // refilled.
            _contentLayout.setAnimation(animationset);
            
            // The controller reorders its data in place; the two notify calls below then make both
            // adapters redraw from it.
            GalleryController.getInstance().setSort((String) parent.getItemAtPosition(position));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            _horizontalLVAdapter.notifyDataSetChanged();
            _groupHLVAdapter.notifyDataSetChanged();
            // After a re-sort the old positions mean nothing, so both strips go back to their
            // first entries.
            _groupHorizontalListView.setSelection(0);
            _imagesHorizontalListView.setSelection(0);

            _positionSpinner = position;
        }
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android
     * .widget.AdapterView)
     */
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        // Nothing to do when nothing selected
    }

    
    /* (non-Javadoc)
     * @see android.app.Activity#startActivity(android.content.Intent)
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        
    }
    
    @Override
    public void finish() {
        super.finish();
        // Every exit through finish, including onQuitButtonPressed and the back key, fades the
        // gallery out with no enter animation for the next screen.
        overridePendingTransition(0, android.R.anim.fade_out);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android
     * .widget.SeekBar, int, boolean)
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // if changed by the user, scroll both lists by the progress delta
        if (fromUser) {
            // Only the change since the last callback is applied, so the strips move relative to
            // where they are rather than to an absolute place.
            int progressState = progress - _progressPrec;
            int indexImageToCenter = (int) (((float) progress / 100f) * GalleryController.getInstance().getGallery()
                    .getImageCollection().size());
            if (indexImageToCenter < 0) {
                indexImageToCenter = 0;
            }
            if (indexImageToCenter > GalleryController.getInstance()
                    .getGallery().getImageCollection().size() - 1) {
                indexImageToCenter = GalleryController.getInstance().getGallery().getImageCollection()
                        .size() - 1;
            }
            
            // Scroll pixels are minus the scrollable width, that is the total images width less
            // the screen width, times the delta over 100; for example images 5000 px, screen 1000
            // px, delta 10 gives -(4000 * 10) / 100 = -400 px for each strip.
            _imagesHorizontalListView.scrollByPixel(-(GalleryController.getInstance().getImagesWidth() - _swidthDisplay)
                    * progressState / 100);
            _groupHorizontalListView.scrollByPixel(-(progressState * (GalleryController.getInstance().getImagesWidth() - _swidthDisplay)) / 100);

            _progressPrec = progress;
        }
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch
     * (android.widget.SeekBar)
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing to do when the touch start
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget
     * .SeekBar)
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing to do when the touch is finishing
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinner.OnItemSelectedChangeListener#onItemSelectedChange
     * (int)
     */
    @Override
    public void onItemSelectedChange(int position) {
        
        // While a transition animation runs, selection changes are ignored, so the slider and
        // controller keep the image being opened.
        if (!_isActivityChangeAnimationRun) {
            int positionImage = 0;
            // check to avoid limit of image count
            int imagePosInArray = position;
            
            // The position is shifted forward by two, or by one near the end; with 10 images,
            // position 3 becomes 5, giving 5 * 100 / 10 = 50 percent, while position 8 becomes 10
            // and position 9 becomes 10, both giving 100.
            if (2 + imagePosInArray > GalleryController.getInstance().getGallery().getImageCollection().size()) {
                imagePosInArray = position + 1;
            } else {
                imagePosInArray = position + 2;
            }
            
            // get image postion percent of current image
            positionImage = (imagePosInArray * 100 / GalleryController.getInstance()
                    .getGallery().getImageCollection().size());
            
            // Clamped to the 0 to 100 range that onProgressChanged divides by.
            if (positionImage < 0) {
                positionImage = 0;
            }
            if (positionImage > 100) {
                positionImage = 100;
            }
            
            _slider.setSeekBarProgress(positionImage);
            
            // Syncing _progressPrec means the next slider drag is measured from this value and
            // does not jump the strips.
            _progressPrec = positionImage;
            
            // The selected position is stored in the controller so the builders, onResume and the
            // launched activities all read it from there.
            GalleryController.getInstance().setCurrentImage(position);
            
            
        }
        
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Detail and full screen activities may have requested to leave the gallery
        if (!GalleryController.getInstance().isExitRequested()) {
           
            // Clearing this flag lets double taps and selection changes take effect again.
            _isActivityChangeAnimationRun = false;

            // Remove animation view and clear associated animations
            _contentLayout.removeView(_imageAnimated);
            // The fillAfter animations keep the faded and moved state until cleared, so without
            // clearing them the gallery would stay invisible.
            _contentLayout.clearAnimation();
            _subContentLayout.clearAnimation();
         
            
            // The actual re-selection is deferred to onResume, which runs after this callback.
            _sResumeFromActivity = true;
            
        } else {

            // An exit requested from a child activity ends the gallery session and closes this
            // activity.
            GalleryController.getInstance().clearSession();
            finish();
        }
        
    }

    /**
     * Animate a view on the screen
     * 
     * @param imageBitmap Image bitmap to create the image view.
     * @param positionFrom View position origin.
     * @param positionTo  View position target to go.
     */
    public void animateViewToPosition(Bitmap imageBitmap, Rect positionFrom, Rect positionTo) {

        // The image view is sized and placed at the origin rectangle through top-left margins,
        // with no gravity, so its position equals positionFrom.
        _imageAnimated = new ImageView(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(positionFrom.width(), positionFrom.height());

        params.setMargins(positionFrom.left, positionFrom.top, 0, 0);
        params.gravity = Gravity.NO_GRAVITY;
        _imageAnimated.setLayoutParams(params);
        _imageAnimated.setImageBitmap(imageBitmap);
        // Added last to the FrameLayout, so it is drawn above _subContentLayout.
        _contentLayout.addView(_imageAnimated);

        ViewBoundsAnimation animationDetail = new ViewBoundsAnimation(positionFrom, positionTo);

        animationDetail.setDuration(700);
        // fillAfter keeps the image at the target rectangle until onActivityResult removes it.
        animationDetail.setFillAfter(true);

        animationDetail.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
                // As the move starts, the rest of the gallery fades to transparent over 500 ms,
                // ending before the 700 ms move.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(500);
                anim.setFillAfter(true);
                _subContentLayout.setAnimation(anim);

            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // The activity is chosen by _detailActivityIsLastOpen at the end of the animation;
                // both get the controller's current image index, under different extra keys, and
                // request code 1 brings control back to onActivityResult.
                if (!_detailActivityIsLastOpen) {
                    Intent intent = new Intent(GalleryActivity.this, LEImageListFullScreenActivity.class);
                    intent.putExtra("ExtraGalleryPosition",
                            GalleryController.getInstance()
                                    .getCurrentImageIndex());
                    startActivityForResult(intent, 1);
                    overridePendingTransition(android.R.anim.fade_in, 0);

                } else {

                    Intent intent = new Intent(GalleryActivity.this, GalleryDetailActivity.class);
                    intent.putExtra("ExtraDiaporamaIndex",
                            GalleryController.getInstance()
                                    .getCurrentImageIndex());
                    startActivityForResult(intent, 1);
                    overridePendingTransition(android.R.anim.fade_in, 0);
                }
            }

        });

        _imageAnimated.setAnimation(animationDetail);
    }
    
    @Override
    public void onGalleryItemDoubleTapPressed(ImageGalleryItem gri) {

        // The flag blocks a second transition until onActivityResult clears it.
        if (!_isActivityChangeAnimationRun) {
            _isActivityChangeAnimationRun = true;
            
            Rect rectFrom = new Rect();
            // The origin rectangle is built from the item image's left and top margins plus its
            // width and height.
            rectFrom.bottom = (int) (gri.getImageHeight() + gri.getImageMarginTop());
            rectFrom.top = (int) gri.getImageMarginTop();
            rectFrom.left = (int) gri.getImageMarginLeft();
            rectFrom.right = (int) (gri.getImageWidth() + gri.getImageMarginLeft());
            
            Rect rectTo = new Rect();
            
         
            if (!_detailActivityIsLastOpen) {
                // Full screen targets the whole display from (0, 0) to the stored screen width and
                // height.
                rectTo.bottom = _sheightDisplay;
                rectTo.top = 0;
                rectTo.left = 0;
                rectTo.right = _swidthDisplay;

            } else {

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // image in the right two thirds of the screen in landscape mode
                    rectTo.bottom = _sheightDisplay / 20 + _sheightDisplay * 2 / 3 - 25 + _navigationBar.getHeight();
                    rectTo.top = _sheightDisplay / 20 + 20 + _navigationBar.getHeight() + 5;
                    rectTo.left = _swidthDisplay / 3 + 20 + 5;
                    rectTo.right = _swidthDisplay - 25;
                } else {
                    // 2/5 screen image in portrait mode
                    rectTo.bottom = _sheightDisplay / 20 + _sheightDisplay * 2 / 5 - 25 + _navigationBar.getHeight();
                    rectTo.top = _sheightDisplay / 20 + 20 + 5+_navigationBar.getHeight();
                    rectTo.left = 25;
                    rectTo.right = _swidthDisplay - 25;
                }
                
            }
            
            animateViewToPosition(gri.getImageBitmap(), rectFrom, rectTo);
            
        }
        
    }
  
    /**
     * Sets the mode before starting the transition from the selected thumbnail, so the animation
     * ends in the detail activity.
     */
    public void runDetailActivity() {
        _detailActivityIsLastOpen = true;
        onGalleryItemDoubleTapPressed((ImageGalleryItem) _imagesHorizontalListView.getItemSelected());
    }
    
    /**
     * Same path as runDetailActivity, but the animation fills the screen and ends in the
     * full-screen activity.
     */
    public void runFullScreenActivity() {
        _detailActivityIsLastOpen = false;
        onGalleryItemDoubleTapPressed((ImageGalleryItem) _imagesHorizontalListView.getItemSelected());
    }
 
    @Override
    public void onQuitButtonPressed() {
        // Closes the controller before finishing, so a later launch builds a new one from the
        // intent.
        GalleryController.getInstance().close();
        this.finish();
    }

    @Override
    public void onGalleryButtonPressed() {
    }

    @Override
    public void onFullscreenButtonPressed() {
        runFullScreenActivity();
    }

    @Override
    public void onDetailButtonPressed() {
        runDetailActivity();
    }
    
    @Override
    public void onBackPressed() {
        // clear and quit
        GalleryController.getInstance().close();
      
        // The transition is set before super.onBackPressed, which finishes the activity through
        // the overridden finish.
        this.overridePendingTransition(0, android.R.anim.fade_out);
        super.onBackPressed();
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizes are refreshed first, since every layout below is computed from the new width and
        // height.
        this.initDisplaySizes();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
           
            // The same height formulas as onCreate are reapplied with the new size; LinearLayout
            // and FrameLayout params match the parents these views sit in.
            _listViewContainer.setLayoutParams(new LinearLayout.LayoutParams(_swidthDisplay,
                    _sheightDisplay - (DensityUtils.dpToPx(40) +
                            DensityUtils.dpToPx(60))));
            
            // Despite its name, this value is used as the group strip's top margin, which keeps
            // the strip at the bottom of the container.
            int bottomMarginForGroup = _sheightDisplay - (DensityUtils.dpToPx(40) +
                    DensityUtils.dpToPx(60))
                    - _gallery.getGalleryDescription().getGroupsHeight();           
 
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(_swidthDisplay,
                    _gallery.getGalleryDescription().getGroupsHeight());
            layoutParams.setMargins(0, bottomMarginForGroup, 0, 0);
            layoutParams.gravity = Gravity.NO_GRAVITY;
            
            _imageLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            _imageLayout.setGravity(Gravity.TOP);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _imageLayout.getLayoutParams();
            // Landscape keeps the thumbnails top aligned 7dp below the container top, as built in
            // onCreate.
            params.setMargins(0, DensityUtils.dpToPx(7), 0, 0);
            
            _imagesHorizontalListView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, _sheightDisplay - (DensityUtils.dpToPx(40) +
                            DensityUtils.dpToPx(60)) + ImageGalleryItem.MARGIN * 2
                            - _gallery.getGalleryDescription().getGroupsHeight() - 7));
            _groupHorizontalListView.setLayoutParams(layoutParams);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            _listViewContainer.setLayoutParams(new LinearLayout.LayoutParams(_swidthDisplay,
                    _sheightDisplay - (DensityUtils.dpToPx(40) +
                            DensityUtils.dpToPx(60))));

            int topMarginForGroup = _sheightDisplay - (DensityUtils.dpToPx(40) +
                    DensityUtils.dpToPx(60))
                    - _gallery.getGalleryDescription().getGroupsHeight();

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(_swidthDisplay,
                    _gallery.getGalleryDescription().getGroupsHeight());
            layoutParams.setMargins(0, topMarginForGroup, 0, 0);
            layoutParams.gravity = Gravity.NO_GRAVITY;
            
            _imageLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Portrait centres the thumbnail strip vertically and sets no top margin.
            _imageLayout.setGravity(Gravity.CENTER_VERTICAL);

            _imagesHorizontalListView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, _sheightDisplay - (DensityUtils.dpToPx(40) +
                            DensityUtils.dpToPx(60)) + ImageGalleryItem.MARGIN * 2
                            - _gallery.getGalleryDescription().getGroupsHeight() - 7));
            _groupHorizontalListView.setLayoutParams(layoutParams);
        }
    }

    /* (non-Javadoc)
     * @see com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinner.OnItemSelectedChangeListener#onItemSelectedChangeInLayout(int)
     */
    @Override
    public void onItemSelectedChangeInLayout(final int position) {
        // Keeps the group strip on the group holding the newly laid out image; images outside any
        // group (-1) leave it unchanged.
        int groupIndex = GalleryController.getInstance().getGroupIndex(position);

        if (groupIndex != -1) {
            _groupHorizontalListView.setSelection(groupIndex,
                    GalleryController.getInstance().getGroupPosition(groupIndex, position), false);
        }
    }

    /* (non-Javadoc)
     * @see com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinner.OnItemSelectedChangeListener#onItemValidated(int)
     */
    @Override
    public void onItemValidated(final int position) {
        // nothing
    }


}
