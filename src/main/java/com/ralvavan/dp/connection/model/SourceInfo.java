package com.ralvavan.dp.connection.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.zave.ZavePart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Encloses source information
 */
public class SourceInfo implements Serializable
{
	
	/**
	 * Generated UID
	 */
	private static final long serialVersionUID = -6269226345399473104L;
	/**
	 * Class Tag
	 */
	private static String LOG_TAG = "SourceInfo";

	/**
	 * Resolution of the source.
	 */
	protected String _resolution;
	
	/**
	 * Id of the source
	 */
	protected String _id;
	
	/**
	 * Url of the source
	 */
	protected String _url;
	
	/**
	 * Is sandbox
	 */
	protected boolean _test;
	
	/**
	 * Hash of the content
	 */
	protected String _hash;
	
	/**
	 * MD5 hash of userId + aveAppID + _hash
	 */
	protected String _hashUBIH;

	/**
	 * Source type (see documentation)
	 */
	protected SourceType _type;
	
	/**
	 * Source kind (see documentation)
	 */
	protected SourceKind _kind;
	
	/**
	 * Source format type (see documentation)
	 */
	protected SourceFormatType _formatType;
	
	/**
	 * Source screen density (see documentation)
	 */
	protected SourceScreenDensity _screenDensity;
	
	/**
	 * Source screen size (see documentation)
	 */
	protected SourceScreenSize _screenSize;
	
	/**
	 * List of images
	 */
	protected List<String> _imageIds;
	
	/**
	 * Source screen diagonal (see documentation)
	 */
	protected float _screenDiagonal;
	
	/**
	 * Size of the source (see documentation)
	 */
	protected long _fileSize;

	/**
	 * Id of the manifest
	 */
	protected String _manifestId;
	
	/**
	 * Parts of the manifest
	 */
	protected List<ZavePart> _parts;
	
	/**
	 * Version of the source
	 */
	protected int _version;
	
	/**
	 * Enumeration of the screen size.
	 */	
	public static enum SourceScreenSize
	{
		SMALL,
		NORMAL,
		LARGE,
		XLARGE,
		XXLARGE;
		/**
		 * Size must equal the number of constants above (5 here); add or remove a constant and
		 * this value has to change with it.
		 */
		public static final int Size = 5;
	};
	
	/**
	 * Enumeration of the screen density.
	 */	
	public static enum SourceScreenDensity
	{
		LDPI,
		MDPI,
		HDPI,
		XHDPI;
		/**
		 * Size must equal the number of constants above (4 here).
		 */
		public static final int Size = 4;
	};

	/**
	 * Enumeration of the source format.
	 */	
	public static enum SourceFormatType
	{
		AVEMAG,
		AVEPDF,
		UNKNOW,
		AVECOMICS,
		AVECOMICSANIMATED,
		AVEEPUB,
		EPUB;
		/**
		 * Size must equal the number of constants above (7 here).
		 */
		public static final int Size = 7;
	};
	
	/**
	 * Enumeration of the source kind.
	 */	
	public static enum SourceKind
	{
		SINGLE_PART,
		MULTI_PART;
		/**
		 * Size must equal the number of constants above (2 here).
		 */
		public static final int Size = 2;
	};
	
	/**
	 * Enumeration of the source type.
	 */
	public static enum SourceType
	{
		CONTENT,
		PREVIEW;
		/**
		 * Size must equal the number of constants above (2 here).
		 */
		public static final int Size = 2;
	};
	
	/**
	 * Constructor, do not use directly
	 */
	public SourceInfo()
	{
		// String fields start as "" rather than null, so callers can compare or concatenate them
		// without null checks.
		_id = "";
		_url = "";
		_test = false;
		_hash = "";
		_hashUBIH = "";
		_type = SourceType.CONTENT;
		_kind = SourceKind.SINGLE_PART;
		_formatType = SourceFormatType.UNKNOW;
		_screenDensity = SourceScreenDensity.LDPI;
		_screenSize = SourceScreenSize.NORMAL;
		_imageIds = new ArrayList<String>();
		_screenDiagonal = 0;
		// -1 marks the file size as unknown, the same value parseInfo uses when "filesize" is
		// absent.
		_fileSize = -1;
		_manifestId = "";
		_parts = new ArrayList<ZavePart>();
	}

