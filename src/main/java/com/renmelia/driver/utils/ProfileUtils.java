package com.renmelia.driver.utils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.GetDriverProfileResponse;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.UpdateProfileValueTask;
import com.renmelia.utils.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ProfileUtils {
    
	private static final String TAG = ProfileUtils.class.getSimpleName();
	
	/**
	 * Updates the driver profile items in the cache with the results of a remote service request.
	 * 
	 * @param profileResponse
	 * @param context
	 * @param save true to save changes to persistence, false to just update in-memory
	 */
	public static void updateProfile(GetDriverProfileResponse profileResponse, HailoDriverApplication context, boolean save) {
		// Uses the cached driver. If none is cached, the overload only logs an error.
		updateProfile(profileResponse, context.getCache().getDriver(), context, save);
	}

	/**
	 * Updates the driver profile items in the cache with the results of a remote service request.
	 * 
	 * @param profileResponse
	 * @param driver
	 * @param save true to save changes to persistence, false to just update in-memory
	 */
	public static void updateProfile(GetDriverProfileResponse profileResponse, Driver driver, HailoDriverApplication context, boolean save) {
		if (driver != null && profileResponse != null) {
			JSONObject payloadJSON = profileResponse.getPayloadJson();
			// Parse
			driver.updateProfileDetails(profileResponse.getProfileJson());

            // optString gives "" when the key is absent. Dedicated defaults to false and
            // verification state to "MISSING". Licenses become null when the array is missing.
            driver.setRegistrationState(payloadJSON.optString("registration_state"));
            driver.setDedicated(payloadJSON.optBoolean("isDedicated", false));

            driver.setVerificationState(payloadJSON.optString("verificationState", "MISSING"));
            driver.setSpecialStateItems(profileResponse.getPendingJson(),  "PENDING");
			driver.setSpecialStateItems(profileResponse.getRejectedJson(), "REJECTED");
            driver.setSpecialStateItems(profileResponse.getExpiredJson(),  "EXPIRED");
            driver.setSpecialStateItems(profileResponse.getMissingJson(),  "MISSING");

            driver.setLicenses(payloadJSON.optJSONArray("licenses"));

            JSONObject jsonVehicle = payloadJSON.optJSONObject("vehicle");
            // Without a vehicle object, the previous photo key is left unchanged.
            if (jsonVehicle != null) {
                driver.setVehiclePhotoServerKey(jsonVehicle.optString("photo_field"));
            }

			// Save
			if (save) {
				// Without save, the updates exist only in memory.
				driver.save(context);
			}
		} else {
            Log.e(TAG, "Unexpectedly the driver or profile response is null " + driver + " " + profileResponse);
        }
	}
	
	/**
	 * Creates a {@link JSONObject} profile fields object for updating the driver profile.
	 * Empty values are skipped.
	 * 
	 * @param fields
	 * @return
	 */
	public static JSONObject getProfileFields(Map<String, String> fields) {
		// A null map gives an empty object. Null or empty values are skipped, so {a:"1", b:""}
		// becomes {"a":"1"}.
		JSONObject rval = new JSONObject();
		
		if (fields != null) {
			Iterator<String> ids = fields.keySet().iterator();
			String id;
			
			while (ids.hasNext()) {
				id = ids.next();
				try {
					String value = fields.get(id);
					
					if ((value != null) && (value.length() != 0)) {
						rval.put(id, value);
					}
				} catch (Exception e) {
					// A failure on one entry is logged, and the remaining entries are still added.
					Log.e(TAG, "Could not create a profile item", e);
				}
			}
		}
		
		return rval;
	}
	
	/**
	 * Sets whether going home is enabled for the driver.
	 * 
	 * @param context {@link HailoDriverApplication}
	 * @param enabled
	 */
	public static void setGoingHomeEnabled(HailoDriverApplication context, boolean enabled) {
		Driver driver = context.getCache().getDriver();
		
		// Without a cached driver, neither the server nor the cache is updated.
		if (driver != null) {
			Map<String, String> valuesToUpdate = new HashMap<String, String>(1);
			// The server gets "1" or "0", but the cache below stores "true" or "false". Readers of
			// the cached value must expect the latter.
			valuesToUpdate.put("going_home_enabled", enabled ?  "1" : "0");
			
			// Update server
			TransactionManagerService.scheduleNonBlockingTask(new UpdateProfileValueTask(
					context, 
					driver.getDriverId(), 
					valuesToUpdate, 
					I18nManager.getCity().getCityNameShort()), context);
			
			// Update cached value
			driver.setProfileDetail("going_home_enabled", String.valueOf(enabled));
		}
	}
}
