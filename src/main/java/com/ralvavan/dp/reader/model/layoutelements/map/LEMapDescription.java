/*
 * Describes a map layout element. It holds the display type, whether panning, zooming and the
 * user's location are on, a source file, a start position, annotations, and the toolbar with its
 * buttons. Two enums turn numeric codes into toolbar items and map types, sharing codes 2 to 5 for
 * the standard, satellite, hybrid and terrain views. Collection setters append rather than
 * replace, and once a source file is stored it cannot be replaced.
 */
package com.ralvavan.dp.reader.model.layoutelements.map;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

public class LEMapDescription extends LayoutElementDescription {

    private static final long serialVersionUID = 1L;

    private LEMapType _mapType;
    private boolean _isPanEnabled;
    private boolean _isUserLocationShowed;
    private boolean _isZoomEnabled;
    private FileSource _fileSource;
    private MapStartPosition _startPosition;
    private List<MapAnnotationDescription> _annotations;
    private MapImageButtonDescription _toolBarImageButton;
    private List<LEMapItems> _toolBarItems;
    private MapImageButtonDescription _imageButtonQuitFullScreen;
    private MapImageButtonDescription _imageButtonFullScreen;


    /**
     * Toolbar entries; codes 2 to 5 carry the same numbers as the LEMapType values of the same
     * name.
     */
    public enum LEMapItems {
        GEOLOCALISATION(0), GO_TO_ORIGIN(1), STANDARD(2), SATELLITE(3), HYBRID(4), TERRAIN(5);

        private int _value;

        LEMapItems(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        public static LEMapItems getMapItem(int value) {
            // Any value outside 0 to 4, including negatives, falls through to TERRAIN, so unknown
            // codes never return null.
            return value == 0 ? GEOLOCALISATION :
                    value == 1 ? GO_TO_ORIGIN :
                            value == 2 ? STANDARD :
                                    value == 3 ? SATELLITE :
                                            value == 4 ? HYBRID :
                                                    TERRAIN;
        }
    }

    public enum LEMapType {
        STANDARD(2), SATELLITE(3), HYBRID(4), TERRAIN(5);

        private int _value;

        LEMapType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        public static LEMapType getMapType(int value) {
            // Every value other than 2, 3 or 4 yields TERRAIN, so the toolbar-only codes 0 and 1
            // also map to TERRAIN.
            return value == 2 ? STANDARD :
                    value == 3 ? SATELLITE :
                            value == 4 ? HYBRID :
                                    TERRAIN;
        }
    }

    public LEMapDescription() {
        // The lists start empty so their getters never return null; the other fields stay null or
        // false until set.
        _toolBarItems = new ArrayList<LEMapItems>();
        _annotations = new ArrayList<MapAnnotationDescription>();
    }

    public LEMapType getMapType() {
        return _mapType;
    }

    public void setMapType(LEMapType type) {
        _mapType = type;
    }

    public boolean isPanEnabled() {
        return _isPanEnabled;
    }

    public void setPanEnabl(boolean unit) {
        _isPanEnabled = unit;
    }

    public boolean isUserLocationShowed() {
        return _isUserLocationShowed;
    }

    public void setShowUserLocation(boolean unit) {
        _isUserLocationShowed = unit;
    }

    public boolean isZoomEnabled() {
        return _isZoomEnabled;
    }

    public void setZoomEnabl(boolean unit) {
        _isZoomEnabled = unit;
    }

    public FileSource getFileSource() {
        return _fileSource;
    }

    public void setFileSource(FileSource source) {
        // Only the first non-null source is kept and later calls are ignored, while a null passed
        // first leaves room for a later one.
        if (_fileSource == null) {
            _fileSource = source;
        }
    }

    public MapStartPosition getStartPosition() {
        return _startPosition;
    }

    public void setStartPosition(MapStartPosition position) {
        _startPosition = position;
    }

    public List<MapAnnotationDescription> getAnnotations() {
        // Returns the live list, so callers see, and can change, what later calls append.
        return _annotations;
    }

    public void setAnnotations(MapAnnotationDescription annotation) {
        // Appends one annotation per call, keeping call order and any duplicates.
        _annotations.add(annotation);
    }

    public MapImageButtonDescription getToolBarImageButton() {
        return _toolBarImageButton;
    }

    public void setToolBarImageButton(MapImageButtonDescription button) {
        _toolBarImageButton = button;
    }

    public List<LEMapItems> getToolBarItems() {
        return _toolBarItems;
    }

    public void setToolBarItems(LEMapItems item) {
        // Appends one toolbar item per call in call order, and the same item can appear more than
        // once.
        _toolBarItems.add(item);
    }

    public MapImageButtonDescription getImageButtonFullScreen() {
        return _imageButtonFullScreen;
    }

    public void setImageButtonFullScreen(MapImageButtonDescription imageButtonFullScreen) {
        this._imageButtonFullScreen = imageButtonFullScreen;
    }

    public MapImageButtonDescription getImageButtonQuitFullScreen() {
        return _imageButtonQuitFullScreen;
    }

    public void setImageButtonQuitFullScreen(MapImageButtonDescription imageButtonQuitFullScreen) {
        this._imageButtonQuitFullScreen = imageButtonQuitFullScreen;
    }
}
