/*
 * Posts free-text driver feedback as the "comment" parameter to /feedback/give for the current
 * city. Nothing is parsed from the reply, and both post-success hooks do nothing.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SendFeedbackTask extends BlockingTask {

    private String feedback;

    public SendFeedbackTask(HailoDriverApplication app, String callback_uuid, String feedback)
    {
        super(app,
                callback_uuid);
        this.feedback = feedback;
        Log.i(TAG, toString());
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException
    {
        // The whole feedback text is sent; only the logged copy is shortened.
        return new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout())
                                     .addParam("comment", this.feedback)
                                     .buildPost(app, "/feedback/give");
    }

    @Override
    public Parcelable parseResponse(JSONObject payload) throws Exception
    {
        return null;
    }

    @Override
    protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse)
    {
    }

    @Override
    protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse)
    {
    }

    @Override
    public String toString() {
        // Logs at most the first 500 characters. A 1,200-character feedback logs characters 0 to
        // 499, and a 40-character one logs all 40.
        return "feedback = " + feedback.substring(0, Math.min(500, feedback.length()));
    }
}
