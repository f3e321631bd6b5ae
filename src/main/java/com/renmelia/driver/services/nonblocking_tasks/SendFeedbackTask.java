/*
 * Queues a low-priority POST to /feedback/give that sends the feedback text as the "comment"
 * parameter for a given city code. Text and city code round-trip through getTaskParams and the
 * static create factory. The request uses a 60-second timeout, and the hooks leave cache and
 * database untouched.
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

public class SendFeedbackTask extends NonBlockingTask {

    private final String feedback;

    private final String cityCode;

    /**
     * Keys read back by create; changing one loses the values of tasks saved under the old key.
     */
    private static final String FEEDBACK_KEY = "feedback_key";
    private static final String CITY_CODE ="city_code_key";

    private final static String TAG = SendFeedbackTask.class.getSimpleName();

    public SendFeedbackTask(HailoDriverApplication app, String feedback, String cityCode) {
        super(app, BroadcastActions.FEEDBACK, PRIORITY_LOW);
        // Logs the full feedback text, whereas toString cuts it to 500 characters.
        Log.i(TAG, "SendFeedbackTask - " + feedback);
        this.feedback = feedback;
        this.cityCode = cityCode;

        Log.i(TAG, toString());
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder("Task name " + SendFeedbackTask.class.getSimpleName() + " ");
        string.append(super.toString()).append(" ");
        // Only the first 500 characters go into the description: a 1,200-character message shows
        // characters 0 to 499, and a 40-character one shows in full.
        string.append("Feedback: ").append(feedback.substring(0, Math.min(500, feedback.length())));
        string.append("CityCode: ").append(cityCode);
        return string.toString();
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
        // City-aware builder; the feedback text travels under the parameter name "comment".
        return new HailoRequestBuilder(cityCode, getHttpTimeout())
                .addParam("comment", feedback)
                .buildPost(app, "/feedback/give");
    }

    @Override
    public Parcelable parseResponse(JSONObject response) throws Exception {
        return null;
    }

    @Override
    public Map<String, String> getTaskParams() {
        Map<String, String> taskParams = new HashMap<String, String>();
        taskParams.put(FEEDBACK_KEY, feedback);
        taskParams.put(CITY_CODE, cityCode);
        return taskParams;
    }

    public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> taskParams) {

        String feedback = taskParams.get(FEEDBACK_KEY);
        String cityCode = taskParams.get(CITY_CODE);

        // No try/catch: a null map throws to the caller.
        return new SendFeedbackTask(app, feedback, cityCode);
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
        // 60,000 ms instead of the base 15,000 ms.
        return 60 * 1000;
    }

}
