package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.SourceInfo.SourceFormatType;
import com.ralvavan.dp.connection.model.SourceInfo.SourceKind;
import com.ralvavan.dp.connection.model.SourceInfo.SourceScreenDensity;
import com.ralvavan.dp.connection.model.SourceInfo.SourceScreenSize;
import com.ralvavan.dp.connection.model.SourceInfo.SourceType;
import com.ralvavan.utils.zave.ZavePart;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@DatabaseTable(tableName = Source.DB_TABLE_NAME)
public class Source implements Serializable {

    // ==================================== //
    // =========== Table Fields =========== //
    // ==================================== //

    public static final String DB_TABLE_NAME = "Source";

    /**
     * These names are used in the field annotations, so changing one renames the database column.
     */
    public static final String ID_FIELD_NAME = "id";
    public static final String VERSION_FIELD_NAME = "zave_version";
    public static final String KIND_FIELD_NAME = "kind";
    public static final String HASH_FIELD_NAME = "hash";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String TEST_FIELD_NAME = "test";
    public static final String URL_FIELD_NAME = "url";
    public static final String INTERNAL_ID_FIELD_NAME = "internal_id";
    public static final String MANIFEST_ID_FIELD_NAME = "manifest_id";
    public static final String ZAVE_PARTS_JSON_FIELD_NAME = "zave_parts_json";
    public static final String ZAVE_PARTS_BYTE_ARRAY_FIELD_NAME = "zave_parts_byte_array";
    public static final String HASH_UBIH_FIELD_NAME = "hash_ubih";
    public static final String SCREEN_DENSITY_FIELD_NAME = "screen_density";
    public static final String SCREEN_SIZE_FIELD_NAME = "screen_size";
    public static final String FORMAT_TYPE_FIELD_NAME = "format_type";
    public static final String IMAGE_IDS_FIELD_NAME = "image_ids";
    public static final String SCREEN_DIAGONAL_FIELD_NAME = "screen_diagonal";
    public static final String RESOLUTION_FIELD_NAME = "resolution";
    public static final String FILE_SIZE_FIELD_NAME = "file_size";

    // ==================================== //
    // =========== DB Fields ============== //
    // ==================================== //

    @DatabaseField(columnName = ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = URL_FIELD_NAME, dataType = DataType.STRING)
    protected String _url;

