/*
 * Queues a high-priority POST to /driver/logout for one driver in one city, built from the driver
 * id and city code the task holds. The two values round-trip through getTaskParams and the static
 * create factory as a string map, so a stored task can be rebuilt with the same request. Before
 * queuing it removes the app's notification. Only after a successful run does it clear the stored
 * API token and the cached driver; a failed run changes nothing.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogoutTask extends NonBlockingTask {

    private final String driverId;

    private final String cityCode;

    /**
     * Map keys shared by getTaskParams and create; renaming one stops tasks saved under the old
     * key from being rebuilt with their values.
     */
    private static final String DRIVER_ID = "driver_id_key";
    private static final String CITY_CODE = "city_code_key";

    private final static String TAG = LogoutTask.class.getSimpleName();

    public LogoutTask(HailoDriverApplication app, String driverId, String cityCode) {
        super(app, BroadcastActions.LOGOUT, PRIORITY_HIGH);

        this.driverId = driverId;
        this.cityCode = cityCode;

        Log.i(TAG, toString());
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder("Task name " + LogoutTask.class.getSimpleName() + " ");
        string.append(super.toString()).append(" ");
        string.append("Driver id: ").append(driverId).append(" ");
        string.append("City Code: ").append(cityCode);
        return string.toString();
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
        // The city code selects the request builder's city-aware constructor, and the driver id is
        // attached with addDriver rather than as a plain parameter.
        return new HailoRequestBuilder(cityCode, getHttpTimeout())
                .addDriver(driverId)
                .buildPost(app, "/driver/logout");
    }

    @Override
    public Parcelable parseResponse(JSONObject response) throws Exception {
        // No value is read from the response body, so this returns null for every reply.
        return null;
    }

    @Override
    public Map<String, String> getTaskParams() {
        Map<String, String> taskParams = new HashMap<String, String>();
        // String.valueOf turns a null driverId into the text "null", which create then reads back
        // as that text.
        taskParams.put(DRIVER_ID, String.valueOf(driverId));
        taskParams.put(CITY_CODE, cityCode);
        return taskParams;
    }

    public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> taskParams) {
        LogoutTask task = null;
        // Any exception while reading the map, such as a null map, is logged and null is returned
        // instead of a task.
        try {
            String driverId = taskParams.get(DRIVER_ID);
            String cityCode = taskParams.get(CITY_CODE);
            task = new LogoutTask(app, driverId, cityCode);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to create a task from params", ex);
        }

        return task;
    }

    @Override
    public void modifyCacheBeforeQueuing() {
        app.getNotificationManager().removeNotification();
    }

    @Override
    public void updateDbAfterQueuing() {
    }

    @Override
    public void persistStateAfterFailedExecution(int errorId) {
    }

    @Override
    public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {
        // Cleared only on success; persistStateAfterFailedExecution leaves the token and the
        // cached driver as they were.
        app.getPreferences().setApiToken(null);
        app.getCache().setDriver(null);
    }
}
