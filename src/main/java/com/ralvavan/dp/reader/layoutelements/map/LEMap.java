/*
 * Shows a configurable map inside a page layout, picking one backend at construction: a Google map
 * when Google Play services reports success, OpenGL ES 2.0 is present and both map permissions are
 * granted, otherwise an Amazon map if its class can be loaded, otherwise a static fallback panel.
 * An Amazon map is only built in full-screen mode; inline it is replaced by a panel with a
 * full-screen button. The caller sets full-screen mode and the bundle, then onPreload builds the
 * map and toolbar, and onStart attaches the views. After that, the lifecycle callbacks forward to
 * the map delegate under one shared guard on the two provider flags and the full-screen flag. A
 * popup toolbar opened from a corner button lets the user switch map type, return to the start
 * position or jump to their own location.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription.LEMapItems;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription.LEMapType;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription.MapPinColor;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.widgets.ArrowPopup;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Map layout element, backed by Google Maps or, as a fallback, Amazon Maps.<br/>
 * Uses the ArrowPopup to create the toolbar.<br/>
 * The Map allows to show the geolocalisation or reframe a point by position, zoom and map type.
 */
public class LEMap extends LayoutElement<LEMapDescription> {

    /**
     * Corner button whose tap opens _arrowPopup; it is added on top of the map only when a real
     * map is shown.
     */
    private ImageView _mapButton;
    private ArrowPopup _arrowPopup;
    private LinearLayout _toolBarButton;
    private ImageView _fullScreenButton;
    private ImageView _quitFullScreenButton;
    private CameraChangeListener _cameraChangeListener;
    /**
     * True only when both the app's MAPS_RECEIVE permission and the GSERVICES read permission are
     * granted; required for the Google backend.
     */
    private boolean _hasPermission;
    /**
     * True when either coarse or fine location is granted; gates the geolocation toolbar button
     * and every setGeolocalisation call.
     */
    private boolean _hasLocationPermission;
    /**
     * Non-null only when Google is available (set in initialize) or when Amazon is available in
     * full-screen mode (set in onPreload); each lifecycle method repeats that same condition
     * before touching it.
     */
    private MapDelegate _mapView;
    /**
     * Saved state supplied through setBundle and passed to the map's onCreate only in full-screen
     * mode.
     */
    private Bundle _bundle;
    private LEMapGestureHandler _gestureHandler = new LEMapGestureHandler(this);
    private boolean _googleMapsAvailable = false;
    private boolean _amazonMapsAvailable = false;
    private boolean _fullScreenEnabled = false;
    /**
     * Display size in pixels, refreshed on configuration changes; its width sets the popup width
     * and the per-button maximum toolbar width.
     */
    private Point _size;
    /**
     * Built only in onPreload when no live map will be shown; onStart adds it instead of the map.
     */
    private FrameLayout _fallbackView;

    /**
     * All views and provider flags are prepared here, but the description is not read until
     * onPreload.
     */
    public LEMap(Context context) {
        super(context);
        initialize();
    }

    /**
     * Checks the available map providers and permissions, then creates the map buttons and the popup.
     */
    private void initialize() {

        // Read before createMapPopup, which sizes the popup from _size.x.
        _size = DeviceUtils.getDisplaySize(getContext());

        // Both permissions must be granted, so the second check is combined with AND.
        _hasPermission = hasPermission(getContext().getApplicationContext().getPackageName() + ".permission.MAPS_RECEIVE");
        _hasPermission = _hasPermission && hasPermission("com.google.android.providers.gsf.permission.READ_GSERVICES");
        // Either location permission is enough, so the second check is combined with OR.
        _hasLocationPermission = hasPermission("android.permission.ACCESS_COARSE_LOCATION");
        _hasLocationPermission = _hasLocationPermission || hasPermission("android.permission.ACCESS_FINE_LOCATION");
        final int googlePlay = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
        if (googlePlay == ConnectionResult.SUCCESS) {
            // Play services alone is not enough; without OpenGL ES 2.0 or the map permissions the
            // code falls through to the Amazon probe.
            if (supportsOpenGlEs2() && _hasPermission) {
                _googleMapsAvailable = true;
            }
            else {
                Log.d("LEMAP", "Open GL ES 2.0 was not found on device or _hasPermission == " + _hasPermission);
            }
        }
        else {
            Log.d("LEMAP", "Google Play Service is not available");
        }

        try {
            // The Amazon probe runs only when Google was rejected, so at most one of the two
            // provider flags is ever true.
            if (!_googleMapsAvailable) {
                // Loading the class by name is the availability test; a missing class throws and
                // leaves _amazonMapsAvailable false.
                Class.forName("com.amazon.geo.maps.MapView");
                _amazonMapsAvailable = true;
            }
        }
        catch (Exception e) {
            Log.d("LEMAP", "Amazon Maps is not available");
        }

        // The Google view is created now so that onPreload can call onCreate on it; the Amazon
        // view is created later and only for full screen.
        if (_googleMapsAvailable) {
            createGoogleMapView();
        }

        // These buttons are created whatever the provider is, so the toolbar and button loaders
        // never meet null views.
        createMapPopup();
        createFullScreenButton();
        createQuitFullScreenButton();

    }