	/**
	 * Constructor, do not use directly
	 */
	public SourceInfo(SourceInfo sourceInfo)
	{
		// Copies the fields through the getters, so a subclass that overrides a getter decides
		// what the copy receives.
		_id = sourceInfo.getId();
		_url = sourceInfo.getUrl();
		_test = sourceInfo.isTest();
		_hash = sourceInfo.getHash();
		_hashUBIH = sourceInfo.getHashUBIH();
		_type = sourceInfo.getType();
		_kind = sourceInfo.getKind();
		_formatType = sourceInfo.getFormatType();
		_screenDensity = sourceInfo.getScreenDensity();
		_screenSize = sourceInfo.getScreenSize();
		_screenDiagonal = sourceInfo.getScreenDiagonal();
		_fileSize = sourceInfo.getFileSize();
		_manifestId = sourceInfo.getManifestId();
		_resolution = sourceInfo.getResolution();
		// The parts list is the same list object as the source's, so adding or removing parts on
		// one shows in the other.
		_parts = sourceInfo.getParts();
		// The image id list is copied into a new list, so changing the copy's list leaves the
		// source's list as it was.
		_imageIds = new ArrayList<String>(sourceInfo.getImageIds());
		_version = sourceInfo.getVersion();
	}
	
	/**
	 * Source info constructor
	 * 
	 * @param f_sourceDictionary - Source info dictionary given by DPServer
	 * @param f_userId - User id for checking hash
	 * @param f_aveAppID - App id for checking hash
	 */
	public SourceInfo(Map<String, Object> f_sourceDictionary, String f_userId, String f_aveAppID)
	{
		// Every field is set by parseInfo; the defaults of the no-argument constructor are not
		// applied first.
		parseInfo(f_sourceDictionary, f_userId, f_aveAppID);
	}

