/*
 * Changes the driver's password with a PUT carrying the current password, the new password and the
 * driver id. On UI-thread success, any API token in the response replaces the stored one in
 * preferences. The background hook does nothing. toString hides both passwords because the
 * constructor logs it.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.responses.ChangePasswordResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ChangePasswordTask extends BlockingTask {

	private String curPassword;
	private String newPassword;
	private String driverId;

	public ChangePasswordTask(HailoDriverApplication application,
			String broadcastAction, String curPassword, String newPassword, String driverId) {
		super(application, broadcastAction);
		this.curPassword = curPassword;
		this.newPassword = newPassword;
		this.driverId = driverId;
		Log.i(TAG, toString());
	}

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
        // The request is scoped to the current city's short name.
        HailoRequestBuilder builder = new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout());
        builder.addParam("current", curPassword).addParam("password", newPassword).addDriver(driverId);
        return builder.buildPut(app, "/driver/password/");
    }

	@Override
	public Parcelable parseResponse(JSONObject jObject) throws Exception {
		return ChangePasswordResponse.create(jObject);
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable response) {
		// no op
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable response) {
	    // The base task runs this hook whenever the error code is 0, so a response that parsed to
	    // null can arrive here.
	    if (response != null) {
            ChangePasswordResponse r = (ChangePasswordResponse) response;
            // A missing token leaves the stored token unchanged.
            if (r.getApiToken() != null) {
                app.getPreferences().setApiToken(r.getApiToken());
            }
        }
	}

	@Override
	public String toString() {
		// Passwords are masked, as this string is logged.
		return "ChangePasswordTask{" +
				"curPassword='***'" +
				", newPassword='***'" +
				", driverId='" + driverId + '\'' +
				'}';
	}
}
