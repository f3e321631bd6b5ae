/*
 * Wraps a raw server reply together with its parsed JSON object or array, and works out success
 * and a numeric code from them. The static parsedResponse picks the constructor from the text.
 * isSuccessful combines isNull, isEmpty and the overridable getStatus, so subclasses change the
 * success rule by overriding getStatus and getCode.
 */
package com.renmelia.driver.network.reponsehandlers;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    /**
     * Set only when the text began with "{"; null for arrays and for empty or null text.
     */
    protected JSONObject json;
    
    protected JSONArray jsonArray;
    
    protected String jsonString;
    
    public ApiResponse(String jsonString) {
        this(jsonString, null, null);
    }

    public ApiResponse(String jsonString, JSONObject json) {
        this(jsonString, json, null);
    }

    public ApiResponse(String jsonString, JSONArray jsonArray) {
        this(jsonString, null, jsonArray);
    }
    
    public ApiResponse(String jsonString, JSONObject json, JSONArray jsonArray) {
        this.jsonString = jsonString;
        this.json = json;
        this.jsonArray = jsonArray;
    }
    
    public boolean containsJsonObject() {
        return json != null;
    }
    
    public JSONObject getJsonObject() {
        return json;
    }
    
    public JSONArray getJsonArray() {
        return jsonArray;
    }
    
    /**
     * A reply without a JSON object, such as an array, counts as passing; otherwise a missing
     * "status" key defaults to true.
     */
    protected boolean getStatus() {
        return json == null || json.optBoolean("status", true);
    }
    
    /**
     * Null or empty text gives -2; an object with "code" gives that value, and getInt throws if it
     * is not numeric; every other case, including an array reply, gives 0.
     */
    public int getCode() throws JSONException {
        if (TextUtils.isEmpty(jsonString)) {
            return -2;
        }
        if (containsJsonObject() && json.has("code")) {
            return json.getInt("code");
        }
        return 0;
    }

    public boolean isNull() {
        return jsonString == null;
    }
    
    /**
     * Throws on null text, so callers check isNull first, as isSuccessful does.
     */
    public boolean isEmpty() {
        return jsonString.length() == 0;
    }
    
    public String getJsonString() {
        return jsonString;
    }
    
    /**
     * The first character alone selects the parse: "{" builds a JSONObject, and anything else must
     * parse as a JSONArray or a JSONException propagates.
     */
    public static ApiResponse parsedResponse(String jsonString) throws JSONException {
        ApiResponse response;
        if (jsonString == null) {
            response = new ApiResponse(null);
        }
        else if (jsonString.length() == 0) {
           response = new ApiResponse("");
        }
        else if (jsonString.startsWith("{")) {
            JSONObject json = new JSONObject(jsonString);
            response = new ApiResponse(jsonString, json);
        }
        else {
            response = new ApiResponse(jsonString, new JSONArray(jsonString));
        }
        
        return response;
    }
    
    public boolean hasFailed() throws JSONException {
        return !getStatus();
    }
    
    public boolean isSuccessful() throws JSONException {
        // Order matters: isNull short-circuits before isEmpty would dereference null text.
        return !isNull() && !isEmpty() && !hasFailed();
    }
    
}
