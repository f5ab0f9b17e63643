package com.ralvavan.dp.connection.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Model used to store feature item informations
 */
public class FeaturedItemInfo {

    /**
     * Constant names are matched by Enum.valueOf against the raw "type" strings of the data, so
     * they must stay lowercase and spelled exactly as sent.
     */
    public enum FeaturedItemLinkType {

        unknown, url, video, title, issue, custom, ave, none

    }

    public enum FeaturedItemMediaType {

        /**
         * Only "video" and "none" are known here. Any other media type in the data is read as
         * none.
         */
        video, none;

    }

    /**
     * The Map<String, Object> containing the information of the FeaturetItem
     */
    private Map<String, Object> _info;
    /**
     * The id of the FeaturedItem
     */
    private String _id;
    /**
     * The key of the FeaturedItem
     */
    private String _key;
    /**
     * The public identifier of the FeaturedItem
     */
    private String _publicIdentifier;
    /**
     * Boolean used to know if the FeaturedItem is enabled or not
     */
    private boolean _isEnabled;
    /**
     * The id of the item containing the FeaturedItem
     */
    private String _itemId;
    /**
     * The index of the FeaturedItem in the item
     */
    private int _index;
    /**
     * The type of the link associated with the FeaturedItem
     */
    private FeaturedItemLinkType _linkType;
    /**
     * The link associated with the FeaturedItem
     */
    private String _linkSrc;

    /**
     * The type of media value
     */
    private FeaturedItemMediaType _mediaType;

    /**
     * The media of the FeaturedItem, can be null
     */
    private String _mediaSrc;

    /**
     * The link to the Image PhoneLD of the FeaturedItem
     */
    private String _imagePhoneLdSource;
    /**
     * The link to the Image PhoneHD of the FeaturedItem
     */
    private String _imagePhoneHdSource;
    /**
     * The link to the Image TabletLD of the FeaturedItem
     */
    private String _imageTabletLdSource;
    /**
     * The link to the Image TabletHD of the FeaturedItem
     */
    private String _imageTabletHdSource;
    /**
     * The link to the Image of the FeaturedItem
     */
    private String _imageSource;

    /**
     * The starting date of when the FeaturedItem is displayed
     */
    private Date _startDate;
    /**
     * The end date of when the FeaturedItem is displayed
     */
    private Date _endDate;

    public Map<String, Object> getInfo() {
        return _info;
    }

    public String getId() {
        return _id;
    }

    public String getKey() {
        return _key;
    }

    public String getPublicIdentifier() {
        return _publicIdentifier;
    }

    public Date getStartDate() {
        return _startDate;
    }

    public Date getEndDate() {
        return _endDate;
    }

    public int getIndex() {
        return _index;
    }

    public FeaturedItemLinkType getLinkType() {
        return _linkType;
    }

    public String getLinkSource() {
        return _linkSrc;
    }

    public FeaturedItemMediaType getMediaType() {
        return _mediaType;
    }

    public String getMediaSrc() {
        return _mediaSrc;
    }

    public String getItemId() {
        return _itemId;
    }

