/*
 * Fetches the list of car manufacturers with a GET to a fixed registration-service address and
 * parses it into CarMakeResponse. A different response handler is installed in the constructor,
 * replacing the one the base task creates. Both success hooks are empty, so the parsed result
 * reaches callers only as the object in the base task's broadcast.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.network.reponsehandlers.MyTaxiApiResponseHandler;
import com.renmelia.driver.persistence.responses.CarMakeResponse;
import com.renmelia.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CarMakeBlockingTask extends BlockingTask {

    public CarMakeBlockingTask(HailoDriverApplication application, String broadcastAction) {
        super(application, broadcastAction);

        // Replaces the handler set by the base constructor. It must be in place before execution,
        // because executeTask reads it.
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
        // A fixed address with no city or driver parameters, unlike the tasks that use the request
        // builder.
        String url = "https://driverdraftregistrationservice-api.example/driverdraftregistrationservice/v1/cars/manufacturers";

        Map<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put("Accept", "application/json");
        requestHeaders.put("Content-Type", "application/json");

        // A 10-second timeout is passed straight to HttpUtils.get, so getHttpTimeout is not used
        // by this task.
        int timeoutMs = 10000;
        return HttpUtils.get(url, timeoutMs, null, requestHeaders,
                "API_USER_PLACEHOLDER:API_SECRET_PLACEHOLDER");
    }

    @Override
    public Parcelable parseResponse(JSONObject jobject) throws Exception {
        return CarMakeResponse.create(jobject);
    }

}
