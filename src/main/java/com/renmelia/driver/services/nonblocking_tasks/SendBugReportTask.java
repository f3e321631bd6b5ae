/*
 * Queues a low-priority POST to /bug/report carrying three text fields: where, type and comment.
 * The fields round-trip through getTaskParams and the static create factory as a string map, so a
 * stored report can be rebuilt. The task changes no cache or database at any stage and keeps
 * nothing from the reply.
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

public class SendBugReportTask extends NonBlockingTask {

    private final String where;

    private final String type;

    private final String comment;

    /**
     * Keys shared by getTaskParams and create; both sides must use the same strings or rebuilt
     * tasks get null fields.
     */
    private static final String WHERE_KEY = "where_key";
    private static final String TYPE_KEY = "type_key";
    private static final String COMMENT_KEY = "comment_key";

    private final static String TAG = SendBugReportTask.class.getSimpleName();

    public SendBugReportTask(HailoDriverApplication app, String where, String type, String comment) {
        super(app, BroadcastActions.BUG_REPORT, PRIORITY_LOW);

        this.where = where;
        this.type = type;
        this.comment = comment;

        Log.i(TAG, toString());
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder("Task name " + SendBugReportTask.class.getSimpleName() + " ");
        string.append(super.toString()).append(" ");
        string.append("Where: ").append(where).append(" ");
        string.append("Type: ").append(type).append(" ");
        string.append("Comment: ").append(comment);
        return string.toString();
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
        // The request builder is made with only a timeout, so no city code goes with the report,
        // and the base 15-second timeout applies.
        return new HailoRequestBuilder(getHttpTimeout())
                .addParam("where", where)
                .addParam("type", type)
                .addParam("comment", comment)
                .buildPost(app, "/bug/report");
    }

    @Override
    public Parcelable parseResponse(JSONObject response) throws Exception {
        // Returns null whatever the server replies.
        return null;
    }

    @Override
    public Map<String, String> getTaskParams() {
        Map<String, String> taskParams = new HashMap<String, String>();
        taskParams.put(WHERE_KEY, where);
        taskParams.put(TYPE_KEY, type);
        taskParams.put(COMMENT_KEY, comment);
        return taskParams;
    }

    /**
     * No guard here: a null map throws NullPointerException to the caller, while a missing key
     * just gives a null field.
     */
    public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> taskParams) {
        String where = taskParams.get(WHERE_KEY);
        String type = taskParams.get(TYPE_KEY);
        String comment = taskParams.get(COMMENT_KEY);
        return new SendBugReportTask(app, where, type, comment);
    }

    /**
     * All four hooks are empty, so sending, failing or succeeding leaves cache and database
     * untouched.
     */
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

}
