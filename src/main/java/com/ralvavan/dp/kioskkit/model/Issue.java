/*
 * Holds one kiosk issue as an ORMLite row, with each column named by the string constants at the
 * top. The cover, thumbnail, preview and summary id lists and the metadata map are each held
 * twice: as a plain in-memory field that is never persisted, and as a byte-array column made by
 * FastSerializer. The list and map setters write both forms, and the getters rebuild the in-memory
 * form from the bytes on first call and cache it. getIssueFromIssueInfo copies a connection-layer
 * IssueInfo into a new Issue. equals and hashCode depend only on _id, so _id must be set before an
 * Issue is compared or put in a hashed collection.
 */
package com.ralvavan.dp.kioskkit.model;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Bean repr√©sentant les informations d'un produit kiosk
 */
@DatabaseTable(tableName = Issue.DB_TABLE_NAME)
public class Issue implements Serializable {

    /** Database fields **/

    public static final String DB_TABLE_NAME = "Issue";
    /**
     * The annotations below take their column names from these constants, so changing a value
     * renames that column in the table schema and no longer matches rows stored under the old
     * name.
     */
    public static final String ID_FIELD_NAME = "id";
    public static final String NAME_FIELD_NAME = "name";
    public static final String DESCRIPTION_FIELD_NAME = "description";
    public static final String PUBLICATIONDATE_FIELD_NAME = "publicationDate";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String SKU_FIELD_NAME = "sku";
    public static final String PRICE_FIELD_NAME = "price";
    public static final String VERSION_FIELD_NAME = "version";
    public static final String TITLE_ID_FIELD_NAME = "titleId";
    public static final String COVER_IDS_FIELD_NAME = "coverIds";
    public static final String COVER_ID_FIELD_NAME = "coverId";
    public static final String MANIFEST_FIELD_NAME = "manifest";
    public static final String SOURCES_FIELD_NAME = "sources";
    public static final String READ_FIELD_NAME = "read";
    public static final String DOWNLOADDATE_FIELD_NAME = "downloadDate";
    public static final String READDATE_FIELD_NAME = "readDate";
    public static final String TEST_FIELD_NAME = "test";
    public static final String ACQUIRED_FIELD_NAME = "acquired";
    public static final String INLIBRARY_FIELD_NAME = "inLibrary";
    public static final String ACQUIRABLEVIASUBSCRIPTION_FIELD_NAME = "acquirableViaSubscription";
    public static final String AVAILABLE_FIELD_NAME = "available";
    public static final String TITLE_BUNDLE_ID_FIELD_NAME = "titleBundleId";
    /**
     * The column for _number is stored under "numberState", not under "number".
     */
    public static final String NUMBER_FIELD_NAME = "numberState";
    public static final String METADATA_FIELD_NAME = "metadata";
    public static final String KIND_FIELD_NAME = "kind";
    public static final String THUMBNAIL_ID_FIELD_NAME = "thumbnailId";
    public static final String THUMBNAIL_IDS_FIELD_NAME = "thumbnailIds";
    public static final String PREVIEW_ID_FIELD_NAME = "previewId";
    public static final String PREVIEW_IDS_FIELD_NAME = "previewIds";
    public static final String SUMMARY_ID_FIELD_NAME = "summaryId";
    public static final String SUMMARY_IDS_FIELD_NAME = "summaryIds";
    /**
     * The column for _isBuying is stored under this exact string, spelling included.
     */
    public static final String BUYING_FIELD_NAME = "buuyingState";


    /**
     * Unique id
     */
    @DatabaseField(columnName = Issue.ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = Issue.NUMBER_FIELD_NAME, dataType = DataType.STRING)
    protected String _number;

    @DatabaseField(columnName = Issue.NAME_FIELD_NAME, dataType = DataType.STRING)
    protected String _name;

    @DatabaseField(columnName = Issue.DESCRIPTION_FIELD_NAME, dataType = DataType.STRING)
    protected String _description;

    /**
     * DATE_LONG stores the date as epoch milliseconds in a numeric column, and the index supports
     * queries and sorts on publication date.
     */
    @DatabaseField(columnName = Issue.PUBLICATIONDATE_FIELD_NAME, dataType = DataType.DATE_LONG, index = true)
    protected Date _publicationDate;

    @DatabaseField(columnName = Issue.TYPE_FIELD_NAME, dataType = DataType.STRING)
    protected String _type;

