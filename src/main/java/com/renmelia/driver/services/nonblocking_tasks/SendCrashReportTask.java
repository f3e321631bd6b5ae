/*
 * Queues a low-priority POST to /crash/report with a driver id, a device description and a crash
 * body, tagged with the fixed device type "android". When appendLogs is set, the app's recent log
 * text is added to the body only while the request is built. The saved params therefore keep the
 * plain body and the flag, and a rebuilt task fetches logs again at send time. Requests use a
 * 60-second timeout instead of the base 15 seconds, and no cache or database is changed.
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

public class SendCrashReportTask extends NonBlockingTask {

    private final String driverId;

    private final String device;

    private final String body;

    /**
     * Not final because the five-argument constructor sets it after delegating to the
     * four-argument one.
     */
    private boolean appendLogs;

    private static final String DRIVER_ID_KEY = "driver_id_key";
    private static final String DEVICE_KEY = "device_key";
    private static final String BODY_KEY = "body_key";
    private static final String APPEND_LOGS_KEY = "append_logs_key";

    private final static String TAG = SendCrashReportTask.class.getSimpleName();

    public SendCrashReportTask(HailoDriverApplication app, String driverId, String device,
            String body) {
        super(app, BroadcastActions.CRASH, PRIORITY_LOW);

        this.driverId = driverId;
        this.device = device;
        this.body = body;

        this.appendLogs = false;

        Log.i(TAG, toString());
    }

    /**
     * Delegates so that the other fields and the logging are set in one place; the flag is applied
     * afterwards.
     */
    public SendCrashReportTask(HailoDriverApplication app, String driverId, String device,
            String body, boolean appendLogs) {
        this(app, driverId, device, body);
        this.appendLogs = appendLogs;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder("Task name " + SendCrashReportTask.class.getSimpleName() + " ");
        string.append(super.toString()).append(" ");
        string.append("Driver id: ").append(driverId).append(" ");
        string.append("Device: ").append(device).append(" ");
        string.append("Body: ").append(body);
        string.append("appendLogs: ").append(appendLogs);
        return string.toString();
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
        String crashString = body;
        if (appendLogs) {
            // Concatenation happens here rather than in the constructor, so the log text is never
            // stored in the task params.
            crashString += "\n" + com.renmelia.utils.Log.getLogs(2048000);
        }
        return new HailoRequestBuilder(getHttpTimeout())
                .addDriver(driverId)
                .addParam("device", device)
                .addParam("body", crashString)
                .addParam("device_type", "android")
                .buildPost(app, "/crash/report");
    }

    @Override
    public Parcelable parseResponse(JSONObject response) throws Exception {
        return null;
    }

    @Override
    public Map<String, String> getTaskParams() {
        Map<String, String> taskParams = new HashMap<String, String>();
        taskParams.put(DRIVER_ID_KEY, driverId);
        taskParams.put(DEVICE_KEY, device);
        taskParams.put(BODY_KEY, body);
        // Stored as "true" or "false" because the params map holds only strings.
        taskParams.put(APPEND_LOGS_KEY, Boolean.toString(appendLogs));

        return taskParams;
    }

    public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> taskParams) {

        String driverId = taskParams.get(DRIVER_ID_KEY);
        String device = taskParams.get(DEVICE_KEY);
        String body = taskParams.get(BODY_KEY);
        // parseBoolean gives true only for "true" in any letter case, so a missing key or any
        // other text turns log appending off.
        boolean appendLogs = Boolean.parseBoolean(taskParams.get(APPEND_LOGS_KEY));

        return new SendCrashReportTask(app, driverId, device, body, appendLogs);
    }

    @Override
    public void modifyCacheBeforeQueuing() {
    }

    @Override
    public void updateDbAfterQueuing() {
    }

    @Override
    public void persistStateAfterFailedExecution(int errorId) {
    }

    @Override
    public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {
    }

    @Override
    protected int getHttpTimeout() {
        // 60 * 1000 = 60,000 ms, four times the base 15,000 ms.
        return 60 * 1000;
    }

}
