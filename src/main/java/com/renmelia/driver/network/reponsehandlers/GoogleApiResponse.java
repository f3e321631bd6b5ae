/*
 * ApiResponse variant that reads success from a "status" string rather than a boolean and derives
 * the code solely from that success. parsedResponse mirrors the base parser but builds this
 * subclass so the overrides apply.
 */
package com.renmelia.driver.network.reponsehandlers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleApiResponse extends ApiResponse {

    public GoogleApiResponse(String jsonString) {
        super(jsonString);
    }
    
    public GoogleApiResponse(String jsonString, JSONObject json) {
        super(jsonString, json);
    }
    
    public GoogleApiResponse(String jsonString, JSONArray jsonArray) {
        super(jsonString, jsonArray);
    }
    
    @Override
    protected boolean getStatus() {
        // Replies without a JSON object, including arrays and empty text, count as failed.
        if (json == null) {
            return false;
        }
        String status = json.optString("status");
        // "OVER_QUERY_LIMIT" and "ZERO_RESULTS" pass alongside "OK"; any other or missing status
        // fails.
        if ("OK".equals(status) || "OVER_QUERY_LIMIT".equals(status) || "ZERO_RESULTS".equals(status)) {
            return true;
        }
        return false;
    }
    
    @Override
    public int getCode() throws JSONException {
        // Failure maps to -2 and success to 0; no "code" key is looked up.
        if (hasFailed()) {
            return -2;
        }
        return 0;
    }
    
    public static ApiResponse parsedResponse(String jsonString) throws JSONException {
        ApiResponse response;
        if (jsonString == null) {
            response = new GoogleApiResponse(null);
        }
        else if (jsonString.length() == 0) {
           response = new GoogleApiResponse("");
        }
        else if (jsonString.startsWith("{")) {
            JSONObject json = new JSONObject(jsonString);
            response = new GoogleApiResponse(jsonString, json);
        }
        else {
            response = new GoogleApiResponse(jsonString, new JSONArray(jsonString));
        }
        
        return response;
    }
    
}
