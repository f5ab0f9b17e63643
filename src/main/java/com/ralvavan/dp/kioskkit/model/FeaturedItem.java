/*
 * Stores one featured item, copied from a FeaturedItemInfo, as a row of the FeaturedItem table.
 * The constructor that takes a FeaturedItemInfo copies every value. It also wraps the free-form
 * info map in InfoSerializable, so that ORMLite can store the map as one serialized column. The
 * no-argument constructor gives ORMLite an instance to fill when it reads rows, starting with an
 * empty id and an empty info map. Only the index, link type, media type, enabled flag and image
 * source have setters.
 */
package com.ralvavan.dp.kioskkit.model;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = FeaturedItem.DB_TABLE_NAME)
public class FeaturedItem implements Serializable {
    
    /*------------------------------------------------------------------------------------------------------------------------*
     *---------------------------------------------------- Database ----------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/
    
    public static final String DB_TABLE_NAME = "FeaturedItem";

    public static final String ID_FIELD_NAME = "id";
    /**
     * Primary key taken from the item info, not generated by the database.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _id;

    public static final String KEY_FIELD_NAME = "key";
    @DatabaseField(columnName = KEY_FIELD_NAME, dataType = DataType.STRING)
    protected String _key;

    public static final String DATA_FIELD_NAME = "data";
    /**
     * Written with Java serialization into one column, so the map and its values must be
     * serializable for a save to succeed; because InfoSerializable is an inner class, each
     * instance also refers to its FeaturedItem, which serialization writes as well.
     */
    @DatabaseField(columnName = DATA_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    private InfoSerializable _infos;

    public static final String ITEM_ID_FIELD_NAME = "item_id";
    @DatabaseField(columnName = ITEM_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _itemId;

    public static final String PUBLIC_IDENTIFIER_FIELD_NAME = "public identifier";
    @DatabaseField(columnName = PUBLIC_IDENTIFIER_FIELD_NAME, dataType = DataType.STRING)
    protected String _publicIdentifier;

    public static final String START_DATE_FIELD_NAME = "start_date";
    /**
     * Both dates use ORMLite's DATE type and are copied from the info as they are, with no check
     * that the start comes before the end.
     */
    @DatabaseField(columnName = START_DATE_FIELD_NAME, dataType = DataType.DATE)
    protected Date _startDate;

    public static final String END_DATE_FIELD_NAME = "end_date";
    @DatabaseField(columnName = END_DATE_FIELD_NAME, dataType = DataType.DATE)
    protected Date _endDate;

    public static final String INDEX_FIELD_NAME = "index";
    @DatabaseField(columnName = INDEX_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _index;

    public static final String ENABLED_FIELD_NAME = "enabled";
    @DatabaseField(columnName = ENABLED_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _isEnabled;

    public static final String LINK_TYPE_FIELD_NAME = "link_type";
    /**
     * Stored as the enum constant's name, so stored rows depend on the constant names and not on
     * their order.
     */
    @DatabaseField(columnName = LINK_TYPE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected FeaturedItemInfo.FeaturedItemLinkType _linkType;

    public static final String LINK_SOURCE_FIELD_NAME = "link_source";
    @DatabaseField(columnName = LINK_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _linkSrc;

    public static final String MEDIA_TYPE_FIELD_NAME = "media_type";
    /**
     * Uses the same name-based storage as the link type.
     */
    @DatabaseField(columnName = MEDIA_TYPE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected FeaturedItemInfo.FeaturedItemMediaType _mediaType;

    public static final String MEDIA_SOURCE_FIELD_NAME = "media_source";
    @DatabaseField(columnName = MEDIA_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _mediaSrc;

    public static final String IMAGE_SOURCE_FIELD_NAME = "image_source";
    @DatabaseField(columnName = IMAGE_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _imageSource;

    /**
     * The four phone and tablet variants are stored beside the generic image source, each copied
     * separately from the info.
     */
    public static final String IMAGE_PHONE_LD_SOURCE_FIELD_NAME = "image_phone_ld_source";
    @DatabaseField(columnName = IMAGE_PHONE_LD_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _imagePhoneLdSource;

    public static final String IMAGE_PHONE_HD_SOURCE_FIELD_NAME = "image_phone_hd_source";
    @DatabaseField(columnName = IMAGE_PHONE_HD_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _imagePhoneHdSource;

    public static final String IMAGE_TABLET_LD_SOURCE_FIELD_NAME = "image_tablet_ld_source";
    @DatabaseField(columnName = IMAGE_TABLET_LD_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _imageTabletLdSource;

    public static final String IMAGE_TABLET_HD_SOURCE_FIELD_NAME = "image_tablet_hd_source";
    @DatabaseField(columnName = IMAGE_TABLET_HD_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _imageTabletHdSource;

    /*------------------------------------------------------------------------------------------------------------------------*
     *---------------------------------------------------- Constructors --------------------------------------------------------*
     *------------------------------------------------------------------------------------------------------------------------*/

	public FeaturedItem() {
		// The id starts empty rather than null, and the info map starts empty, so _infos is set on
		// a fresh instance.
		_id = "";
        _infos = new InfoSerializable();
	}

	public FeaturedItem(@NonNull FeaturedItemInfo itemInfo) {
		_id = itemInfo.getId();
        _key = itemInfo.getKey();
        _itemId = itemInfo.getItemId();
        _publicIdentifier = itemInfo.getPublicIdentifier();
        _startDate = itemInfo.getStartDate();
		_endDate = itemInfo.getEndDate();
		_index = itemInfo.getIndex();
		_isEnabled = itemInfo.isEnabled();
		_linkType = itemInfo.getLinkType();
		_linkSrc = itemInfo.getLinkSource();
		_mediaType = itemInfo.getMediaType();
		_mediaSrc = itemInfo.getMediaSrc();
		_imageSource = itemInfo.getImageSource();
		_imagePhoneLdSource = itemInfo.getPhoneLdImageSource();
		_imagePhoneHdSource = itemInfo.getPhoneHdImageSource();
		_imageTabletLdSource = itemInfo.getTabletLdImageSource();
		_imageTabletHdSource = itemInfo.getTabletHdImageSource();
		_infos = new InfoSerializable();
		// setData stores the map it is given without copying it.
		_infos.setData(itemInfo.getInfo());
	}

	/*------------------------------------------------------------------------------------------------------------------------*
	 *---------------------------------------------------- Classes -------------------------------------------------------------*
	 *------------------------------------------------------------------------------------------------------------------------*/

	protected class InfoSerializable implements Serializable {

        /*
         *                  ATTRIBUTES
         */

		private Map<String, Object> _data;

        /*
         *                  CONSTRUCTORS
         */

		public InfoSerializable() {
			// Starts empty so that a default instance has a map to serialize.
			_data = new HashMap<>();
		}

        /*
         *                  GETTERS & SETTERS
         */

		public Map<String, Object> getData() {
			return _data;
		}

		/**
		 * Replaces the map reference, so a null argument is stored as null.
		 */
		public void setData(Map<String, Object> data) {
			_data = data;
		}
	}

    /*------------------------------------------------------------------------------------------------------------------------*
	 *-------------------------------------------------- Public Methods --------------------------------------------------------*
	 *------------------------------------------------------------------------------------------------------------------------*/

    public String getId() {
        return _id;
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

    public void setIndex(int index) {
        _index = index;
    }

    public int getIndex()
    {
        return _index;
    }

    public void setLinkType(FeaturedItemInfo.FeaturedItemLinkType type)
    {
        _linkType = type;
    }

    public FeaturedItemInfo.FeaturedItemLinkType getLinkType()
    {
        return _linkType;
    }

    public String getLinkSource() {
        return _linkSrc;
    }

    public void setMediaType(FeaturedItemInfo.FeaturedItemMediaType type)
    {
        _mediaType = type;
    }

    public FeaturedItemInfo.FeaturedItemMediaType getMediaType()
    {
        return _mediaType;
    }

    public String getMediaSrc()
    {
        return _mediaSrc;
    }

    public String getItemId()
    {
        return _itemId;
    }

    public void setEnabled(boolean isEnabled) {
        _isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public void setImageSource(String source)
    {
        _imageSource = source;
    }

    public String getImageSource()
    {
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
	 * Only the id is printed; the info map and the other fields are left out.
	 */
	@Override
	public String toString()
	{
		return "{FeaturedItem - id:" + _id + "}";
	}
}