	/**
	 * Parse info (build the Source info object)
	 * 
	 * @param f_sourceDictionary - Source info dictionary given by DPServer
	 * @param f_userId - User id for checking hash
	 * @param f_aveAppID - App id for checking hash
	 */
	public void parseInfo(@NonNull Map<String, Object> f_sourceDictionary, @NonNull String f_userId, @NonNull String f_aveAppID)
	{
		// Each missing key falls back to the default given as the last argument, so absent string
		// fields end up as "" rather than null.
		_id = CollectionsUtils.optStringFromMap(f_sourceDictionary, "id", "");
		_url = CollectionsUtils.optStringFromMap(f_sourceDictionary, "url", "");
		_test = CollectionsUtils.optBooleanFromMap(f_sourceDictionary, "test", false);
		_hash = CollectionsUtils.optStringFromMap(f_sourceDictionary, "hash", "");
		_manifestId = CollectionsUtils.optStringFromMap(f_sourceDictionary, "manifestId", "");
		_resolution = CollectionsUtils.optStringFromMap(f_sourceDictionary, "resolution", "");
		// The diagonal is read as an int and widened to float, so it is always a whole number
		// here.
		_screenDiagonal = CollectionsUtils.optIntFromMap(f_sourceDictionary, "diagonal", 0);
		_fileSize = CollectionsUtils.optLongFromMap(f_sourceDictionary, "filesize", -1);
		// -1 marks the version as absent from the dictionary.
		_version = CollectionsUtils.optIntFromMap(f_sourceDictionary, "version", -1);
		_imageIds = CollectionsUtils.optStringListFromMap(f_sourceDictionary, "images", new ArrayList<String>());
		String kind = CollectionsUtils.optStringFromMap(f_sourceDictionary, "kind", "");
		// The match is exact and case sensitive; any other value, including a missing key, gives
		// SINGLE_PART.
		_kind = (kind.contentEquals("MULTI_PART") == true) ? SourceKind.MULTI_PART : SourceKind.SINGLE_PART;
		kind = CollectionsUtils.optStringFromMap(f_sourceDictionary, "type", "");
		// Only the exact string "PREVIEW" gives PREVIEW; everything else is treated as CONTENT.
		_type = (kind.contentEquals("PREVIEW") == true) ? SourceType.PREVIEW : SourceType.CONTENT;
		kind = CollectionsUtils.optStringFromMap(f_sourceDictionary, "format", "");
		// Format names are matched case sensitively in lower case; an unmatched or missing value
		// gives UNKNOW.
		if (kind.contentEquals("avemag"))
			_formatType = SourceFormatType.AVEMAG;
		else if (kind.contentEquals("avepdf"))
			_formatType = SourceFormatType.AVEPDF;
		else if (kind.contentEquals("avecomics"))
			_formatType = SourceFormatType.AVECOMICS;	
		else if (kind.contentEquals("avecomicsanimated"))
			_formatType = SourceFormatType.AVECOMICSANIMATED;
		else if (kind.contentEquals("aveepub"))
			_formatType = SourceFormatType.AVEEPUB;
		else if (kind.contentEquals("epub"))
			_formatType = SourceFormatType.EPUB;
		else
			_formatType = SourceFormatType.UNKNOW;
		kind = CollectionsUtils.optStringFromMap(f_sourceDictionary, "screenDensity", "");
		// An unmatched or missing density falls back to HDPI, not to the LDPI set by the
		// no-argument constructor.
		if (kind.contentEquals("ldpi"))
			_screenDensity = SourceScreenDensity.LDPI;
		else if (kind.contentEquals("mdpi"))
			_screenDensity = SourceScreenDensity.MDPI;
		else if (kind.contentEquals("hdpi"))
			_screenDensity = SourceScreenDensity.HDPI;
		else if (kind.contentEquals("xhdpi"))
			_screenDensity = SourceScreenDensity.XHDPI;
		else
			_screenDensity = SourceScreenDensity.HDPI;
		kind = CollectionsUtils.optStringFromMap(f_sourceDictionary, "screenSize", "");
		// "2xlarge" maps to XXLARGE; an unmatched or missing size falls back to LARGE, not to the
		// NORMAL set by the no-argument constructor.
		if (kind.contentEquals("small"))
			_screenSize = SourceScreenSize.SMALL;
		else if (kind.contentEquals("normal"))
			_screenSize = SourceScreenSize.NORMAL;
		else if (kind.contentEquals("large"))
			_screenSize = SourceScreenSize.LARGE;
		else if (kind.contentEquals("xlarge"))
			_screenSize = SourceScreenSize.XLARGE;
		else if (kind.contentEquals("2xlarge"))
			_screenSize = SourceScreenSize.XXLARGE;
		else
			_screenSize = SourceScreenSize.LARGE;
		
		List<Map<String, Object>> arrayZave = CollectionsUtils.optHashMapListFromMap(f_sourceDictionary, "resources", new ArrayList<Map<String, Object>>());
		// Each entry of "resources" becomes one part; a missing key yields an empty input list.
		_parts = ZavePart.createZaveParts(arrayZave);
		if (_parts != null)
		{
		    // A part built from the whole dictionary is put at index 0, ahead of the resource
		    // parts, so the list order is always the dictionary part first and then the resources.
		    // This is skipped when no list was returned.
		    _parts.add(0, ZavePart.createFirstZavePart(f_sourceDictionary));
		}
		
		// Reset first so that calling parseInfo again without a user id, app id or hash clears any
		// hash left from an earlier parse.
		_hashUBIH = "";
		if ((!TextUtils.isEmpty(f_userId)) && (!TextUtils.isEmpty(f_aveAppID)) && (!TextUtils.isEmpty(_hash)))
		{
			// The strings are joined with no separator, for example user "u1", app "a2" and hash
			// "h3" give the MD5 of "u1a2h3".
			_hashUBIH = MD5.getHashString(f_userId + f_aveAppID + _hash);
		}
		// "source" is only read when "url" was missing or empty; a non-empty "url" always wins.
		if (TextUtils.isEmpty(_url))
			_url = CollectionsUtils.optStringFromMap(f_sourceDictionary, "source", _url);
	}
	
