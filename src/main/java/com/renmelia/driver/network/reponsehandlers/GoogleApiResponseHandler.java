/*
 * Reads the reply body, logs it under the task name with no trace id, and parses it with
 * GoogleApiResponse. Text that will not parse as JSON is replaced by a synthetic reply.
 */
package com.renmelia.driver.network.reponsehandlers;

import com.renmelia.driver.network.NetworkManager;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class GoogleApiResponseHandler implements ApiResponseHandler {

    private static final String TAG = GoogleApiResponseHandler.class.getSimpleName();
    
    private String taskName;

    public GoogleApiResponseHandler(String taskName) {
        this.taskName = taskName;
    }
    
    @Override
    public ApiResponse handleResponse(HttpURLConnection httpRequest) throws IOException {
        String jsonString = NetworkManager.readString(httpRequest);
        Log.logServerResponse(TAG, taskName, jsonString, null);
        ApiResponse response;
        try {
            response = GoogleApiResponse.parsedResponse(jsonString);
        } catch (JSONException e) {
            // The substitute has status "OVER_QUERY_LIMIT", which getStatus accepts, so a
            // malformed body reaches callers as a successful response with code 0.
            try {
                response = GoogleApiResponse.parsedResponse("{ \"status\": \"OVER_QUERY_LIMIT\"}");
            } catch (JSONException e2) {
                throw new IOException(e2);
            }
        }
        return response;
    }

}
