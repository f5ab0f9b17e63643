package com.ralvavan.dp.reader.gallery.fullscreen;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.AFDebugTools.ReportableActivity;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerIndexListener;
import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.GalleryButtonListener;
import com.ralvavan.dp.reader.gallery.GalleryController;
import com.ralvavan.dp.reader.gallery.GalleryNavigationBar;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.imagescollection.ImagesCollectionAdapter;
import com.ralvavan.dp.reader.layoutelements.imagescollection.ImagesCollectionItem;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.widget.pager.gesture.DelegatingGestureHandler;
import com.ralvavan.utils.SafeHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * This class is a activity to display a fullscreen of the LayoutElement Image.
 */
public class LEImageListFullScreenActivity extends ReportableActivity implements PagerIndexListener, GalleryButtonListener, PropertyChangeListener {

    /**
     * Intent extra holding the serialized AVEGallery; read only when no GalleryController instance
     * exists yet.
     */
    public static final String EXTRA_GALLERY = "ExtraGalleryDescription";

    /**
     * Intent extra holding the image name to open; it is resolved to an index through
     * GalleryController.findImageIndex.
     */
    public static final String EXTRA_CURRENT_IMAGE = "ExtraDiaporamaIndex";

    /**
     * Intent extra holding the gallery position to display.
     */
    public static final String EXTRA_GALLERY_POSITION = "ExtraGalleryPosition";

    private AVEGallery _aveGallery;

    private List<LEImageDescription> _layoutElementImageDesc;

    private String _imageDisplay;

    private int _extraImagesCollectionIndex;

    private Pager _pager;

    private GalleryNavigationBar _navigationBar;

    /**
     * Counts Loaded events from the status watched in onCreate; the first one only increments it,
     * and later ones reapply the fullscreen background color.
     */
    private int _countLayoutElementLoaded = 0;

    private ImagesCollectionAdapter _pagerAdapter;

    private ImagesCollectionItem _currentImagesColItem;
    
    private EventWellLayout _eventWell;

    private int _actionPosition;

    private Handler _handler;

    /**
     * Finish the activity.
     */
    private Runnable _finishActivityRunnable = new Runnable() {

        @Override
        public void run() {
            onGalleryButtonPressed();
        }
    };

    /**
     * Tracks whether the navigation bar is shown, so a single tap toggles it; onResume hides the
     * bar but leaves this flag unchanged.
     */
    private boolean _isVisible = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _layoutElementImageDesc = new ArrayList<LEImageDescription>();

        _handler = SafeHandler.getInstance().createHandler();

        Intent intent = getIntent();
        // An existing controller takes priority over the intent extras, so a running gallery keeps
        // its state. A position extra of -1, or no extra at all, falls back to the controller's
        // current index.
        if (GalleryController.getInstance() != null) {
            _aveGallery = GalleryController.getInstance().getGallery();
            _extraImagesCollectionIndex = (intent.getIntExtra(EXTRA_GALLERY_POSITION, -1) == -1)
                    ? GalleryController.getInstance().getCurrentIndex() : intent.getIntExtra(EXTRA_GALLERY_POSITION, -1);

            _layoutElementImageDesc.addAll(_aveGallery.getImageCollection());
        } else if (intent != null && intent.getExtras() != null) {
            // Reached only when no controller exists; getController then builds one from the
            // deserialized gallery.
            _aveGallery = (AVEGallery)intent.getSerializableExtra(EXTRA_GALLERY);

            // Initialize the controller for a new gallery
            if (_aveGallery != null) {
                _imageDisplay = intent.getStringExtra(EXTRA_CURRENT_IMAGE);
                _actionPosition = GalleryController.getController(this, _aveGallery).findImageIndex(_imageDisplay);
                _extraImagesCollectionIndex = _actionPosition;
                _layoutElementImageDesc.addAll(_aveGallery.getImageCollection());
                // Resets the controller to its first position whenever a new gallery starts from
                // the intent.
                GalleryController.getController(this, _aveGallery).setPosition(GalleryController.getController(this, _aveGallery).getPositions()[0]);
            }
        }

