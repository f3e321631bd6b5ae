/*
 * Ends a driver's shift with a POST to /shift/end carrying the shift id and a server-adjusted
 * timestamp. The constructor passes the local timestamp, already in seconds, through
 * MiscUtils.convertLocalToServerTime and keeps both values. getTaskParams saves both; create
 * restores the task and then replaces the adjusted value through getAdjustedTimestampInSeconds.
 * modifyCacheBeforeQueuing puts the cached driver off shift and updateDbAfterQueuing stores the
 * driver. In both the success and failure hooks, services are stopped when the cached driver's
 * shift id is "0", and the success hook also turns going-home off.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.DriverUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.driver.utils.ProfileUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Ends the driver's current shift.
 */
public class GoOffShiftNonBlockingTask extends NonBlockingTask {

    private static final String TAG = GoOffShiftNonBlockingTask.class.getSimpleName();

    private static final String TIMESTAMP = "timestamp";

    /**
     * The shift id is stored under the text "driver_id_key"; create reads it back through the same
     * constant, so only the pairing between the two methods matters.
     */
    private static final String SHIFT_ID = "driver_id_key";

    private static final String CITY_CODE = "city_code_key";

    private final String shiftId;

    private final long timestampSeconds;

    private final String cityCode;

    /**
     * Not final because create overwrites it after construction with the value derived from the
     * saved params.
     */
    private long adjustedTimestampInSeconds;
    
    public GoOffShiftNonBlockingTask(final HailoDriverApplication app, final String shiftId,
            final long timestampInSeconds, final String cityCode) {
        super(app, BroadcastActions.SHIFT_END, PRIORITY_HIGH);
        this.shiftId = shiftId;
        this.timestampSeconds = timestampInSeconds;
        // Unlike the job tasks, the incoming timestamp is already in seconds, so no unit
        // conversion comes before the server-time adjustment.
        this.adjustedTimestampInSeconds = MiscUtils.convertLocalToServerTime(app,
				timestampInSeconds);
        this.cityCode = cityCode;
        Log.i(TAG, toString());
    }
    
    @Override
    public String toString() {
    	StringBuilder string = new StringBuilder("Task name " + GoOffShiftNonBlockingTask.class.getSimpleName() + " ");
    	string.append(super.toString()).append(" ");
    	string.append("Shift id: ").append(shiftId).append(" ");
    	string.append("City Code: ").append(cityCode);
    	string.append("Timestamp in seconds: ").append(timestampSeconds);
    	string.append("Adjusted timestamp seconds: ").append(adjustedTimestampInSeconds).append(" ");
    	return string.toString();
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
    	HailoRequestBuilder hailoRequestBuilder = new HailoRequestBuilder(cityCode, getHttpTimeout())
	        .addTimestampInSeconds(adjustedTimestampInSeconds)
	        .addParam("shift", shiftId);
		return hailoRequestBuilder.buildPost(app, "/shift/end");
    }

    @Override
    public Parcelable parseResponse(final JSONObject jsonObject) throws Exception {
        return null;
    }

    @Override
    public Map<String, String> getTaskParams() {
        final Map<String, String> params = new HashMap<String, String>();
        params.put(GoOffShiftNonBlockingTask.SHIFT_ID, shiftId);
        params.put(GoOffShiftNonBlockingTask.TIMESTAMP,
                String.valueOf(timestampSeconds));
        params.put(GoOffShiftNonBlockingTask.CITY_CODE, cityCode);
        // Stored under a literal key, so the params that create passes to
        // getAdjustedTimestampInSeconds include the adjusted value computed when the task was
        // first built.
        params.put("adjusted_timestamp_seconds_key",
                String.valueOf(adjustedTimestampInSeconds));
        return params;
    }

    public static NonBlockingTask create(final HailoDriverApplication app,
            final Map<String, String> params) {
        GoOffShiftNonBlockingTask task = null;
        try {
            final String shiftId = params.get(GoOffShiftNonBlockingTask.SHIFT_ID);
            // Long.parseLong throws when the timestamp entry is missing or not numeric; the catch
            // logs it and create returns null instead of a task.
            final long timestamp = Long.parseLong(params
                    .get(GoOffShiftNonBlockingTask.TIMESTAMP));
            final String cityCode = params.get(GoOffShiftNonBlockingTask.CITY_CODE);
            task = new GoOffShiftNonBlockingTask(app, shiftId, timestamp, cityCode);
            task.adjustedTimestampInSeconds = getAdjustedTimestampInSeconds(app, params, timestamp);
        } catch (Exception e) {
            Log.e(GoOffShiftNonBlockingTask.TAG,
                    "Failed to create a task from params", e);
            task = null;
        }
        return task;
    }

    @Override
    public void modifyCacheBeforeQueuing() {
        // Puts the cached driver off shift through DriverUtils.goOffShiftSoft;
        // updateDbAfterQueuing then writes the driver to the database.
        DriverUtils.goOffShiftSoft(app, app.getCache().getDriver(), false);
    }

    @Override
    public void updateDbAfterQueuing() {
        updateDriverInDb();
    }

    @Override
    public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {
		// Services are stopped only when the cached driver's shift id equals "0"; any other value
		// leaves them running.
		if("0".equals(app.getCache().getDriver().getShiftId())) {
            app.stopServices(false);
        }
    }

	@Override
	public void modifyCacheAfterSuccessfulExecution(Parcelable parsedResponse) {
		super.modifyCacheAfterSuccessfulExecution(parsedResponse);
		ProfileUtils.setGoingHomeEnabled(app, false);
	}

	@Override
	public void persistStateAfterFailedExecution(int taskResponse) {
		Driver driver = app.getCache().getDriver();
		// Here the cached driver is null-checked before its shift id is read, and the same "0"
		// test decides whether services are stopped.
		if(driver != null) {
			if("0".equals(driver.getShiftId())) {
				app.stopServices(false);
			}
		}
	}
}
