/*
 * Turns a reply into an ApiResponse while also applying endpoint changes that the server announces
 * in headers. handleResponse logs non-2xx status codes, compares the timestamp header with the
 * stored one, then reads, logs and parses the body, and disconnects afterwards. A newer timestamp
 * rewrites the stored API and HMS endpoints and restarts the app's services on the main thread.
 */
package com.renmelia.driver.network.reponsehandlers;

import android.os.Handler;
import android.os.Looper;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.network.NetworkManager;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class HailoApiResponseHandler implements ApiResponseHandler {
    
    protected final String TAG = getClass().getSimpleName();
    
    private HailoDriverApplication app;
    private String taskName;
    /**
     * When false, both the non-2xx code log and the body log are skipped.
     */
    private boolean logServerResponse;
    
    public HailoApiResponseHandler(HailoDriverApplication app, String taskName, boolean logServerResponse) {
        this.app = app;
        this.taskName = taskName;
        this.logServerResponse = logServerResponse;
    }
    
    public HailoApiResponseHandler(HailoDriverApplication app, String taskName) {
        this(app, taskName, true);
    }

    @Override
    public ApiResponse handleResponse(HttpURLConnection httpRequest) throws IOException {
        try {
            // Integer division groups codes by class, e.g. 404 / 100 = 4, so only 200 to 299 pass
            // without a log line.
            if (logServerResponse && (httpRequest.getResponseCode() / 100 != 2)) {
                Log.i(TAG, "task " + taskName + " HTTP Code: " + httpRequest.getResponseCode());
            }
            // Runs before the body is read, so endpoint headers are applied even if reading then
            // fails.
            handleAppPinning(httpRequest);
            final String jsonString = NetworkManager.readString(httpRequest);
            logServerResponse(httpRequest, jsonString);
            return createResponse(jsonString);
        } finally {
            // Disconnects on every exit, including exceptions from reading or parsing.
            httpRequest.disconnect();
        }
    }
    
    private void logServerResponse(HttpURLConnection httpResponse, final String jsonString) {
        if (logServerResponse) {
            final String traceId = httpResponse.getHeaderField("X-H-TRACEID");
            Log.logServerResponse(TAG, taskName, jsonString, traceId);
        }
    }
    
    private ApiResponse createResponse(final String jsonString) throws IOException {
        try {
            // Uses the base parser, so success follows the boolean "status" field; JSON errors are
            // rethrown as IOException.
            return ApiResponse.parsedResponse(jsonString);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
    
    private void handleAppPinning(HttpURLConnection httpResponse) {
        // Without this header no endpoint change happens, whatever the other headers hold.
        String timestampHeader = httpResponse.getHeaderField("X-H-ENDPOINT-TIMESTAMP");
        if (timestampHeader != null) {
            long timestamp = getTimestamp(timestampHeader);
            // Only a strictly newer timestamp updates; an equal one is treated as already applied.
            if (timestamp > app.getPreferences().getEndpointsUpdateTimestamp()) {
                String apiEndpoint = httpResponse.getHeaderField("X-H-ENDPOINT-API");
                String hmsEndpoint = httpResponse.getHeaderField("X-H-ENDPOINT-HMS");
                updateEndpoints(timestamp, apiEndpoint, hmsEndpoint);
            }
            else {
                Log.d(TAG, "not updating endpoints, timestamp is lower than existing one");
            }
        }
    }
    
    private long getTimestamp(String timestampHeader) {
        // A malformed header yields -1, which triggers an update only if the stored timestamp is
        // lower still.
        long timestamp = -1;
        try {
            timestamp = Long.parseLong(timestampHeader);
        } catch (NumberFormatException ex) {
            Log.i(TAG, String.format("Timestamp header came with the corrupted data: %s", timestampHeader));
        }
        return timestamp;
    }
    
    private void updateEndpoints(long timestamp, String apiEndpoint, String hmsEndpoint) {
        updatePreferences(timestamp, apiEndpoint, hmsEndpoint);
        restartServices();
    }
    
    private void updatePreferences(long timestamp, String apiEndpoint, String hmsEndpoint) {
        Log.i(TAG, String.format("updating endpoints, api: %s, hms: %s", apiEndpoint, hmsEndpoint));
        // The new timestamp is stored alongside the endpoints so the same header is not applied
        // twice.
        app.getPreferences().setEndpointUpdateTimestamp(timestamp);
        app.getPreferences().setApiEndpoint(withScheme(apiEndpoint) + "/v1");
        app.getPreferences().setHmsEndpoint(withScheme(hmsEndpoint));
    }
    
    private String withScheme(String hostname) {
        return "https://" + hostname;
    }
    
    private void restartServices() {
        // we need to restart the services on the main UI thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The Runnable is queued on the main looper, so the restart happens asynchronously and
        // handleResponse does not wait for it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                app.restartServices();
            }
        });
    }

}
