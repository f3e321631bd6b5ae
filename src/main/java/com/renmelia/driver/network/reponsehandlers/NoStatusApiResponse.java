/*
 * ApiResponse variant that ignores any status or code in the body: getStatus is always true and
 * getCode always 0. Parsing matches the base class and keeps the object or array, so isSuccessful
 * depends only on the text being non-null and non-empty.
 */
package com.renmelia.driver.network.reponsehandlers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoStatusApiResponse extends ApiResponse {

    public NoStatusApiResponse(String jsonString) {
        super(jsonString);
    }

    public NoStatusApiResponse(String jsonString, JSONObject json) {
        super(jsonString, json);
    }

    public NoStatusApiResponse(String jsonString, JSONArray jsonArray) {
        super(jsonString, jsonArray);
    }

    @Override
    protected boolean getStatus() {
        return true;
    }

    @Override
    public int getCode() throws JSONException {
        return 0;
    }

    /**
     * Non-object text that is not a valid JSON array throws JSONException to the caller.
     */
    public static ApiResponse parsedResponse(String jsonString) throws JSONException {
        ApiResponse response;
        if (jsonString == null) {
            response = new NoStatusApiResponse(null);
        } else if (jsonString.length() == 0) {
            response = new NoStatusApiResponse("");
        } else if (jsonString.startsWith("{")) {
            JSONObject json = new JSONObject(jsonString);
            response = new NoStatusApiResponse(jsonString, json);
        } else {
            response = new NoStatusApiResponse(jsonString, new JSONArray(jsonString));
        }

        return response;
    }

}