    private void createGoogleMapView() {
        // Starts from fixed centre and zoom values; setupMap then jumps to the description's start
        // position.
        _mapView = new MapGoogleMapView(getContext(), 43.6, 3.8833, 10);
    }

    private void createAmazonMapView() {
        // The Amazon map needs an API key, read from the engine's string resources.
        _mapView = new MapAmazonMapView(getContext(), getResources().getString(EngineResources.StringIds.afdpreaderengine_lemap_amazon_map_api_key));
    }

    private void createFallbackView() {
        _fallbackView = new FrameLayout(getContext());
        _fallbackView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // With Amazon present, the inline panel invites the user to open the full-screen Amazon
        // map instead of showing an error image.
        if (_amazonMapsAvailable) {
            _fallbackView.setBackgroundColor(Color.rgb(203, 203, 203));
            TextView fullScreenTV = new TextView(getContext());
            fullScreenTV.setText(EngineResources.StringIds.afdpreaderengine_lemap_text_view_full_screen);
            fullScreenTV.setPadding(10, 10, 10, 10);
            fullScreenTV.setGravity(Gravity.CENTER);
            fullScreenTV.setTextColor(Color.BLACK);
            fullScreenTV.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            // Replaces _fullScreenButton with a fresh view; because _amazonMapsAvailable is true,
            // it gets the 50dp bottom-right layout. onPreload calls loadFullScreenButtonImage
            // after this, so the image and click listener land on this new instance.
            createFullScreenButton();
            _fallbackView.addView(_fullScreenButton);

            _fallbackView.addView(fullScreenTV);
        }
        else {
            // With no provider at all, only a centred error image is shown.
            _fallbackView.setBackgroundColor(Color.rgb(176, 176, 176));
            Bitmap image = BitmapFactory.decodeResource(getResources(),
                    EngineResources.DrawableIds.afdpreaderengine_map_error);
            ImageView imageView = new ImageView(getContext());
            imageView.setImageBitmap(image);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            _fallbackView.addView(imageView);
        }

    }

