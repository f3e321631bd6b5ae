/*
 * Updates driver profile fields on the server with a PUT to /driver/profile, sending the map
 * converted by ProfileUtils.getProfileFields as one "fields" string. The reply becomes an
 * UpdateProfileResponse. On the UI thread, each sent field is written to the cached driver with
 * status "PENDING" if the server lists its key as pending, otherwise "OK". Licenses from the reply
 * replace the driver's when present, and the driver is saved. Any exception during that update is
 * logged and swallowed.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.UpdateProfileResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.ProfileUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateProfileValueBlockingTask extends BlockingTask {

	private final String driverId;
	private final Map<String, String> profileFields;

	public UpdateProfileValueBlockingTask(HailoDriverApplication app, 
	        String callback_uuid, 
	        String driverId, 
	        Map<String, String> profileFields) {
	    super(app, callback_uuid);
	    this.driverId = driverId;
	    this.profileFields = profileFields;
	    Log.i(TAG, toString());
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse){
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread( Parcelable parsedResponse) {
	    // Everything runs inside one try. A failure, such as an unparsable licenses string, stops
	    // the remaining updates and skips the save, and is only logged.
	    try {
			UpdateProfileResponse resp = (UpdateProfileResponse)parsedResponse;
			
			Driver driver = app.getCache().getDriver();
			if (driver != null) {
			    // Update the local profile data
			    if (profileFields != null && resp != null) {
			        for (String key : profileFields.keySet()) {
			            // Example: sending {name, email} when the reply lists email as pending
			            // stores name as "OK" and email as "PENDING".
			            driver.setProfileDetail(key, profileFields.get(key), resp.getPendingKeys().contains(key) ? "PENDING" : "OK");
                    }
			    }					
				
				// Update the extra data	
				String licenses = resp.getLicensesJson(); 
				// Null or empty licenses leave the stored licenses unchanged.
				if (licenses != null && licenses.length()>0) {
					driver.setLicenses(new JSONArray(licenses));
				}

				driver.save(app);
			}
		} catch(Exception e) {
			Log.e(TAG, "Failed to update profile", e);
		}
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		return new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout())
				.addDriver(driverId)
				.addParam("fields", ProfileUtils.getProfileFields(profileFields).toString())
				.buildPut(app, "/driver/profile");
	}

	@Override
	public Parcelable parseResponse(JSONObject payload) throws Exception {
	    return UpdateProfileResponse.create(payload);
	}
	
	@Override
	public String toString() {
		// The whole field map is logged with its values.
		return "driverid=" + driverId + " profileFields=" + profileFields;
	}
}
