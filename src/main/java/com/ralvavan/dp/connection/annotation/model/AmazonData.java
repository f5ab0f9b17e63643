/*
 * Holds the settings of an annotation service read from a JSON object: four Cognito and AWS
 * identifiers are pulled into typed fields, and every key of the object, those four included, is
 * also copied into the inherited _metaData map. Text input is first parsed into a map with Gson
 * and JSONUtils, then handled by the map overload, so both routes fill the object the same way.
 */
package com.ralvavan.dp.connection.annotation.model;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class AmazonData extends AnnotationData
{
    /**
     * Keys looked up in the JSON map; each is read with "" passed to optStringFromMap as the
     * fallback value.
     */
    public static final String AMAZON_COGNITO_POOL_ID_PARAMS = "cognitoPoolID";
    public static final String AMAZON_AWS_ACCOUNT_ID_PARAMS = "AWSAccountID";
    public static final String AMAZON_COGNITO_ROLE_UNAUTH_PARAMS = "cognitoRoleUnauth";
    public static final String AMAZON_COGNITO_ROLE_AUTH_PARAMS = "cognitoRoleAuth";

//Constructeur

    public AmazonData() {
        super();
    }

    public AmazonData(String jsonData)
    {
        super(jsonData);
    }

    public AmazonData(HashMap<String, Object> jsonData)
    {
        super(jsonData);
    }

//Other

	private String _roleAuth;
	private String _roleUnauth;
	private String _accountId;
    private String _poolId;

    public String get_roleAuth() {
        return _roleAuth;
    }

    public String get_roleUnauth() {
        return _roleUnauth;
    }

    public String get_accountId() {
        return _accountId;
    }

    public String get_poolId() {
        return _poolId;
    }

    @Override
    void parseAnnotationData(String jsonData) {
        // Gson throws if the text is not valid JSON or its root is not an object, so such input
        // never reaches the map overload.
        HashMap<String, Object> map = JSONUtils.createMapFromJsonObject(JsonParser.parseString(jsonData).getAsJsonObject());
        parseAnnotationData(map);
    }

    @Override
    void parseAnnotationData(HashMap<String, Object> jsonData) {
        // A null or empty map leaves all four fields and _metaData untouched.
        if(jsonData != null && !jsonData.isEmpty())
        {
            //External services informations
            _roleAuth = CollectionsUtils.optStringFromMap(jsonData, AMAZON_COGNITO_ROLE_AUTH_PARAMS, "");
            _roleUnauth = CollectionsUtils.optStringFromMap(jsonData, AMAZON_COGNITO_ROLE_UNAUTH_PARAMS, "");
            _accountId = CollectionsUtils.optStringFromMap(jsonData, AMAZON_AWS_ACCOUNT_ID_PARAMS, "");
            _poolId = CollectionsUtils.optStringFromMap(jsonData, AMAZON_COGNITO_POOL_ID_PARAMS, "");

            // Copies every entry unfiltered, so any _metaData value already stored under the same
            // key is replaced.
            for(Map.Entry<String, Object> entry : jsonData.entrySet()) {
                addMapEntry(entry.getKey(), entry.getValue());
            }
        }
    }

    private void addMapEntry(String key, Object value){
        _metaData.put(key, value);
    }
}
