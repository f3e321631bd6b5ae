/*
 * Sends the phone number, code, new password and sensed location as a PUT to
 * /driver/resetpassword. The request builder is created without a city name, unlike the tasks that
 * read the city from I18nManager. Nothing is parsed from the reply, and both post-success hooks do
 * nothing.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.location.Location;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Task to send the request to server to reset password.
 * 
 */
public class ResetPasswordTask extends BlockingTask {

    private Location     location;
    /**
     * Held from construction until createHttpRequest reads them.
     */
    private String mobile, code, password;

    public ResetPasswordTask(HailoDriverApplication app, String callback_uuid, String mobile, String code, String password, Location location)
    {
        super(app,
                callback_uuid);
        this.mobile = mobile;
        this.code = code;
        this.password = password;
        this.location = location;
        Log.i(TAG, toString());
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
    public Parcelable parseResponse(JSONObject payload) throws Exception
    {
        return null;
    }
    
    @Override
	public HttpURLConnection createHttpRequest() throws IOException {
        // All four values are passed as given. The location goes straight to addSensedLocation, so
        // its handling, including null, is up to the builder.
        return new HailoRequestBuilder(getHttpTimeout())
        		.addParam("phone", mobile)
                .addParam("code", code)
                .addParam("password", password)
                .addSensedLocation(location)        		
                .buildPut(app, "/driver/resetpassword");

    }
	
	@Override
	public String toString() {
		// Code and password are replaced by the literal "masked", so the constructor's log line
		// does not contain them. Mobile and location are logged in full.
		return "ResetPasswordTask{" +
				"mobile='" + mobile + '\'' +
				", code=" + "masked" +
				", password=" + "masked" +
				", location=" + location +
				'}';
	}
}
