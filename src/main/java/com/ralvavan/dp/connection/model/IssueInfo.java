/*
 * Turns one issue map into an issue model. The constructor reads each plain field through
 * CollectionsUtils with a default, presets the resource ids to empty values, then calls
 * parseResources to fill the single ids and their lists so each can stand in for the other, and
 * finally calls parseSources to build one SourceInfo per source entry. Both helpers rely on state
 * the constructor has already set: the resource defaults, and `_id`, which is passed to every
 * SourceInfo. After construction, only the title ids and the availability can be changed through
 * setters.
 */
package com.ralvavan.dp.connection.model;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model used to store a specific issue
 */
public final class IssueInfo {

    private String _id;
    private String _name;
    private String _description;
    private Date _publicationDate;
    private String _version;
    private String _type;
    private String _sku;
    private String _titleBundleId;
    private String _titleId;
    private TitleInfo _titleInfo;
    private String _number;
    private List<String> _headlines;
    private boolean _test;
    private boolean _acquired;
    private boolean _inLibrary;
    private boolean _acquirableViaSubscription;
    private ConnectionGlobals.IssueAvailability _availability;

    private Map<String, Object> _metadata;

	/*
     *  Resources
     */

    private String _coverId;
    private String _thumbnailId;
    private String _summaryId;
    private String _previewId;

    private List<String> _coverIds;
    private List<String> _thumbnailIds;
    private List<String> _summaryIds;
    private List<String> _previewIds;

    /*
     * Sources
     */

    /**
     * This list of source info will be filled with information coming from Backend.
     */
    private List<SourceInfo> _sourceInfos;

    /**
     * `issue` must not be null, because the metadata step calls `issue.get` directly and would
     * throw. `appId` is passed through to parseResources and to every SourceInfo built by
     * parseSources.
     */
    public IssueInfo(Map<String, Object> issue, String appId) {
        this._id = CollectionsUtils.optStringFromMap(issue, "id", null);
        this._name = CollectionsUtils.optStringFromMap(issue, "name", null);
        this._description = CollectionsUtils.optStringFromMap(issue, "description", null);
        this._version = CollectionsUtils.optStringFromMap(issue, "version", null);
        this._type = CollectionsUtils.optStringFromMap(issue, "typeId", null);
        this._sku = CollectionsUtils.optStringFromMap(issue, "sku", null);
        this._titleBundleId = CollectionsUtils.optStringFromMap(issue, "titleBundleId", null);
        this._titleId = CollectionsUtils.optStringFromMap(issue, "titleId", null);
        this._number = CollectionsUtils.optStringFromMap(issue, "number", null);
        this._test = CollectionsUtils.optBooleanFromMap(issue, "test", false);
        this._acquired = CollectionsUtils.optBooleanFromMap(issue, "acquired", false);
        this._inLibrary = CollectionsUtils.optBooleanFromMap(issue, "inAppLibrary", false);
        this._acquirableViaSubscription = CollectionsUtils.optBooleanFromMap(issue, "acquirableViaSubsciption", false);
        this._availability = ConnectionGlobals.IssueAvailability.getIssueAvailability(CollectionsUtils.optStringFromMap(issue, "availability", ""));

        // "publicationDate" is read as seconds since the epoch and multiplied by 1000 to get the
        // milliseconds that Date expects. For example, 1500000000 becomes 1500000000000 ms. A
        // missing value gives -1, which becomes Date(-1000), one second before the epoch, so the
        // date field is always non-null.
        long tmpPublicationDate = CollectionsUtils.optLongFromMap(issue, "publicationDate", -1);
        this._publicationDate = new Date(tmpPublicationDate * 1000);

        this._headlines = CollectionsUtils.optStringListFromMap(issue, "headlines", new ArrayList<String>());
        // This is an unchecked cast. A missing key leaves metadata null, and a value that is not a
        // HashMap throws ClassCastException here.
        this._metadata = (HashMap<String, Object>) issue.get("metadata");

        // These defaults mean the resource getters return "" and empty lists, not null, when
        // "resources" is absent or empty, because parseResources overwrites them only when the map
        // has entries.
        this._coverId = "";
        this._thumbnailId = "";
        this._summaryId = "";
        this._previewId = "";
        this._coverIds = new ArrayList<>();
        this._thumbnailIds = new ArrayList<>();
        this._summaryIds = new ArrayList<>();
        this._previewIds = new ArrayList<>();

        parseResources(CollectionsUtils.optHashMapFromMap(issue, "resources", null), appId);
        parseSources(CollectionsUtils.optHashMapListFromMap(issue, "sources", null), appId);
    }