    private void setupMap() {
        // Requires a non-null _mapView and a loaded description; onPreload calls this only on the
        // Google or full-screen Amazon paths.
        _mapView.initialize(getContext());
        if (_hasLocationPermission) {
            _mapView.setGeolocalisation(true, false);
        }
        // Temporary settings; they are replaced below by the description's zoom and pan flags
        // after the jump to the start position.
        _mapView.setMapControlsSettings(true, false, false);
        _mapView.setMapGesturesSettings(true, false, true, false);
        _mapView.setMapType(_layoutElementDescription.getMapType());
        _cameraChangeListener = new CameraChangeListener() {

            @Override
            public void onCameraChanged(CameraPosition2 cameraPosition2) {
                // Compares coordinates cut down to four decimals with floor, so tiny camera drift
                // still counts as being at the origin. Example: 43.60004 becomes
                // floor(436000.4)/10000 = 43.6, which matches a start latitude of 43.6 and
                // disables the button.
                if (Math.floor(cameraPosition2.getLatitude() * 10000) / 10000 == Math.floor(_layoutElementDescription.getStartPosition()
                        .getLatLng().getLatitude() * 10000) / 10000
                        && Math.floor(cameraPosition2.getLongitude() * 10000) / 10000 == Math.floor(_layoutElementDescription.getStartPosition()
                                .getLatLng().getLongitude() * 10000) / 10000) {
                    // _goToOriginButton already exists because createMapPopup ran during
                    // construction.
                    _goToOriginButton.setEnabled(false);
                }
                else {
                    _goToOriginButton.setEnabled(true);
                }
            }
        };

        _mapView.setOnCameraChangeListener(_cameraChangeListener);
        if (_hasLocationPermission) {

             // The geolocation button starts disabled with a waiting label in updateToolBar; the
             // first location fix enables it and switches the label.
             _locationListener = new LocationListener2() {

                @Override
                public void onLocationChanged(Location location) {
                    _geolocationButton.setEnabled(true);
                    _geolocationButton.setText(EngineResources.StringIds.afdpreaderengine_lemap_btn_geolocalitaion_ok);
                }
            };

            _mapView.setOnMyLocationChangeListener(_locationListener);
        }

        // Jumps without animation for the initial frame; the go-to-origin button uses animateTo
        // instead.
        _mapView.jumpTo(_layoutElementDescription.getStartPosition().getLatLng().getLatitude(),
                _layoutElementDescription.getStartPosition().getLatLng().getLongitude(),
                _layoutElementDescription.getStartPosition().getZoom());

        boolean zoom = _layoutElementDescription.isZoomEnabled();
        boolean pan = _layoutElementDescription.isPanEnabled();

        // The zoom flag drives both the zoom controls and the zoom gesture, and pan drives the
        // scroll gesture.
        _mapView.setMapControlsSettings(zoom, false, false);
        _mapView.setMapGesturesSettings(zoom, false, pan, false);

        for (MapAnnotationDescription currentAnnotation : _layoutElementDescription.getAnnotations()) {
            // Only annotations marked to show a callout become pins; any colour other than red,
            // violet or green is silently skipped.
            if (currentAnnotation.isCallOutShowed()) {
                final double lat = currentAnnotation.getLatLng().getLatitude();
                final double lng = currentAnnotation.getLatLng().getLongitude();
                final String title = currentAnnotation.getTitle();
                final String snippet = currentAnnotation.getSubTitle();
                final MapPinColor pinColor = currentAnnotation.getPinColor();
                switch (pinColor) {
                    case RED: {
                        _mapView.addPin(lat, lng, title, snippet, MapPinColor.RED);
                        break;
                    }
                    case VIOLET: {
                        _mapView.addPin(lat, lng, title, snippet, MapPinColor.VIOLET);
                        break;
                    }
                    case GREEN: {
                        _mapView.addPin(lat,lng, title, snippet, MapPinColor.GREEN);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Create the button which make the appear of LE popup then each button from LE popup.
     */
    private void createMapPopup() {
        _mapButton = new ImageView(getContext());
        _mapButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        // The popup width is fixed here to the display width at construction and is not recomputed
        // on rotation.
        _arrowPopup = new ArrowPopup(getContext(), _size.x);
        _toolBarButton = new LinearLayout(getContext());
        _toolBarButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _arrowPopup.setContentView(_toolBarButton);

        // The popup is anchored to the map button when shown.
        _mapButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                _arrowPopup.show(_mapButton);
            }
        });

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        // 3dp from the top-left corner and 50dp square; the full-screen button sits 56dp from the
        // top, leaving a 3dp gap under it.
        fl.setMargins(DensityUtils.dpToPx(3), DensityUtils.dpToPx(3), 0, 0);
        fl.width = DensityUtils.dpToPx(50);
        fl.height = DensityUtils.dpToPx(50);
        _mapButton.setLayoutParams(fl);



        // Created empty; updateToolBar sets their text and listeners and decides which ones are
        // added.
        _geolocationButton = new Button(getContext());
        _goToOriginButton = new Button(getContext());
        _standardButton = new Button(getContext());
        _satelliteButton = new Button(getContext());
        _hybridButton = new Button(getContext());
        _terrainButton = new Button(getContext());

    }

    /**
     * Assigned only when location permission exists; it is set as the map's my-location listener.
     */
    private LocationListener2 _locationListener;

    /**
     * Create each button for the toolBar menu, attaches its listener, add it as a child of the toolBar.
     * Create/Refresh the toolbar Menu
     */
    public void updateToolBar() {

        // Clearing first lets this run again on rotation without adding a view that already has a
        // parent, which would throw.
        _toolBarButton.removeAllViews();
        // Check if there is a button
        if (_layoutElementDescription.getToolBarImageButton() != null && _layoutElementDescription.getToolBarImageButton().getFileSource() != null) {

            Bitmap image = BitmapFactory.decodeFile(_layoutElementDescription.getToolBarImageButton().getFileSource().getAbsoluteFilePath());
            _mapButton.setImageBitmap(image);
        }

        // Default cap is 300dp when no items are listed. Otherwise each button gets the display
        // width divided by the item count, using integer division, e.g. 1080 / 4 = 270 px. The
        // count includes items that are later skipped.
        int maxWidth = DensityUtils.dpToPx(300);
        if (_layoutElementDescription.getToolBarItems().size() > 0) {
            maxWidth = Math.round(_size.x / _layoutElementDescription.getToolBarItems().size());
        }

        // Listed in the description but still omitted without location permission.
        if (_layoutElementDescription.getToolBarItems().contains(LEMapItems.GEOLOCALISATION) && _hasLocationPermission) {
            // Reset to disabled and waiting on each rebuild, including after rotation, until the
            // location listener fires again.
            _geolocationButton.setEnabled(false);
            _geolocationButton.setEllipsize(TruncateAt.END);
            _geolocationButton.setText(EngineResources.StringIds.afdpreaderengine_lemap_btn_geolocalisation_waiting);
            _geolocationButton.setMaxWidth(maxWidth);
            _geolocationButton.setSingleLine();

            _geolocationButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    _arrowPopup.dismiss();
                    _mapView.moveToMyLocation();

                }
            });

            // Zero width with weight 1 makes all added buttons share the toolbar width equally.
            _toolBarButton.addView(_geolocationButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        if (_layoutElementDescription.getToolBarItems().contains(LEMapItems.GO_TO_ORIGIN)) {
            _goToOriginButton.setText(EngineResources.StringIds.afdpreaderengine_lemap_btn_go_to_origine);
            _goToOriginButton.setMaxWidth(maxWidth);
            _goToOriginButton.setEllipsize(TruncateAt.END);
            _goToOriginButton.setSingleLine();
            _goToOriginButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Animates back to the description's start position, which lets the camera
                    // listener disable this button again.
                    _mapView.animateTo(_layoutElementDescription.getStartPosition().getLatLng().getLatitude(),
                            _layoutElementDescription.getStartPosition().getLatLng().getLongitude(),
                            _layoutElementDescription.getStartPosition().getZoom());
                    _arrowPopup.dismiss();
                }
            });
            _toolBarButton.addView(_goToOriginButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        if (_layoutElementDescription.getToolBarItems().contains(LEMapItems.STANDARD)) {
            _standardButton.setText(EngineResources.StringIds.afdpreaderengine_lemap_btn_maptype_standard);
            _standardButton.setMaxWidth(maxWidth);
            _standardButton.setEllipsize(TruncateAt.END);
            _standardButton.setSingleLine();
            _standardButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    _mapView.setMapType(LEMapType.STANDARD);
                    _arrowPopup.dismiss();
                }
            });
            _toolBarButton.addView(_standardButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        if (_layoutElementDescription.getToolBarItems().contains(LEMapItems.SATELLITE)) {
            _satelliteButton.setText(EngineResources.StringIds.afdpreaderengine_lemap_btn_maptype_satellite);
            _satelliteButton.setMaxWidth(maxWidth);
            _satelliteButton.setEllipsize(TruncateAt.END);
            _satelliteButton.setSingleLine();
            _satelliteButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    _mapView.setMapType(LEMapType.SATELLITE);
                    _arrowPopup.dismiss();
                }
            });
            _toolBarButton.addView(_satelliteButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        if (_layoutElementDescription.getToolBarItems().contains(LEMapItems.HYBRID)) {
            _hybridButton.setText(EngineResources.StringIds.afdpreaderengine_lemap_btn_maptype_hybrid);
            _hybridButton.setMaxWidth(maxWidth);
            _hybridButton.setEllipsize(TruncateAt.END);
            _hybridButton.setSingleLine();
            _hybridButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    _mapView.setMapType(LEMapType.HYBRID);
                    _arrowPopup.dismiss();
                }
            });
            // Hybrid is added when Amazon is absent, or when Amazon is present and SATELLITE is
            // not listed, so under Amazon only one of the two appears.
            if (!_amazonMapsAvailable || (_amazonMapsAvailable && !_layoutElementDescription.getToolBarItems().contains(LEMapItems.SATELLITE))) {
                _toolBarButton.addView(_hybridButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
        }

        if (_layoutElementDescription.getToolBarItems().contains(LEMapItems.TERRAIN)) {
            _terrainButton.setText(EngineResources.StringIds.afdpreaderengine_lemap_btn_maptype_terrain);
            _terrainButton.setMaxWidth(maxWidth);
            _terrainButton.setEllipsize(TruncateAt.END);
            _terrainButton.setSingleLine();
            _terrainButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    _mapView.setMapType(LEMapType.TERRAIN);
                    _arrowPopup.dismiss();
                }
            });
            // AND binds tighter than OR, so terrain is added when Amazon is absent, or when Amazon
            // is present and neither SATELLITE nor HYBRID is listed.
            if (!_amazonMapsAvailable ||
                    (_amazonMapsAvailable
                            && !_layoutElementDescription.getToolBarItems().contains(LEMapItems.SATELLITE)) && !_layoutElementDescription.getToolBarItems().contains(LEMapItems.HYBRID)) {
                _toolBarButton.addView(_terrainButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }

    private void createFullScreenButton() {
        _fullScreenButton = new ImageView(getContext());
        _fullScreenButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());

        // Under Amazon this button lives in the fallback panel's bottom-right corner; otherwise it
        // stacks under the map button at 3dp left and 56dp top.
        if (_amazonMapsAvailable) {
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(DensityUtils.dpToPx(50), DensityUtils.dpToPx(50), Gravity.BOTTOM | Gravity.RIGHT);
            _fullScreenButton.setLayoutParams(fl);
        }
        else {
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
            fl.width = DensityUtils.dpToPx(50);
            fl.height = DensityUtils.dpToPx(50);
            fl.setMargins(DensityUtils.dpToPx(3), DensityUtils.dpToPx(56), 0, 0);
            _fullScreenButton.setLayoutParams(fl);
        }
    }

    private void loadFullScreenButtonImage() {
        Bitmap image;
        // A custom image from the description is honoured only without Amazon; all other cases use
        // the bundled drawable.
        if (!_amazonMapsAvailable) {
            if (_layoutElementDescription.getImageButtonFullScreen() != null && _layoutElementDescription.getImageButtonFullScreen().getFileSource() != null) {
                image = BitmapFactory.decodeFile(_layoutElementDescription.getImageButtonFullScreen().getFileSource().getAbsoluteFilePath());
            }
            else {
                image = BitmapFactory.decodeResource(getResources(), EngineResources.DrawableIds.afdpreaderengine_map_fullscreen_btn);
            }
        }
        else {
            image = BitmapFactory.decodeResource(getResources(), EngineResources.DrawableIds.afdpreaderengine_map_fullscreen_btn);
        }

        _fullScreenButton.setImageBitmap(image);
        // The listener is attached here, after onPreload may have replaced the button in
        // createFallbackView, so the shown instance is the one that responds.
        _fullScreenButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startFullscreen();
            }
        });
    }

    /**
     * No click listener is set here; callers obtain the button through getQuitFullScreenButton and
     * attach their own.
     */
    private void createQuitFullScreenButton() {
        _quitFullScreenButton = new ImageView(getContext());
        _quitFullScreenButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        fl.setMargins(DensityUtils.dpToPx(3), DensityUtils.dpToPx(50), 0, 0);
        fl.width = DensityUtils.dpToPx(50);
        fl.height = DensityUtils.dpToPx(50);
        _quitFullScreenButton.setLayoutParams(fl);
    }

    private void loadQuitFullScreenButtonImage() {
        Bitmap image;
        // Uses the same choice as the full-screen image: a custom file only without Amazon, else
        // the bundled drawable.
        if (!_amazonMapsAvailable) {
            if (_layoutElementDescription.getImageButtonQuitFullScreen() != null && _layoutElementDescription.getImageButtonQuitFullScreen().getFileSource() != null) {
                image = BitmapFactory.decodeFile(_layoutElementDescription.getImageButtonQuitFullScreen().getFileSource().getAbsoluteFilePath());
            }
            else {
                image = BitmapFactory.decodeResource(getResources(), EngineResources.DrawableIds.afdpreaderengine_map_fullscreen_btn);
            }
        }
        else {
            image = BitmapFactory.decodeResource(getResources(), EngineResources.DrawableIds.afdpreaderengine_map_fullscreen_btn);
        }
        _quitFullScreenButton.setImageBitmap(image);
    }

    private Button _geolocationButton;
    private Button _goToOriginButton;
    private Button _standardButton;
    private Button _satelliteButton;
    private Button _hybridButton;
    private Button _terrainButton;

    @Override
    public void onPreload() {

        if (_googleMapsAvailable) {
            // In full-screen mode the map is created from the bundle given to setBundle, so
            // setBundle and setFullScreenEnable must be called before onPreload.
            if (_fullScreenEnabled) {
                _mapView.onCreate(_bundle);
                setupMap();
            }
            else {
                // Inline, map creation and setup are passed as a runnable to SafeHandler's
                // postAndWait.
                SafeHandler.getInstance().postAndWait(new Runnable() {

                    @Override
                    public void run() {
                        // The map's state bundle is kept in the hosting activity's intent under
                        // "GOOGLEMAPS"; when it is missing, an empty one is created and stored, so
                        // later calls find it there.
                        Bundle bundle = ((Activity) getContext()).getIntent().getBundleExtra("GOOGLEMAPS");
                        if (bundle == null) {
                            bundle = new Bundle();
                            ((Activity) getContext()).getIntent().putExtra("GOOGLEMAPS", bundle);
                        }
                        _mapView.onCreate(bundle);
                        setupMap();
                    }
                });
            }
        }
        else if (_amazonMapsAvailable && _fullScreenEnabled) {
            // Amazon gets a real map only in full screen; inline it falls to the fallback view
            // below.
            createAmazonMapView();
            setupMap();
        }
        else {
            createFallbackView();
        }

        // Runs after setupMap or createFallbackView so the toolbar and button images apply to the
        // views that will actually be attached.
        updateToolBar();
        loadFullScreenButtonImage();
        loadQuitFullScreenButtonImage();

        // Reports loading as complete right after the synchronous setup above.
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onLoad() {
    }

    /**
     * Re-enables location display that onActivityPause or onPause switched off, under the same
     * guard that ensures _mapView exists.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (_googleMapsAvailable || (_amazonMapsAvailable && _fullScreenEnabled)) {
            _mapView.onResume();
            if (_hasLocationPermission && !_mapView.isMyLocationEnabled()) {
                _mapView.setGeolocalisation(true, false);
            }
        }
    }

    /**
     * Turns location display off while paused; onActivityResume and onStart turn it back on.
     */
    @Override
    public void onActivityPause() {
        super.onActivityPause();

        if (_googleMapsAvailable || (_amazonMapsAvailable && _fullScreenEnabled)) {
            _mapView.onPause();
            if (_hasLocationPermission && _mapView.isMyLocationEnabled()) {
                _mapView.setGeolocalisation(false, false);
            }
        }

    }

    @Override
    public void onStart() {
        // Without a usable map, only the fallback view is shown.
        if (!_googleMapsAvailable && (!_amazonMapsAvailable || !_fullScreenEnabled)) {
            // _fallbackView was built in onPreload, so onPreload must run before onStart.
            this.addView(_fallbackView);
        }
        else {
            // The map view goes first so the corner buttons added after it are drawn above it.
            this.addView(_mapView.getView());
            this.addView(_mapButton);

            // Full screen shows only the quit button; inline shows the full-screen button and
            // resumes the map here.
            if (_fullScreenEnabled) {
                this.addView(_quitFullScreenButton);
            }
            else {
                this.addView(_fullScreenButton);
                _mapView.onResume();
            }

            if (_hasLocationPermission && !_mapView.isMyLocationEnabled()) {
                _mapView.setGeolocalisation(true, false);
            }
        }
    }

    @Override
    public void onPause() {
        // Same guard as the other lifecycle methods, so a null _mapView is never touched.
        if (_googleMapsAvailable || (_amazonMapsAvailable && _fullScreenEnabled)) {
            _mapView.onPause();
            if (_hasLocationPermission && _mapView.isMyLocationEnabled()) {
                _mapView.setGeolocalisation(false, false);
            }
        }
    }

    @Override
    public void onUnload() {
        if (_googleMapsAvailable || (_amazonMapsAvailable && _fullScreenEnabled)) {
            // The map is paused and the popup closed before children are removed.
            _mapView.onPause();
            _arrowPopup.dismiss();
        }
        // Removing all children lets a later onStart add them again without a view already having
        // a parent.
        this.removeAllViews();
    }

    @Override
    public void onDestroy() {
        // Destroys the map only on the paths where one was created.
        if (_googleMapsAvailable || (_amazonMapsAvailable && _fullScreenEnabled)) {
            _arrowPopup.dismiss();
            _mapView.onDestroy();
        }
    }

    @Override
    public EventWellListener<?> getEventWellListener() {
        // Gestures are routed to the handler created with this element at field initialisation.
        return _gestureHandler;
    }

    /**
     * Open the full screen map activity ({@link LEMapFullScreenActivity} or {@link LEMapFullScreenAmazonActivity}).
     */
    @Override
    public void startFullscreen() {

        // The Google activity also receives the current camera so it opens at the same framing;
        // the Amazon activity gets only the description.
        if (_googleMapsAvailable) {
            Intent showMap = new Intent(getContext(), LEMapFullScreenActivity.class);
            showMap.putExtra("ExtraDescription", _layoutElementDescription);
            showMap.putExtra("ExtraCameraPosition", _mapView.getCameraPosition());

            ((Activity) getContext()).startActivityForResult(showMap, 6000);
        }
        else if (_amazonMapsAvailable) {
            Intent intent = new Intent(getContext(), LEMapFullScreenAmazonActivity.class);
            intent.putExtra("ExtraDescription", _layoutElementDescription);

            ((Activity) getContext()).startActivityForResult(intent, 6000);
        }
        ((Activity) getContext()).overridePendingTransition(android.R.anim.fade_in, 0);

    }

    /**
     * Moves the camera at the "latitude, longitude ,zoom" position and sets the map type.
     * 
     * @param latitude Latitude
     * @param longitude Longitude
     * @param zoom Zoom.
     * @param type Map type.
     */
    public void moveCamera(double latitude, double longitude, float zoom, LEMapType type) {
        // Requires a live _mapView; the camera jumps before the map type changes.
        _mapView.jumpTo(latitude, longitude, zoom);
        _mapView.setMapType(type);
    }

    /**
     * Get the quit FullScreen button.
     * 
     * @return {@link ImageView}
     */
    public ImageView getQuitFullScreenButton() {
        return _quitFullScreenButton;
    }

    public CameraPosition2 getCameraPosition() {
        // Valid only when _mapView exists, i.e. Google, or Amazon in full screen.
        return _mapView.getCameraPosition();
    }

    /**
     * Set true if the map should be displayed in fullscreen.
     * 
     * @param isFullScreen
     */
    public void setFullScreenEnable(boolean isFullScreen) {
        // Read by onPreload, onStart and every lifecycle guard, so it must be set before onPreload
        // and left unchanged afterwards.
        _fullScreenEnabled = isFullScreen;
    }

    /**
     * Set the bundle of the map.
     * 
     * @param bundle Bundle
     */
    public void setBundle(Bundle bundle) {
        // Used only on the full-screen Google path in onPreload.
        _bundle = bundle;
    }

    /**
     * Set the camera position and the map type.
     * 
     * @param position CameraPosition.
     */
    public void setCameraPosition(CameraPosition2 position) {
        // Sets the type first, then jumps to the stored latitude, longitude and zoom; requires a
        // live _mapView.
        _mapView.setMapType(position.getMapType());
        _mapView.jumpTo(position.getLatitude(), position.getLongitude(), position.getZoom());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Refreshed before the early return so later toolbar rebuilds use the new width.
        _size = DeviceUtils.getDisplaySize(getContext());

        // Same condition as onStart's fallback branch: no live map means no toolbar to rebuild.
        if (!_googleMapsAvailable && (!_amazonMapsAvailable || !_fullScreenEnabled)) {
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Both orientations rebuild the toolbar with the new per-button width and re-add the
            // map button, moving it to the end of the child list.
            removeView(_mapButton);
            _toolBarButton.removeAllViews();
            updateToolBar();
            addView(_mapButton);

        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            _toolBarButton.removeAllViews();
            removeView(_mapButton);
            updateToolBar();
            addView(_mapButton);
        }
    }

    public boolean isGoogleMapsAvailable() {
        return _googleMapsAvailable;
    }

    public boolean isAmazonMapsAvailable() {
        return _amazonMapsAvailable;
    }

    private boolean hasPermission(String permission) {
        // Checks the permission for either the calling process or this app, comparing against
        // PERMISSION_GRANTED.
        return getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean supportsOpenGlEs2() {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0 or newer.
        return configurationInfo.reqGlEsVersion >= 0x20000;
    }
}
