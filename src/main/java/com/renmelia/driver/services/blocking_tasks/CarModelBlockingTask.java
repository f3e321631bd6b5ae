/*
 * Fetches the car models of one manufacturer with a GET whose path ends in manufacturerId, and
 * parses them into CarModelResponse. As with the manufacturer task, the constructor swaps in a
 * different response handler. Both success hooks are empty, so the result is delivered only
 * through the base task's broadcast.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.network.reponsehandlers.MyTaxiApiResponseHandler;
import com.renmelia.driver.persistence.responses.CarModelResponse;
import com.renmelia.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CarModelBlockingTask extends BlockingTask {

    private String manufacturerId;

    public CarModelBlockingTask(HailoDriverApplication application, String broadcastAction, String manufacturerId) {
        super(application, broadcastAction);
        this.manufacturerId = manufacturerId;

        setApiResponseHandler(new MyTaxiApiResponseHandler(getClass().getSimpleName()));
    }

    @Override
    protected void postExecuteOnSuccessOnBackgroundThread(Parcelable response) {
    }

    @Override
    protected void postExecuteOnSuccessOnUIThread(Parcelable response) {
    }

    @Override
    public HttpURLConnection createHttpRequest() throws Exception {
        // The id is appended as is, without encoding, so 42 gives …/models/42. A null id becomes
        // the text null, because Java string concatenation turns null into that text.
        String url = "https://driverdraftregistrationservice-api.example/driverdraftregistrationservice/v1/cars/models/" + manufacturerId;

        Map<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put("Accept", "application/json");
        requestHeaders.put("Content-Type", "application/json");

        // This own 10-second timeout takes the place of getHttpTimeout.
        int timeoutMs = 10000;
        return HttpUtils.get(url, timeoutMs, null, requestHeaders,
                "API_USER_PLACEHOLDER:API_SECRET_PLACEHOLDER");
    }

    @Override
    public Parcelable parseResponse(JSONObject jobject) throws Exception {
        return CarModelResponse.create(jobject);
    }

}