    public void setEnabled(boolean isEnabled) {
        _isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public String getImageSource() {
        return _imageSource;
    }

    public String getPhoneLdImageSource() {
        return _imagePhoneLdSource;
    }

    public String getPhoneHdImageSource() {
        return _imagePhoneHdSource;
    }

    public String getTabletLdImageSource() {
        return _imageTabletLdSource;
    }

    public String getTabletHdImageSource() {
        return _imageTabletHdSource;
    }

    /**
     * Constructor associated with the FeaturedItem model
     * @param context The Context associated with the application
     * @param key The key associated with the FeaturedItem
     * @param featuredItemInfo The Map<String, Object> containing the informationabout the FeaturedItem
     */
    public FeaturedItemInfo(@NonNull Context context, @NonNull String key, @NonNull Map<String, Object> featuredItemInfo) {
        // The raw map is kept by reference and returned as is by getInfo.
        _info = featuredItemInfo;
        _key = key;

        _id = CollectionsUtils.optStringFromMap(_info, "id", null);
        _publicIdentifier = CollectionsUtils.optStringFromMap(_info, "publicIdentifier", null);
        _isEnabled = CollectionsUtils.optBooleanFromMap(_info, "enable", false);
        _itemId = CollectionsUtils.optStringFromMap(_info, "itemId", null);
        _index = CollectionsUtils.optIntFromMap(_info, "index", 0);

        Map<String, Object> tmpMap = CollectionsUtils.optHashMapFromMap(_info, "link", new HashMap<String, Object>());
        // valueOf is case-sensitive, and any type not in FeaturedItemLinkType maps to unknown.
        // A missing "link" map or "type" key falls back to none.
        try {
            _linkType = FeaturedItemLinkType.valueOf(CollectionsUtils.optStringFromMap(tmpMap, "type", "none"));
        } catch (IllegalArgumentException e) {
            _linkType = FeaturedItemLinkType.unknown;
        }
        _linkSrc = CollectionsUtils.optStringFromMap(tmpMap, "src", null);

        tmpMap = CollectionsUtils.optHashMapFromMap(_info, "media", new HashMap<String, Object>());
        // This is the same lookup for media. A missing "media" map or "type" key, or an unknown
        // type, gives none.
        try {
            _mediaType = FeaturedItemMediaType.valueOf(CollectionsUtils.optStringFromMap(tmpMap, "type", "none"));
        } catch (IllegalArgumentException e) {
            _mediaType = FeaturedItemMediaType.none;
        }
        _mediaSrc = CollectionsUtils.optStringFromMap(tmpMap, "src", null);

        // Images without a "type" key, or with a type outside the four known ones, are skipped. If
        // a type repeats, the last entry in the list wins.
        for (Map<String, Object> image : CollectionsUtils.optHashMapListFromMap(_info, "images", new ArrayList<HashMap<String, Object>>())) {
            String source = CollectionsUtils.optStringFromMap(image, "src", null);
            if (image.containsKey("type")) {
                String key_ = CollectionsUtils.optStringFromMap(image, "type", "");
                if (key_.contentEquals("phone-LD")) _imagePhoneLdSource = source;
                else if (key_.contentEquals("phone-HD")) _imagePhoneHdSource = source;
                else if (key_.contentEquals("tablet-LD")) _imageTabletLdSource = source;
                else if (key_.contentEquals("tablet-HD")) _imageTabletHdSource = source;
            }
        }

        // The display image is chosen by device type first, then by density. The best match comes
        // first and the other variants are fallbacks. For example, a high-density phone with only
        // tablet-HD set still gets tablet-HD.
        int density = DeviceUtils.getDensity(context);
        if (DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.PHONE) {
            // DENSITY_HIGH is 240 dpi. A phone at 320 dpi prefers phone-HD, while one at 160 dpi
            // prefers phone-LD.
            if (density >= DisplayMetrics.DENSITY_HIGH) {
                _imageSource = StringUtils.firstNonNullOrEmpty(_imagePhoneHdSource, _imagePhoneLdSource, _imageTabletLdSource, _imageTabletHdSource);
            } else {
                _imageSource = StringUtils.firstNonNullOrEmpty(_imagePhoneLdSource, _imagePhoneHdSource, _imageTabletLdSource, _imageTabletHdSource);
            }

        } else {
            // Any device type other than PHONE takes the tablet order. Both tablet branches try
            // phone-HD before phone-LD.
            if (density >= DisplayMetrics.DENSITY_HIGH) {
                _imageSource = StringUtils.firstNonNullOrEmpty(_imageTabletHdSource, _imageTabletLdSource, _imagePhoneHdSource, _imagePhoneLdSource);
            } else {
                _imageSource = StringUtils.firstNonNullOrEmpty(_imageTabletLdSource, _imageTabletHdSource, _imagePhoneHdSource, _imagePhoneLdSource);
            }
        }

        long timeStamp;

        // -1 marks a missing date and leaves it null. The stored value is used directly as
        // milliseconds, unlike the seconds used by IssueInfo.publicationDate.
        timeStamp = CollectionsUtils.optLongFromMap(_info, "startDate", -1);
        if (timeStamp != -1) {
            _startDate = new Date(timeStamp);
        }

        timeStamp = CollectionsUtils.optLongFromMap(_info, "endDate", -1);
        if (timeStamp != -1) {
            _endDate = new Date(timeStamp);
        }
    }
}
