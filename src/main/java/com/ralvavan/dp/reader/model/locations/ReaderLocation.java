package com.ralvavan.dp.reader.model.locations;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Reader location management
 */
public class ReaderLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    /** location from an <PagePositionLocation> */
    public static final int LOCATION_TYPE_PAGE_POSITION = 0;

    /** location from an <PagePositionLocation> */
    public static final int LOCATION_TYPE_PAGE_POSITION_NO_SECTION = -1;

    /** location from an anchor (href) */
    public static final int LOCATION_TYPE_ANCHOR = 1;

    /** location from a scene url */
    public static final int LOCATION_TYPE_SCENE = 2;

    /** Location from a element id */
    public static final int LOCATION_TYPE_ELEMENT = 3;

    /** Prefix used to encode the ReaderLocation */
    public static final String ENCODE_PREFIX = "readerLocation://";
    public static final String ENCODE_DIV = "/";

    /**
     * A single static converter shared by every location. The last one registered wins.
     */
    protected static Converter<ReaderLocation> _converter;

    private int _locationType;

    public interface Converter<T>{
        public T convert(T location);
    }

    public static void registerInternalConverter(Converter<ReaderLocation> converter){
        _converter = converter;
    }

	public ReaderLocation(int locationType) {
		_locationType = locationType;
	}

    /**
     * Create a ReaderLocation according to the location passed
     * @param location
     * @return
     */
    public static ReaderLocation createReaderLocation(String location) {
        // Any text that is not an integer, including null, falls back to the no-section page type.
        int locationType = LOCATION_TYPE_PAGE_POSITION_NO_SECTION;
        try {
            locationType = Integer.parseInt(location);
        }
        catch (NumberFormatException ex) {
            locationType = LOCATION_TYPE_PAGE_POSITION_NO_SECTION;
        }
        return createReaderLocation(locationType);
    }

    /**
     * Create a ReaderLocation according to the location type passed
     * @param locationType
     * @return
     */
    public static ReaderLocation createReaderLocation(int locationType) {

        // Unknown type numbers produce a plain ReaderLocation, whose setLocation ignores its input
        // and whose getLocation returns "".
        switch (locationType) {
            case LOCATION_TYPE_PAGE_POSITION_NO_SECTION: {
                return new PagePositionLocation(locationType, false);
            }
            case LOCATION_TYPE_PAGE_POSITION: {
                return new PagePositionLocation(locationType);
            }
            case LOCATION_TYPE_ANCHOR: {
                return new AnchorLocation(locationType);
            }
            case LOCATION_TYPE_SCENE: {
                return new SceneLocation(locationType);
            }
			case LOCATION_TYPE_ELEMENT: {
				return new ElementLocation(locationType);
			}
            default:
                return new ReaderLocation(locationType);
        }
    }

    /**
	 * Set the location
	 */
	public void setLocation(String location) {
	}

    /**
     * Return the location
     * @return
     */
    public String getLocation() {
        return "";
    }

    /**
     * Returns the location type
     * @return
     */
    public int getLocationType() {
        return _locationType;
    }

    /**
     * Transform the ReaderLocation to a string
     * @return
     */
    public String encode() {
        return ReaderLocation.ENCODE_PREFIX + _locationType + ReaderLocation.ENCODE_DIV + getLocation();
    }

    /**
     * Build a ReaderLocation from a encoded string
     * @param encodedReaderLocation
     * @return
     */
    public static ReaderLocation decode(String encodedReaderLocation) {
        ReaderLocation readerLocation = null;
        if (!TextUtils.isEmpty(encodedReaderLocation) && encodedReaderLocation.startsWith(ENCODE_PREFIX)) {
            int prefixLength = ENCODE_PREFIX.length();
            // Finds the first divider after the prefix. Everything from there on, including later
            // dividers, is passed to setLocation.
            int locationTypeSep = encodedReaderLocation.indexOf(ENCODE_DIV, prefixLength);
            // Returns null for an empty or null input, a missing prefix, or no divider after the
            // type.
            if (locationTypeSep > 0) {
                String locationType = encodedReaderLocation.substring(prefixLength, locationTypeSep);
                readerLocation = createReaderLocation(locationType);
                if (readerLocation != null) {
                    readerLocation.setLocation(encodedReaderLocation.substring(locationTypeSep + 1));
                }
            }
        }
        return readerLocation;
    }

}
