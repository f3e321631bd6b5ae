/*
 * Reads the reply body, logs it under the task name with no trace id, and parses it with
 * NoStatusApiResponse, rethrowing JSON errors as IOException. Response codes and headers are not
 * consulted, so any reply with text counts as successful.
 */
package com.renmelia.driver.network.reponsehandlers;

import com.renmelia.driver.network.NetworkManager;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class NoStatusApiResponseHandler implements ApiResponseHandler {

    private static final String TAG = NoStatusApiResponseHandler.class.getSimpleName();

    private String taskName;

    public NoStatusApiResponseHandler(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public ApiResponse handleResponse(HttpURLConnection httpRequest) throws IOException {
        String jsonString = NetworkManager.readString(httpRequest);
        Log.logServerResponse(TAG, taskName, jsonString, null);
        try {
            return NoStatusApiResponse.parsedResponse(jsonString);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