    @DatabaseField(columnName = TEST_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _test;

    @DatabaseField(columnName = HASH_FIELD_NAME, dataType = DataType.STRING)
    protected String _hash;

    @DatabaseField(columnName = HASH_UBIH_FIELD_NAME, dataType = DataType.STRING)
    protected String _hashUBIH;

    @DatabaseField(columnName = VERSION_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _version;

    /**
     * ENUM_STRING stores the enum constant's name. Renaming a constant leaves existing rows
     * holding a name that no longer matches.
     */
    @DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceType _type;

    @DatabaseField(columnName = KIND_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceKind _kind;

    @DatabaseField(columnName = FORMAT_TYPE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceFormatType _formatType;

    @DatabaseField(columnName = SCREEN_DENSITY_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceScreenDensity _screenDensity;

    @DatabaseField(columnName = SCREEN_SIZE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceScreenSize _screenSize;

    @DatabaseField(columnName = SCREEN_DIAGONAL_FIELD_NAME, dataType = DataType.FLOAT)
    protected float _screenDiagonal;

    @DatabaseField(columnName=RESOLUTION_FIELD_NAME, dataType = DataType.STRING)
    protected String _resolution;

    @DatabaseField(columnName=FILE_SIZE_FIELD_NAME, dataType = DataType.LONG)
    protected long _fileSize;

    @DatabaseField(columnName = MANIFEST_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _manifestId;

    /**
     * The primary key is _internalId, not _id, so the same source id under two different issues
     * gives two separate rows.
     */
    @DatabaseField(columnName= INTERNAL_ID_FIELD_NAME, dataType = DataType.STRING, id=true)
    protected String _internalId;

    /**
     * ORMLite loads the parent Issue whenever a Source row is read. The foreign column is indexed
     * for lookups by issue.
     */
    @DatabaseField(foreign=true, foreignAutoRefresh=true, index=true)
    private Issue _issue;

    /**
     * This holds the serialized image id list. It is the persisted form of _imageList.
     */
    @DatabaseField(columnName = IMAGE_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _imageIdsBin;

    /**
     * This holds the serialized ZavePart array. It is the persisted form of _parts.
     */
    @DatabaseField(columnName = ZAVE_PARTS_BYTE_ARRAY_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _zavePartsBin;

    /**
     * This is not a database field. It is a cache rebuilt from _imageIdsBin by getImageList.
     */
    protected List<String> _imageList;


    /**
     * Serializable holder for a list of {@link ZavePart}
     */
    protected class ZavePartsSerializable implements Serializable{
        private List<ZavePart> _zaveParts;

        public ZavePartsSerializable(){
            _zaveParts = new ArrayList<ZavePart>();
        }

        public List<ZavePart> getZaveParts() {
            return _zaveParts;
        }

        public void setZaveParts(List<ZavePart> _zaveParts) {
            this._zaveParts = _zaveParts;
        }
    }

    /**
     * This is not a database field. It is a cache rebuilt from _zavePartsBin by getParts.
     */
    protected List<ZavePart> _parts;


    // =================================== //
    // =========== Constructor ============ //
    // =================================== //

    /**
     * Create an empty {@link Source}
     */
    public Source(){
        this._id = "";
        this._url = "";
        this._test = false;
        this._hash = "";
        this._hashUBIH = "";
        // The no-argument constructor is what ORMLite uses when loading rows. Stored column values
        // overwrite these defaults.
        this._version = -1;
        this._type = SourceType.CONTENT;
        this._kind = SourceKind.SINGLE_PART;
        this._formatType = SourceFormatType.UNKNOW;
        this._screenDensity = SourceScreenDensity.LDPI;
        this._screenSize = SourceScreenSize.NORMAL;
        this._imageList = null;

        this._screenDiagonal = 0;
        this._resolution = "";
        this._fileSize=-1;

        this._manifestId = "";
    }

    /**
     * Create a {@link Source} with a given {@link Issue} and {@link SourceInfo}
     * @param issue The {@link Source} parent.
     * @param sourceInfo the {@link SourceInfo} to create the {@link Source} with
     */
    public Source(Issue issue, SourceInfo sourceInfo){
        // The key is the issue id, "_", then the source id. Issue "42" with source "7" gives
        // "42_7". The issue must be non-null here.
        this._internalId = issue.getId() +"_" +sourceInfo.getId();
        this._issue = issue;
        this._id = sourceInfo.getId();
        this._version = sourceInfo.getVersion();
        this._url = sourceInfo.getUrl();
        this._test = sourceInfo.isTest();
        this._hash = sourceInfo.getHash();
        this._hashUBIH = sourceInfo.getHashUBIH();
        this._type = sourceInfo.getType();
        this._kind = sourceInfo.getKind();
        this._formatType = sourceInfo.getFormatType();
        this._screenDensity = sourceInfo.getScreenDensity();
        this._screenSize = sourceInfo.getScreenSize();

        this._screenDiagonal = sourceInfo.getScreenDiagonal();
        this._resolution = sourceInfo.getResolution();
        this._fileSize = sourceInfo.getFileSize();

        this._manifestId = sourceInfo.getManifestId();
        // Both setters skip null or empty input, so the binary columns stay null when there are no
        // images or parts.
        this.setImageList(sourceInfo.getImageIds());
        this.setParts(sourceInfo.getParts());
    }

    public Source(final Source source) {
        // The internal id is rebuilt from the source's issue, so the source passed in must have a
        // non-null issue.
        this._internalId = source.getIssue().getId() + "_" + source.getId();
        this._issue = source.getIssue();
        this._id = source.getId();
        this._version = source.getVersion();
        this._url = source.getUrl();
        this._test = source.isTest();
        this._hash = source.getHash();
        this._hashUBIH = source.getHashUBIH();
        this._type = source.getType();
        this._kind = source.getKind();
        this._formatType = source.getFormatType();
        this._screenDensity = source.getScreenDensity();
        this._screenSize = source.getScreenSize();

        this._screenDiagonal = source.getScreenDiagonal();
        this._resolution = source.getResolution();
        this._fileSize = source.getFileSize();

        this._manifestId = source.getManifestId();
        // The copy shares the byte arrays and the cached lists with the original. Changing a list
        // through either object affects both.
        this._imageIdsBin = source._imageIdsBin;
        this._imageList = source._imageList;

        this._zavePartsBin = source._zavePartsBin;
        this._parts = source._parts;
    }

    // ================================ //
    // =========== Methods ============ //
    // ================================ //

    /**
     * Return the {@link Source} internal_id.
     * @return The {@link Source} internal_id.
     */
    public String getInternalId() {
        return _internalId;
    }

    /**
     * Return the {@link Source} version
     * @return The {@link Source} version
     */
    public int getVersion() {
        return _version;
    }

    /**
     * Set the {@link Source} version
     * @param version The {@link Source} version
     */
    public void setVersion(int version) {
        this._version = version;
    }

    /**
     * Return the {@link Source} kind
     * @return The {@link Source} kind
     */
    public SourceKind getKind() {
        return _kind;
    }

    /**
     * Set the {@link Source} kind
     * @param kind The {@link Source} kind
     */
    public void setKind(SourceKind kind) {
        this._kind = kind;
    }

    /**
     * Return the {@link Source} hash
     * @return The {@link Source} hash
     */
    public String getHash() {
        return _hash;
    }

    /**
     * Set the {@link Source} hash
     * @param hash The {@link Source} hash
     */
    public void setHash(String hash) {
        this._hash = hash;
    }

    /**
     * Return the type of {@link Source}
     * @return The {@link Source} type
     */
    public SourceType getType() {
        return _type;
    }

    /**
     * Set the type of {@link Source}
     * @param type The {@link Source} type
     */
    public void setType(SourceType type) {
        this._type = type;
    }

    /**
     * Return if the {@link Source} is a test or not
     * @return True for a test, False otherwise
     */
    public boolean isTest() {
        return _test;
    }

    /**
     * Set is the {@link Source} is a test
     * @param test True for a test, False otherwise
     */
    public void setTest(boolean test) {
        this._test = test;
    }

    /**
     * Return The url of the {@link Source} zave
     * @return The {@link Source} url
     */
    public String getUrl() {
        return _url;
    }

    /**
     * Set The url of the {@link Source} zave
     * @param url The {@link Source} url
     */
    public void setUrl(String url) {
        this._url = url;
    }

    /**
     * Return The manifest id of the {@link Source}
     * @return The {@link Source} manifest id
     */
    public String getManifestId() {
        return _manifestId;
    }

    /**
     * Set the manifest id of the {@link Source}
     * @param manifestId The {@link Source} manifest id
     */
    public void setManifestId(String manifestId) {
        this._manifestId = manifestId;
    }

    /**
     * Return the id {@link Source}
     * @return The {@link Source} id
     */
    public String getId() {
        return _id;
    }

    /**
     * Set the id {@link Source}
     * @param id The {@link Source} id
     */
    public void setId(String id) {
        this._id = id;
    }

    /**
     * Return the list of {@link ZavePart} used to describe the {@link Source}
     * @return The parts of the {@link Source}
     */
    public List<ZavePart> getParts() {
        //Check if parts have already deserialized or not
        if(_parts == null && _zavePartsBin != null){
            // The parts are decoded once and cached in _parts. Arrays.asList returns a fixed-size
            // list, so add or remove on the result throws UnsupportedOperationException. If
            // decoding yields null, _parts stays null and the next call tries again.
            ZavePart[] zaveParts = (ZavePart[]) FastSerializer.fromByteArray(_zavePartsBin);
            if(zaveParts != null) {
                _parts = Arrays.asList(zaveParts);
            }
        }
        // This returns null when no parts bytes were ever stored.
        return _parts;
    }

    /**
     * Set The list of {@link ZavePart} to set to this {@link Source}
     * @param parts The list of {@link ZavePart}
     */
    public void setParts(List<ZavePart> parts) {
        // A null or empty list is ignored and the previous bytes are kept, so parts cannot be
        // cleared through this setter. _parts is not touched either, so a list already cached by
        // getParts keeps being returned.
        if(parts == null || parts.isEmpty()) {
            return;
        }
        // Written as a ZavePart[], the type getParts reads back.
        _zavePartsBin = FastSerializer.toByteArray(parts.toArray(new ZavePart[parts.size()]));
        _parts = parts;
    }

    /**
     * Return the ubih
     * @return The {@link Source} ubih
     */
    public String getHashUBIH() {
        return _hashUBIH;
    }

    /**
     * Return the screen density type of the {@link Source}
     * @return The {@link Source} screen denisty type
     */
    public SourceScreenDensity getScreenDensity() {
        return _screenDensity;
    }

    /**
     * Set the screen density of the {@link Source}
     * @param screenDensity The {@link Source} screen denisty type
     */
    public void setScreenDensity(SourceScreenDensity screenDensity) {
        this._screenDensity = screenDensity;
    }

    /**
     * Return the screen size type of the {@link Source}
     * @return The {@link Source} screen size type
     */
    public SourceScreenSize getScreenSize() {
        return _screenSize;
    }

    /**
     * Set the screen size of the {@link Source}
     * @param screenSize The {@link Source} screen size type
     */
    public void setScreenSize(SourceScreenSize screenSize) {
        this._screenSize = screenSize;
    }

    /**
     * Return the filesize of the {@link Source}
     * @return The {@link Source} file size
     */
    public long getFileSize() {
        return _fileSize;
    }

    /**
     * Set the filesize of the {@link Source}
     * @param _fileSize The {@link Source} file size
     */
    public void setFileSize(long _fileSize) {
        this._fileSize = _fileSize;
    }

    /**
     * Return the resolution of the {@link Source}
     * @return The {@link Source} resolution
     */
    public String getResolution() {
        return _resolution;
    }

    /**
     * Set the resolution of the {@link Source}
     * @param _resolution The {@link Source} resolution
     */
    public void setResolution(String _resolution) {
        this._resolution = _resolution;
    }

    /**
     * Return the {@link Issue} parent of the {@link Source}
     * @return The {@link Source} parent
     */
    public Issue getIssue() {
        return _issue;
    }

    /**
     * Set the {@link Issue} parent of the {@link Source}
     * @param issue The {@link Source} parent
     */
    public void setIssue(Issue issue) {
        this._issue = issue;
    }

    /**
     * Return the format type of the {@link Source}
     * @return The {@link Source} format type
     */
    public SourceFormatType getFormatType() {
        return _formatType;
    }

    /**
     * Set the format type of the {@link Source}
     * @param formatType The {@link Source} format type
     */
    public void setFormatType(SourceFormatType formatType) {
        this._formatType = formatType;
    }

    /**
     * Return the screen diagonal of the {@link Source}
     * @return The {@link Source} screen diagonal
     */
    public float getScreenDiagonal() {
        return _screenDiagonal;
    }

    /**
     * Set the screen diagonal of the {@link Source}
     * @param screenDiagonal The {@link Source} screen diagonal
     */
    public void setScreenDiagonal(float screenDiagonal) {
        this._screenDiagonal = screenDiagonal;
    }

    /**
     * Return the list of image ID
     * @return The list of image ID
     */
    public List<String> getImageList() {
        // The list is built lazily from _imageIdsBin. If decoding yields null, an empty list is
        // stored instead, so this method never returns null.
        if(_imageList == null) {
            _imageList = (List<String> )FastSerializer.fromByteArray(_imageIdsBin);
            if(_imageList == null) {
                _imageList = new ArrayList<String>();
            }
        }
        return _imageList;
    }

    /**
     * Set the list of image ID
     * @param list The list of image ID
     */
    public void setImageList(List<String> list) {
        // The caller's list is kept as is, not copied. Later changes to it show through
        // getImageList but are not written back to _imageIdsBin until this setter runs again.
        this._imageList = list;
        // A null or empty list leaves the old bytes in place. After a null list, the next
        // getImageList rebuilds the list from those old bytes.
        if(list != null && !list.isEmpty()) {
            // The list is written with Object as the element class and read back through an
            // unchecked cast to List<String>.
            _imageIdsBin = FastSerializer.toByteArray(list, Object.class);
        }
    }

    // ================================ //
    // =========== Tools ============ //
    // ================================ //

    @Override
    public String toString() {
        return "{Source - id:" + this._id + " version:" + this._version + " url:" + this._url + " type:" + this._type + " kind:" + this._kind + "}";
    }

    @Override
    public boolean equals(Object o) {
        boolean returnValue = false;

        if (this == o)
            returnValue = true;

        else if (o instanceof Source) {
            // Equality compares only _id, so sources with the same id under different issues are
            // equal even though their internal ids differ.
            returnValue = ((Source) o)._id.equals(this._id);
        }

        return returnValue;
    }

    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }
}
