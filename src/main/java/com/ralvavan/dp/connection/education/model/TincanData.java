/*
 * Holds the settings of a learning-record endpoint read from a JSON object: endpoint, user name,
 * password and an enabled flag go into fields, and all other non-null entries go into the
 * inherited _metaData map. Text input is parsed with Gson and JSONUtils and then handled by the
 * map overload, so both routes apply the same rules. The setters let callers change the
 * credentials and flag after parsing.
 */
package com.ralvavan.dp.connection.education.model;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonParser;

import java.util.Map;

public class TincanData extends EducationData
{
    public static final String TINCAN_USERNAME_PARAMS = "username";
    public static final String TINCAN_PASSWORD_PARAMS = "password";
    public static final String TINCAN_ENDPOINT_PARAMS = "endpoint";
    public static final String TINCAN_ENABLE_PARAMS = "enabled";

    protected String _userName, _password;
    protected boolean _enable;

//Constructeur

    public TincanData() {
        super();
    }

    public TincanData(String jsonData)
    {
        super(jsonData);
    }

    public TincanData(Map<String, Object> jsonData)
    {
        super(jsonData);
    }

//Other

    @Override
    void parseEducationData(String jsonData) {
        // Gson throws on invalid JSON or a non-object root before any field changes.
        Map<String, Object> map = JSONUtils.createMapFromJsonObject(JsonParser.parseString(jsonData).getAsJsonObject());
        parseEducationData(map);
    }

    @Override
    void parseEducationData(Map<String, Object> jsonData){
        // A null or empty map leaves every field and _metaData as they were; otherwise the three
        // strings are read with "" and the flag with false passed as fallbacks.
        if(jsonData != null && !jsonData.isEmpty())
        {
            //External services informations
            _endpoint = CollectionsUtils.optStringFromMap(jsonData, TINCAN_ENDPOINT_PARAMS, "");
            _userName = CollectionsUtils.optStringFromMap(jsonData, TINCAN_USERNAME_PARAMS, "");
            _password = CollectionsUtils.optStringFromMap(jsonData, TINCAN_PASSWORD_PARAMS, "");
            _enable = CollectionsUtils.optBooleanFromMap(jsonData, TINCAN_ENABLE_PARAMS, false);

            for(Map.Entry<String, Object> entry : jsonData.entrySet()) {
                addMapEntry(entry.getKey(), entry.getValue());
            }
        }
    }

    private void addMapEntry(String key, Object value){
        // Entries with a null key or value, and the four keys already held in fields, are skipped,
        // so the credentials never land in _metaData; for example {"endpoint":"e","lang":"fr"}
        // adds only lang.
        if(key != null && value != null
                && !key.equals(TINCAN_ENDPOINT_PARAMS) && !key.equals(TINCAN_USERNAME_PARAMS)
                && !key.equals(TINCAN_PASSWORD_PARAMS) && !key.equals(TINCAN_ENABLE_PARAMS)){
            _metaData.put(key, value);
        }
    }

    public boolean isEnable() {
        return _enable;
    }

    public void setEnable(boolean enable) {
        _enable = enable;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        this._password = password;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        this._userName = userName;
    }
}
