/*
 * Fetches the driver's profile from the server as a queued task and folds the result into the app
 * cache. createHttpRequest sends a GET to /driver/profile carrying the driver id for the task's
 * city. parseResponse turns the JSON body into a GetDriverProfileResponse, and
 * modifyCacheAfterSuccessfulExecution hands that response to ProfileUtils. getTaskParams and the
 * static create form a round trip, storing and restoring the driver id and city code under the
 * same two keys. The queuing and persist hooks it overrides are empty.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.persistence.responses.GetDriverProfileResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.ProfileUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads the driver profile.
 */
public class GetDriverProfileTask extends NonBlockingTask {

    private static final String TAG = GetDriverProfileTask.class.getSimpleName();

    /**
     * Map keys shared by getTaskParams and create; changing either string stops tasks saved under
     * the old key from being restored with their values.
     */
    private static final String DRIVER_ID_KEY = "driver_id_key";
    
    private static final String CITY_CODE = "city_code_key";

    private final String driverId;
    
    private final String cityCode;

    /**
     * Either value may be null, for instance when create reads a map that lacks a key; both are
     * stored as given and logged through toString.
     */
    public GetDriverProfileTask(final HailoDriverApplication app, final String driverId, final String cityCode) {
        super(app, BroadcastActions.LOAD_PROFILE, PRIORITY_MEDIUM);
        this.driverId = driverId;
        this.cityCode = cityCode;
        Log.i(TAG, toString());
    }
    
    @Override
    public String toString() {
    	StringBuilder string = new StringBuilder("Task name " + GetDriverProfileTask.class.getSimpleName() + " ");
    	string.append(super.toString()).append(" ");
    	string.append("Driver id: ").append(driverId).append(" ");
    	string.append("City Code: ").append(cityCode);
    	return string.toString();
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
    	HailoRequestBuilder hailoRequestBuilder = new HailoRequestBuilder(cityCode, getHttpTimeout())
            .addDriver(driverId);
        
        return hailoRequestBuilder.buildGet(app, "/driver/profile");
    }

    @Override
    public Parcelable parseResponse(final JSONObject jsonObject) throws Exception {
        return GetDriverProfileResponse.create(jsonObject);
    }

    @Override
    public void modifyCacheBeforeQueuing() {
    }

    @Override
    public void updateDbAfterQueuing() {
    }

    @Override
    public Map<String, String> getTaskParams() {
        final Map<String, String> params = new HashMap<String, String>();
        params.put(GetDriverProfileTask.DRIVER_ID_KEY, driverId);
        params.put(GetDriverProfileTask.CITY_CODE, cityCode);
        return params;
    }

    /**
     * There is no try/catch because nothing is parsed: a missing key just gives the new task a
     * null field instead of an exception.
     */
    public static NonBlockingTask create(final HailoDriverApplication app, final Map<String, String> params) {
        final String driverId = params.get(GetDriverProfileTask.DRIVER_ID_KEY);
        final String cityCode = params.get(GetDriverProfileTask.CITY_CODE);
        return new GetDriverProfileTask(app, driverId, cityCode);
    }

    @Override
    public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {
    }

    @Override
    public void modifyCacheAfterSuccessfulExecution(Parcelable parsedResponse) {
        // The cast matches the type that parseResponse builds for this task, so the two methods
        // must change together.
        ProfileUtils.updateProfile((GetDriverProfileResponse) parsedResponse, app, true);
    }

    @Override
    public void persistStateAfterFailedExecution(int taskResponse) {
    }
}