        // Runs after the branches above, so an image name in the intent overrides any index found
        // from the gallery position.
        testIntentAction();

        // With no images there is nothing to page through, so the controller is released and the
        // activity closes before any view is built.
        if (_layoutElementImageDesc.size() == 0) {
            GalleryController.getInstance().clear();
            this.finish();
            return;
        } else {
            buildUI();
        }
        
        // The status of only the initially selected image is watched; the index must be inside the
        // list, or get throws.
        _layoutElementImageDesc.get(_extraImagesCollectionIndex).getStatus().addPropertyChangeListener(this);

        // The page jump is posted so it runs after setContentView, when the pager can lay out its
        // pages.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _pager.goToPage(_extraImagesCollectionIndex, false);
            }
        });
    }

    /**
     * Call on the on the onCreate method to init the view of the activity. Overriding this method is possible, but it is recommened to call
     * super.buildUI() to init the basic views.
     */
    protected void buildUI() {

        FrameLayout contentView = new FrameLayout(this);

        Drawable windowBackground = new ColorDrawable(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(windowBackground);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        contentView.setLayoutParams(lp);


        // Build the pager
        _eventWell = new EventWellLayout(this);
        _eventWell.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The pager is added first and the event well above it, so touches reach the well and are
        // passed on to the pager and the current image's pan-zoom view.
        _pager = new Pager(this, AVEDocument.NavigationModeType.SCROLL);
        _pager.setElasticMode(DelegatingGestureHandler.ElasticMode.ELLASTIC);
        _pager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        _pager.setPagerIndexListener(this);
        // A double tap acts like the gallery button: it opens the thumbnails, or closes this
        // screen if the gallery is already open.
        _pager.setActionOnDoubleClick(_finishActivityRunnable);
        _pager.setActionOnClick(changeNavigationBarVisibility);
        _pager.setBackgroundColor(_aveGallery.getGalleryDescription().getFullScreenBackgroundColor());
        // Build the adatper with the first _position set to the current.
        _pagerAdapter = new ImagesCollectionAdapter(this, _layoutElementImageDesc, LEImage.DisplayMode.PanZoom, true);
        // The current position is set before setAdapter so the first page built is the selected
        // image.
        _pagerAdapter.setDefaultPosition(-1);
        _pagerAdapter.setCurrentPosition(_extraImagesCollectionIndex);
        _pager.setAdapter(_pagerAdapter, false);
        _eventWell.addWell(_pager.getPagerLayoutEventWell());

        // Build the NavigationBar
        _navigationBar = new GalleryNavigationBar(this, _aveGallery, 1);
        // Hide the navigation bar until the user taps the image.
        _navigationBar.setVisibility(View.INVISIBLE);

        _navigationBar.setListener(this);

        // Add layout and menu to root one.
        contentView.addView(_pager);
        contentView.addView(_eventWell);
        contentView.addView(_navigationBar);

        setContentView(contentView);
    }

    @Override
    public void onBackPressed() {
        // Release the controller.
        GalleryController.getInstance().clear();
        // Animate the transition.
        overridePendingTransition(0, android.R.anim.fade_out);
        // Launch the default implementation of onBackPressed()
        super.onBackPressed();
    }

    @Override
    public void isAtIndex(Pager pager, int index, GestureEngine gestureEngine) {

        // Removes the previous item's pan-zoom well before adding the new one, so only the visible
        // image gets gestures.
        if (_currentImagesColItem != null && _currentImagesColItem.getLEImage() != null) {
            _eventWell.removeWell(_currentImagesColItem.getPanZoomImageViewEventWell());
        }

        _currentImagesColItem = (ImagesCollectionItem) pager.getCurrentLayoutPager();
        _eventWell.addWell(_currentImagesColItem.getPanZoomImageViewEventWell());

        // This check comes after the well has already been added, so it does not guard the addWell
        // call above.
        if (_currentImagesColItem != null) {
            // Update the currentIndex of the controller.
            GalleryController.getInstance().setCurrentIndex(_currentImagesColItem.getPagerIndex());
        }
    }

    @Override
    protected void onDestroy() {

        // Only pager children that are ImagesCollectionItem instances hold image resources to
        // release; other children are skipped.
        if (_pager != null) {
            for (int i = 0; i < _pager.getChildCount(); i++) {
                View child = _pager.getChildAt(i);
                if (child instanceof ImagesCollectionItem) {
                    ((ImagesCollectionItem) child).release();
                }
            }
        }

        super.onDestroy();
    }

    /**
     * Test and find the action position in the extra of the intent.
     */
    private boolean testIntentAction() {

        Boolean actionTested = false;

        Intent intent = getIntent();
        // Test if the intent contains an imageName.
        if (intent.getStringExtra(LEImageListFullScreenActivity.EXTRA_CURRENT_IMAGE) != null) {
            // Check if the imageName has changed
            if (!(_imageDisplay == intent.getStringExtra(LEImageListFullScreenActivity.EXTRA_CURRENT_IMAGE))) {
                // Set the new imageName to imageDisplay
                _imageDisplay = intent.getStringExtra(LEImageListFullScreenActivity.EXTRA_CURRENT_IMAGE);
                // Find the position
                _extraImagesCollectionIndex = GalleryController.getInstance().findImageIndex(_imageDisplay);
                // Set the position in the controller.
                GalleryController.getInstance().setCurrentIndex(_extraImagesCollectionIndex);
                actionTested = true;
            }
        }
        // The result is not used by onCreate.
        return actionTested;
    }

    @Override
    public void onResume() {

        super.onResume();

        // We make the navigationBar invisible.
        _navigationBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void startActivity(Intent intent) {

        // Start Activity and animate transition.
        super.startActivity(intent);
        // The exit animation is zero because this activity fades over the new one.
        overridePendingTransition(android.R.anim.fade_in, 0);
    }

    @Override
    public void finish() {
        // End Activity and animate transition.
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getNewValue() == Status.LoadState.Loaded) {
            // The first Loaded event is ignored, and the background is reapplied from the second
            // one on.
            if (_countLayoutElementLoaded > 0) {
                _pager.setBackgroundColor(_aveGallery.getGalleryDescription().getFullScreenBackgroundColor());
            } else {
                _countLayoutElementLoaded++;
            }
        }
    }



    // ------------------------------
    // Action Bar buttons
    // ------------------------------

    /**
     * If you touch the GalleryNavigationBar button, it will exit the fullscreen activity.
     */
    @Override
    public void onQuitButtonPressed() {
        GalleryController.getInstance().clear();
        finish();
    }

    /**
     * If you touch the thumbnail button in the GalleryNavigationBar, it will open the thumbnails gallery.
     */
    @Override
    public void onGalleryButtonPressed() {
        if (!GalleryController.getInstance().isGalleryOpened()) {
            // Tells GalleryActivity that it is resuming from this fullscreen screen.
            GalleryActivity._sResumeFromActivity = true;
            // Open the thumbnails gallery.
            startActivity(new Intent(this, GalleryActivity.class));
            // Mark the gallery as opened in the controller.
            GalleryController.getInstance().setGalleryOpened();
        } else {
            // Reset the state to the FullScreen LEImage
            GalleryController.getInstance().resetState();
            // Animate the transition
            overridePendingTransition(android.R.anim.fade_in, 0);
            // End activity
            finish();
        }
    }

    @Override
    public void onFullscreenButtonPressed() {

    }

    /**
     * If you touch the detail button in the GalleryNavigationBar, it will open the gallery detail.
     */
    @Override
    public void onDetailButtonPressed() {
        // Launch the detail view.
        startActivityForResult(new Intent(this, GalleryDetailActivity.class), 1);
        // Transition Animation.
        overridePendingTransition(android.R.anim.fade_in, 0);
        // Change the state of the controller.
        GalleryController.getInstance().resetState();
    }

    /**
     * When the user single tap the image the NavigationBar of gallery become visible.
     */
    private Runnable changeNavigationBarVisibility = new Runnable() {
        @Override
        public void run() {
            if (_isVisible) {
                _navigationBar.setVisibility(View.INVISIBLE);
                _isVisible = false;
            } else {
                _navigationBar.setVisibility(View.VISIBLE);
                _isVisible = true;
            }
        }
    };

}