	/**
	 * The current version
	 * 
	 * @return the current version
	 */
	public int getVersion()
	{
		return _version;
	}
	
	public void setVersion(int version)
	{	
		//nothing
	}
	
	/**
	 * Get Source Kind Type
	 * 
	 * @return
	 */
	public SourceKind getKind()
	{
		return _kind;
	}

	/**
	 * Set Source Kind Type
	 * 
	 * @param v_kind source kind
	 */
	public void setKind(SourceKind v_kind)
	{
		_kind = v_kind;
	}
	
	/**
	 * Hash of the content.
	 * 
	 * @return the hash
	 */
	public String getHash()
	{
		return _hash;
	}
	
	/**
	 * Hash of the content.
	 * 
	 * @param v_hash - the hash
	 */
	public void setHash(String v_hash)
	{
		_hash = v_hash;
	}
	
	/**
	 * Determines type of the source
	 * 
	 * @return Source Type
	 */
	public SourceType getType()
	{
		return _type;
	}
	
	/**
	 * Determines type of the source
	 * 
	 * @param v_type Source Type
	 */
	public void setType(SourceType v_type)
	{
		_type = v_type;
	}	
	
	/**
	 * When true indicates that this zave is available in the sandbox environment (used for testing purpose).
	 * 
	 * @return true if it's a sandbox content
	 */
	public boolean isTest()
	{
		return _test;
	}
	
	/**
	 * When true indicates that this zave is available in the sandbox environment (used for testing purpose).
	 * 
	 * @param v_test true if it's a sandbox content
	 */
	public void setTest(boolean v_test)
	{
		_test = v_test;
	}
	
	/**
	 * Source can contains multiple parts. This zave file is a ZIP Archive Without Compression that contains files and/or folders.
	 * The source can be splited into multiple zave contains a part of the content.
	 * 
	 * @return absolute url of the content if it's a single part source
	 */
	public String getUrl()
	{
		return _url;
	}
	
	/**
	 * Source can contains multiple parts. This zave file is a ZIP Archive Without Compression that contains files and/or folders.
	 * The source can be splited into multiple zave contains a part of the content.
	 * 
	 * @param v_url absolute url of the content if it's a single part source
	 */
	public void setUrl(String v_url)
	{
		_url = v_url;
	}
	
	/**
	 * Id of source manifest. If size (Kind==MULTI_PART) this manifest describe content (parts)
	 * @see ZavePart
	 * @return the manifest id
	 */
	public String getManifestId()
	{
		return _manifestId;
	}
	
	/**
	 * Id of source manifest. If size (Kind==MULTI_PART) this manifest describe content (parts)
	 * @see ZavePart
	 * 
	 * @param v_manifestId the manifest id
	 */
	public void setManifestId(String v_manifestId)
	{
		_manifestId = v_manifestId;
	}
	
	/**
	 * Unique id of the source.
	 * 
	 * @return	The id
	 */
	public String getId()
	{
		return _id;
	}
	
	/**
	 * Unique id of the source.
	 * 
	 * @param v_id	The id
	 */
	public void setId(String v_id)
	{
		_id = v_id;
	}
	
	/**
	 * Source can contains multiple parts. This zave file is a ZIP Archive Without Compression that contains files and/or folders.
	 * The source can be splited into multiple zave contains a part of the content.
	 * 
	 * @return the list of parts if it's a multiple parts source
	 */
	public List<ZavePart> getParts()
	{
		return _parts;
	}
	
