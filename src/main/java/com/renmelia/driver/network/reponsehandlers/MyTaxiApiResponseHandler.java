/*
 * Reads the reply body, logs it under the task name without a trace id, and parses it with
 * MyTaxiApiResponse. Malformed object text surfaces as IOException, while non-object text becomes
 * a null-text response rather than an error.
 */
package com.renmelia.driver.network.reponsehandlers;

import com.renmelia.driver.network.NetworkManager;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class MyTaxiApiResponseHandler implements ApiResponseHandler {

    private static final String TAG = MyTaxiApiResponseHandler.class.getSimpleName();

    private String taskName;

    public MyTaxiApiResponseHandler(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public ApiResponse handleResponse(HttpURLConnection httpRequest) throws IOException {
        String jsonString = NetworkManager.readString(httpRequest);
        Log.logServerResponse(TAG, taskName, jsonString, null);
        try {
            return MyTaxiApiResponse.parsedResponse(jsonString);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