    /**
     * Stored as a plain boolean column and copied from IssueInfo.isTest() when the Issue is built.
     */
    @DatabaseField(columnName = Issue.TEST_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _test;

    /**
     * Indexed for lookups by store sku; a null or empty sku makes isFree() return true.
     */
    @DatabaseField(columnName = Issue.SKU_FIELD_NAME, index = true, dataType = DataType.STRING)
    protected String _sku;

    @DatabaseField(columnName = Issue.PRICE_FIELD_NAME, dataType = DataType.STRING)
    protected String _price;

    @DatabaseField(columnName = Issue.VERSION_FIELD_NAME, dataType = DataType.STRING)
    protected String _version;

    /**
     * Kept as its own indexed string column beside the foreign _title reference, and
     * getIssueFromIssueInfo sets the two separately.
     */
    @DatabaseField(columnName = Issue.TITLE_ID_FIELD_NAME, index = true, dataType = DataType.STRING)
    protected String _titleId;

    @DatabaseField(columnName = Issue.TITLE_BUNDLE_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _titleBundleId;

    /**
     * The only persisted form of the cover id list; _coverIdsList is its decoded cache.
     */
    @DatabaseField(columnName = Issue.COVER_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _coverIdsBin;

    /**
     * The only persisted form of the thumbnail id list, decoded lazily into _thumbnailIdsList.
     */
    @DatabaseField(columnName = Issue.THUMBNAIL_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _thumbnailIdsBin;

    /**
     * A single cover id, stored independently of the serialized cover id list.
     */
    @DatabaseField(columnName = Issue.COVER_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _coverId;

    @DatabaseField(columnName = Issue.THUMBNAIL_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _thumbnailId;

    /**
     * The only persisted form of the preview id list, decoded lazily into _previewIdsList.
     */
    @DatabaseField(columnName = Issue.PREVIEW_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _previewIdsBin;

    @DatabaseField(columnName = Issue.PREVIEW_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _previewId;

    /**
     * The only persisted form of the summary id list, decoded lazily into _summaryIdsList.
     */
    @DatabaseField(columnName = Issue.SUMMARY_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _summaryIdsBin;

    @DatabaseField(columnName = Issue.SUMMARY_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _summaryId;

    @DatabaseField(columnName = Issue.MANIFEST_FIELD_NAME, dataType = DataType.STRING)
    protected String _manifest;

    @DatabaseField(columnName = Issue.READ_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _read;

    @DatabaseField(columnName = Issue.READDATE_FIELD_NAME, dataType = DataType.DATE_LONG)
    protected Date _readDate;

    @DatabaseField(columnName = Issue.KIND_FIELD_NAME, dataType = DataType.STRING)
    protected String _kind;

    /**
     * eager = true makes ORMLite load the related Source rows together with the Issue, so
     * getForeignSources can iterate them without a later fetch.
     */
    @ForeignCollectionField(columnName = Issue.SOURCES_FIELD_NAME, eager = true)
    protected ForeignCollection<Source> _sources;

    // Extra fields
    @DatabaseField(columnName = Issue.AVAILABLE_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _availability;

    /**
     * Serialized form of the metadata map; getMetaDatas decodes it into _metadatas.
     */
    @DatabaseField(columnName = METADATA_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _metadata;

    /**
     * Defaults to false for a new Issue and is persisted, so the buying flag outlives the running
     * process.
     */
    @DatabaseField(columnName = Issue.BUYING_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _isBuying = false;

    @DatabaseField(columnName = Issue.ACQUIRED_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _acquired;

    @DatabaseField(columnName = Issue.INLIBRARY_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _inLibrary;

    @DatabaseField(columnName = Issue.ACQUIRABLEVIASUBSCRIPTION_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _acquirableViaSubscription;

    /**
     * ORMLite stores only the Title's id in this column; foreignAutoRefresh reloads the whole
     * Title whenever the Issue is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
    protected Title _title;

    /* SERVICE PART */
    protected HashMap<String, Object> _metadatas;
    protected List<String> _coverIdsList;
    protected List<String> _thumbnailIdsList;
    protected List<String> _previewIdsList;
    protected List<String> _summaryIdsList;

    /**
     * Gets the Id.
     *
     * @return the id
     */
    public String getId() {
        return _id;
    }

    /**
     * Sets the id.
     */
    public void setId(final String id) {
        this._id = id;
    }

    /**
     * Gets the name, kind of title label.
     *
     * @return the name
     */
    public String getName() {
        return _name;
    }

    /**
     * Sets the name, kind of title label.
     */
    public void setName(final String name) {
        this._name = name;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription() {
        return _description;
    }

    /**
     * Gets the publication date.
     *
     * @return the publicationDate
     */
    public Date getPublicationDate() {
        return _publicationDate;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public String getType() {
        return _type;
    }

    /**
     * Gets the sku.
     *
     * @return the sku
     */
    public String getSku() {
        return _sku;
    }

    /**
     * Gets the price.
     *
     * @return the price
     */
    public String getPrice() {
        return _price;
    }

    /**
     * Gets the meta data.
     *
     * @return the meta data
     */
    public byte[] getMetaData() {
        return _metadata;
    }

    /**
     * Sets the description.
     */
    public void setDescription(final String description) {
        this._description = description;
    }

    /**
     * Sets the publication date.
     */
    public void setPublicationDate(final Date publicationDate) {
        this._publicationDate = publicationDate;
    }

    /**
     * Sets the type.
     */
    public void setType(final String type) {
        this._type = type;
    }

    /**
     * Sets the sku.
     */
    public void setSku(final String sku) {
        this._sku = sku;
    }

    /**
     * Sets the price.
     */
    public void setPrice(final String price) {
        this._price = price;
    }

    /**
     * Gets the version.
     *
     * @return the version
     */
    public String getVersion() {
        return _version;
    }

    /**
     * Sets the version.
     */
    public void setVersion(final String version) {
        this._version = version;
    }

    public boolean isTest() {
        return _test;
    }

    public void setTest(boolean _test) {
        this._test = _test;
    }

    public boolean isAcquired() {
        return _acquired;
    }

    public void setAcquired(boolean acquired) {
        this._acquired = acquired;
    }

    public boolean isInLibrary() {
        return _inLibrary;
    }

    public void setInLibrary(boolean inLibrary) {
        this._inLibrary = inLibrary;
    }

    public boolean isAcquirableViaSubscription() {
        return _acquirableViaSubscription;
    }

    public void setAcquirableViaSubscription(boolean acquirableViaSubscription) {
        this._acquirableViaSubscription = acquirableViaSubscription;
    }

    public void setAvailability(ConnectionGlobals.IssueAvailability issueAvailability) {
        // Stores the enum's int code, since the column is an INTEGER.
        this._availability = issueAvailability.getIssueAvailability();
    }

    public void setAvailability(int availability) {
        // Stores a raw code with no check, so a value that matches no IssueAvailability is kept as
        // given.
        this._availability = availability;
    }

    public ConnectionGlobals.IssueAvailability getAvailability() {
        // Maps the stored int back to its enum through ConnectionGlobals' lookup.
        return ConnectionGlobals.IssueAvailability.getIssueAvailability(_availability);
    }

    public boolean isAvailable() {
        // True only when the stored code equals ReadyForSale's code; any other availability, or an
        // unset 0 that differs from that code, gives false.
        return ((_availability == ConnectionGlobals.IssueAvailability.ReadyForSale.getIssueAvailability()));
    }

    public String getManifest() {
        return _manifest;
    }

    public void setManifest(String _manifest) {
        this._manifest = _manifest;
    }

    public boolean isRead() {
        return _read;
    }

    public void setRead(boolean _read) {
        this._read = _read;
    }

    public Date getReadDate() {
        return _readDate;
    }

    public void setReadDate(Date _readDate) {
        this._readDate = _readDate;
    }

    /**
     * Gets the serialversionuid.
     *
     * @return the serialversionuid
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }


    private static final long serialVersionUID = 1L;

    /**
     * @return Returns the Title
     */
    public Title getTitle() {
        return _title;
    }

    /**
     * @param _title The _title to set.
     */
    public void setTitle(Title _title) {
        this._title = _title;
    }

    public void setTitleId(String titleId) {
        this._titleId = titleId;
    }

    public String getTitleId() {
        return _titleId;
    }


    public String getTitleBundleId() {
        return _titleBundleId;
    }


    public void setTitleBundleId(String titleBundleId) {
        this._titleBundleId = titleBundleId;
    }

    public String getNumber() {
        return _number;
    }

    public void setNumber(String _number) {
        this._number = _number;
    }

    public boolean isFree() {
        // TextUtils.isEmpty is true for both null and "", so an issue with no sku, or with sku "",
        // counts as free.
        return TextUtils.isEmpty(_sku);
    }

    public void setMetadatas(HashMap<String, Object> metadatas) {
        // The map is cached even when it is null or empty, but the byte column is only rewritten
        // when the map has entries; otherwise _metadata keeps its previous bytes.
        this._metadatas = metadatas;
        if (metadatas != null && !metadatas.isEmpty())
            this._metadata = FastSerializer.toByteArray(metadatas);
    }

    public void setMetadatas(byte[] metadata) {
        // Replaces only the bytes; a map already cached by getMetaDatas stays in _metadatas and is
        // still what getMetaDatas returns.
        this._metadata = metadata;
    }

    public void setBuying(boolean isBuying) {
        this._isBuying = isBuying;
    }

    /**
     * Returns the persisted buying flag, false unless setBuying(true) was called or a stored row
     * held true.
     */
    public boolean isBuying() {
        return this._isBuying;
    }

    @Deprecated
    public String getKind() {
        return this._kind;
    }

    @Deprecated
    public void setKind(String kind) {
        this._kind = kind;
    }

    public String getCoverId() {
        return this._coverId;
    }

    public void setCoverId(String coverId) {
        this._coverId = coverId;
    }

    public void setCoverIds(List<String> coverIds) {
        // Caches the list and serializes it for the coverIds column; a null or empty list leaves
        // the earlier bytes in place.
        this._coverIdsList = coverIds;
        if (coverIds != null && !coverIds.isEmpty())
            this._coverIdsBin = FastSerializer.toByteArray(coverIds);
    }

    public void setCoverIds(byte[] coverIds) {
        // Sets only the serialized column, as when loading raw bytes; a cover list already decoded
        // by getCoverIds is not cleared.
        this._coverIdsBin = coverIds;
    }

    public String getSummaryId() {
        return this._summaryId;
    }

    public void setSummaryId(String summaryId) {
        this._summaryId = summaryId;
    }

    public void setSummaryIds(List<String> summaryIds) {
        // Same caching and serializing as setCoverIds, for the summary id list and its column.
        this._summaryIdsList = summaryIds;
        if (summaryIds != null && !summaryIds.isEmpty())
            this._summaryIdsBin = FastSerializer.toByteArray(summaryIds);
    }

    public void setSummaryIds(byte[] summaryIds) {
        this._summaryIdsBin = summaryIds;
    }

    public String getThumbnailId() {
        return this._thumbnailId;
    }

    public void setThumbnailId(String thumbnailId) {
        this._thumbnailId = thumbnailId;
    }

    public void setThumbnailIds(List<String> thumbnailIds) {
        // Same caching and serializing as setCoverIds, for the thumbnail id list and its column.
        this._thumbnailIdsList = thumbnailIds;
        if (thumbnailIds != null && !thumbnailIds.isEmpty())
            this._thumbnailIdsBin = FastSerializer.toByteArray(thumbnailIds);
    }

    public void setThumbnailIds(byte[] thumbnailIds) {
        this._thumbnailIdsBin = thumbnailIds;
    }

    public String getPreviewId() {
        return this._previewId;
    }

    public void setPreviewId(String previewId) {
        this._previewId = previewId;
    }

    public void setPreviewIds(List<String> previewIds) {
        // Same caching and serializing as setCoverIds, for the preview id list and its column.
        this._previewIdsList = previewIds;
        if (previewIds != null && !previewIds.isEmpty())
            this._previewIdsBin = FastSerializer.toByteArray(previewIds);
    }

    public void setPreviewIds(byte[] previewIds) {
        this._previewIdsBin = previewIds;
    }

    public HashMap<String, Object> getMetaDatas() {
        // Decodes only on the first call after the cache is null. If decoding yields null, an
        // empty map is cached instead, so callers always get a non-null map they can change in
        // place; those changes reach the column only through setMetadatas.
        if (_metadatas == null) {
            // The raw HashMap cast only holds when the stored bytes were made from a HashMap, as
            // setMetadatas(HashMap) does.
            _metadatas = (HashMap) FastSerializer.fromByteArray(_metadata);
            if (_metadatas == null)
                _metadatas = new HashMap<String, Object>();
        }

        return _metadatas;
    }

    public byte[] getCoverIdsDatas() {
        // Returns the stored bytes as they are, null if no non-empty list was ever set or loaded.
        return _coverIdsBin;
    }

    public byte[] getThumbnailIdsDatas() {
        return _thumbnailIdsBin;
    }

    public byte[] getSummaryIdsDatas() {
        return _summaryIdsBin;
    }

    public byte[] getPreviewIdsDatas() {
        return _previewIdsBin;
    }

    public List<String> getCoverIds() {
        // Decodes _coverIdsBin once and caches the list; for example, bytes written by setCoverIds
        // from a list of two ids decode back to that list, while null bytes give a new empty
        // ArrayList.
        if (_coverIdsList == null) {
            _coverIdsList = (List<String>) FastSerializer.fromByteArray(_coverIdsBin);
            if (_coverIdsList == null)
                _coverIdsList = new ArrayList<String>();
        }

        return _coverIdsList;
    }

    public List<String> getThumbnailIds() {
        // Same lazy decode-and-cache as getCoverIds, for thumbnail ids.
        if (_thumbnailIdsList == null) {
            _thumbnailIdsList = (List<String>) FastSerializer.fromByteArray(_thumbnailIdsBin);
            if (_thumbnailIdsList == null)
                _thumbnailIdsList = new ArrayList<String>();
        }

        return _thumbnailIdsList;
    }

    public List<String> getSummaryIds() {
        // Same lazy decode-and-cache as getCoverIds, for summary ids.
        if (_summaryIdsList == null) {
            _summaryIdsList = (List<String>) FastSerializer.fromByteArray(_summaryIdsBin);
            if (_summaryIdsList == null)
                _summaryIdsList = new ArrayList<String>();
        }

        return _summaryIdsList;
    }

    public List<String> getPreviewIds() {
        // Same lazy decode-and-cache as getCoverIds, for preview ids.
        if (_previewIdsList == null) {
            _previewIdsList = (List<String>) FastSerializer.fromByteArray(_previewIdsBin);
            if (_previewIdsList == null)
                _previewIdsList = new ArrayList<String>();
        }

        return _previewIdsList;
    }

    public ForeignCollection<Source> getForeignSources() {
        // Returns ORMLite's collection of related Source rows, loaded eagerly with the Issue.
        return this._sources;
    }

    public void setSources(ForeignCollection<Source> sources) {
        this._sources = sources;
    }

    @Override
    public String toString() {
        // Lists only the id, name, price and read state; null fields print as "null".
        return "[Issue " + "id=" + this._id + ", " + "name=" + this._name + ", " + " price=" + this._price + ", read="
                + this._read + ", readDate=" + this._readDate + "]";
    }

    @Override
    public int hashCode() {
        // Adds the table name's hash to the id's hash, and int overflow simply wraps. A null _id
        // throws NullPointerException here.
        int hashCode = Issue.DB_TABLE_NAME.hashCode() + this._id.hashCode();

        return hashCode;
    }

    /**
     * Builds an unsaved Issue from a server IssueInfo; the caller supplies the Title, which goes
     * into the foreign _title field.
     */
    public static Issue getIssueFromIssueInfo(IssueInfo issue, Title title_)
    {
        Issue res = new Issue();

        // Copies availability through the int-code overload, so IssueInfo.getAvailability() is
        // taken to return an int code.
        res.setAvailability(issue.getAvailability());
        res.setAcquired(issue.isAcquired());
        res.setInLibrary(issue.isInLibrary());
        res.setAcquirableViaSubscription(issue.isAcquirableViaSubscription());
        res.setDescription(issue.getDescription());
        res.setId(issue.getId());
        res.setName(issue.getName());
        res.setPublicationDate(issue.getPublicationDate());
        res.setTest(issue.isTest());
        res.setTitle(title_);
        res.setTitleBundleId(issue.getTitleBundleId());
        res.setTitleId(issue.getTitleId());
        res.setNumber(issue.getNumber());
        res.setType(issue.getType());
        res.setSku(issue.getSku());
        res.setVersion(issue.getVersion());
        // The cast needs the runtime type to be a HashMap, otherwise it throws ClassCastException;
        // an empty or null map writes no metadata bytes.
        res.setMetadatas((HashMap)issue.getMetadata());
        res.setCoverId(issue.getCoverId());
        // Each list setter serializes its list right away, so the returned Issue already holds the
        // byte columns ORMLite will persist.
        res.setCoverIds(issue.getCoverIds());
        res.setPreviewId(issue.getPreviewId());
        res.setPreviewIds(issue.getPreviewIds());
        res.setThumbnailId(issue.getThumbnailId());
        res.setThumbnailIds(issue.getThumbnailIds());
        res.setSummaryId(issue.getSummaryId());
        res.setSummaryIds(issue.getSummaryIds());

        return res;
    }
    
    /**
     * Matches only on _id, which keeps equals consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else  if (obj instanceof Issue) {
            Issue other = (Issue) obj;
            // Calls equals on the other issue's id, so that id must be non-null; two issues whose
            // other fields differ still compare equal when their ids match.
            if (other._id.equals(this._id)) {
                return true;
            }
        }
        return false;

    }

}