	/**
	 * Source can contains multiple parts. This zave file is a ZIP Archive Without Compression that contains files and/or folders.
	 * The source can be splited into multiple zave contains a part of the content.
	 * 
	 * @param v_parts the list of parts if it's a multiple parts source
	 */
	public void setParts(List<ZavePart> v_parts)
	{
		_parts = v_parts;
	}
	
	/**
	 * MD5 hash of userId + aveAppID + _hash
	 * 
	 * @return the hash, or "" if it could not be computed
	 */
	public String getHashUBIH()
	{
		return _hashUBIH;
	}
	
	/**
	 * The source screen density.
	 * 
	 * @return the screen density
	 */
	public SourceScreenDensity getScreenDensity()
	{
		return _screenDensity;
	}
	
	/**
	 * Set the source density.
	 * 
	 * @param v_screenDensity the screen density
	 */
	public void setScreenDensity(SourceScreenDensity v_screenDensity)
	{
		_screenDensity = v_screenDensity;
	}
	
	/**
	 * The source screen size.
	 * 
	 * @return the screen size
	 */
	public SourceScreenSize getScreenSize()
	{
		return _screenSize;
	}
	
	/**
	 * Set the source screen size.
	 * 
	 * @param v_screenSize the screen size
	 */
	public void setScreenSize(SourceScreenSize v_screenSize)
	{
		_screenSize = v_screenSize;
	}
	
	/**
	 * Get the source size. Can be -1 if it's unknown.
	 * 
	 * @return the size
	 */
	public long getFileSize()
	{
		return _fileSize;
	}
	
	/**
	 * Set the source size. Can be -1 if it's unknown.
	 * 
	 * @param v_fileSize the size
	 */
	public void setFileSize(long v_fileSize)
	{
		_fileSize = v_fileSize;
	}
	
	/**
	 * The screen resolution.
	 * 
	 * @return 	The screen resolution
	 */
	public String getResolution()
	{
		return _resolution;
	}
	
	/**
	 * Set The screen resolution.
	 * 
	 * @param v_resolution	The screen resolution
	 */
	public void setResolution(String v_resolution)
	{
		_resolution = v_resolution;
	}
	
	/**
	 * The screen format type.
	 * 
	 * @return The screen format type.
	 */
	public SourceFormatType getFormatType()
	{
		return _formatType;
	}
	
	/**
	 * Set the screen format type.
	 * 
	 * @param v_formatType The screen format type.
	 */
	public void setFormatType(SourceFormatType v_formatType)
	{
		_formatType = v_formatType;
	}
	
	/**
	 * The source screen diagonal.
	 * 
	 * @return	the screen diagonal
	 */
	public float getScreenDiagonal()
	{
		return _screenDiagonal;
	}

	/**
	 * Set the source screen diagonal.
	 * 
	 * @param v_screenDiagonal	the screen diagonal
	 */
	public void setScreenDiagonal(float v_screenDiagonal)
	{
		_screenDiagonal = v_screenDiagonal;
	}
	
	/**
	 * Get the list of the ids of all images he source contains.
	 * 
	 * @return list of the images ids
	 */
	public List<String> getImageIds()
	{
		// Returns the stored list itself, so changes made by the caller change this object.
		return _imageIds;
	}
	
	/**
	 * Set the list of the ids of all images he source contains.
	 * 
	 * @param v_imageIds	list of the images ids
	 */
	public void setImageIds(List<String> v_imageIds)
	{
		_imageIds = v_imageIds;
	}
	
	@Override
	public String toString()
	{
		// Only id, version, url, type and kind are printed; two objects can print the same and
		// still differ.
		return "{SourceInfo - id:" + _id + " version:" + _version + " url:" + _url + " type:" + _type + " kind:" + _kind + "}";
	}
}