    /**
     * Each resource kind has a single id and an id list, and this method fills whichever one is
     * missing from the other. When both are present, they are kept as given, even if the single id
     * is not in the list.
     */
    private void parseResources(Map<String, Object> resources, String appId) {
        if(resources != null && resources.size() > 0) {
            _coverId = CollectionsUtils.optStringFromMap(resources, "coverId", "");
            _thumbnailId = CollectionsUtils.optStringFromMap(resources, "thumbnailId", "");
            _summaryId = CollectionsUtils.optStringFromMap(resources, "summaryId", "");
            _previewId = CollectionsUtils.optStringFromMap(resources, "previewId", "");

            _coverIds = CollectionsUtils.optStringListFromMap(resources, "coverIds", new ArrayList<String>());
            _thumbnailIds = CollectionsUtils.optStringListFromMap(resources, "thumbnailIds", new ArrayList<String>());
            _summaryIds = CollectionsUtils.optStringListFromMap(resources, "summaryIds", new ArrayList<String>());
            _previewIds = CollectionsUtils.optStringListFromMap(resources, "previewIds", new ArrayList<String>());


            // An empty single id takes the first list entry. For example, coverId "" with coverIds
            // ["a","b"] gives coverId "a".
            if(TextUtils.isEmpty(_coverId) && _coverIds.size() > 0)
                _coverId = _coverIds.get(0);
            if(TextUtils.isEmpty(_thumbnailId) && _thumbnailIds.size() > 0)
                _thumbnailId = _thumbnailIds.get(0);
            if(TextUtils.isEmpty(_summaryId) && _summaryIds.size() > 0)
                _summaryId = _summaryIds.get(0);
            if(TextUtils.isEmpty(_previewId) && _previewIds.size() > 0)
                _previewId = _previewIds.get(0);
            // Running after the step above, this gives a list that is still empty the single id as
            // its only entry. For example, coverId "x" with coverIds [] gives coverIds ["x"]. When
            // both the single id and the list are empty, both stay empty.
            if (!TextUtils.isEmpty(_coverId) && _coverIds.size()==0) {
                _coverIds.add(_coverId);
            }
            if (!TextUtils.isEmpty(_thumbnailId) && _thumbnailIds.size()==0) {
                _thumbnailIds.add(_thumbnailId);
            }
            if (!TextUtils.isEmpty(_summaryId) && _summaryIds.size()==0) {
                _summaryIds.add(_summaryId);
            }
            if (!TextUtils.isEmpty(_previewId) && _previewIds.size()==0) {
                _previewIds.add(_previewId);
            }
        }
    }

    /**
     * The list is created before the null check, so getSourceInfos returns an empty list rather
     * than null when "sources" is missing or empty. It must run after `_id` is set, because each
     * SourceInfo is given that id.
     */
    private void parseSources(List<HashMap<String , Object>> sources, String appId) {
        _sourceInfos = new ArrayList<>();

        if(sources != null && !sources.isEmpty()) {
            // SourceInfos are added in the same order as the entries in "sources".
            for (HashMap<String, Object> source : sources) {
                // Every SourceInfo receives the application id along with this issue's id.
                _sourceInfos.add(new SourceInfo(source , appId, _id));
            }
        }
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public Date getPublicationDate() {
        return _publicationDate;
    }

    public String getVersion() {
        return _version;
    }

    public String getType() {
        return _type;
    }

    public String getSku() {
        return _sku;
    }

    public String getTitleBundleId() {
        return _titleBundleId;
    }

    /**
     * Changing the title bundle id does not touch `_titleInfo` or the title id.
     */
    public void setTitleBundleId(String titleBundleId) {
        this._titleBundleId = titleBundleId;
    }

    public String getTitleId() {
        return _titleId;
    }

    public void setTitleId(String titleId) {
        this._titleId = titleId;
    }

    public TitleInfo getTitleInfo() {
        return _titleInfo;
    }

    public boolean isTest() {
        return _test;
    }

    public boolean isAcquired() {
        return _acquired;
    }

    public boolean isInLibrary() {
        return _inLibrary;
    }

    public boolean isAcquirableViaSubscription() {
        return _acquirableViaSubscription;
    }

    public List<String> getHeadlines() {
        return _headlines;
    }

    public String getNumber() {
        return _number;
    }

    /**
     * Get the metadata for this issue
     * @return the metadata map
     */
    public Map<String, Object> getMetadata() {
        return _metadata;
    }

    public ConnectionGlobals.IssueAvailability getAvailability() {
        return _availability;
    }

    /**
     * This replaces the availability that the constructor parsed from the "availability" entry.
     */
    public void setAvailability(ConnectionGlobals.IssueAvailability availability) {
        this._availability = availability;
    }

    public String getCoverId() {
        return _coverId;
    }

    /**
     * The id getters return the internal lists themselves, so a caller that changes a returned
     * list also changes this issue.
     */
    public List<String> getCoverIds() {
        return _coverIds;
    }

    public String getThumbnailId() {
        return _thumbnailId;
    }

    public List<String> getThumbnailIds() {
        return _thumbnailIds;
    }

    public String getSummaryId() {
        return _summaryId;
    }

    public List<String> getSummaryIds() {
        return _summaryIds;
    }

    public String getPreviewId() {
        return _previewId;
    }

    public List<String> getPreviewIds() {
        return _previewIds;
    }
    
    public List<SourceInfo> getSourceInfos() {
        return _sourceInfos;
    }

    /**
     * This builds a short debug string, for example "[Name, type:t, sku:s, titleInfoNull?true,
     * aquired:false, inLibrary:true, metadatasNull?false]". The metadata flag is true for a null
     * map and also for an empty one.
     */
    @Override
    public String toString() {

        StringBuilder desc = new StringBuilder();
        desc.append("[");
        desc.append(_name);
        desc.append(", type:");
        desc.append(_type);
        desc.append(", sku:");
        desc.append(_sku);
        desc.append(", titleInfoNull?");
        desc.append(_titleInfo == null);
        desc.append(", aquired:");
        desc.append(_acquired);
        desc.append(", inLibrary:");
        desc.append(_inLibrary);
        desc.append(", metadatasNull?");
        desc.append(_metadata == null || _metadata.size() == 0);
        desc.append("]");

        return desc.toString();
    }

}
