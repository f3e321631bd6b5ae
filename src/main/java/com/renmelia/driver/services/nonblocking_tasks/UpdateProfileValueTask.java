/*
 * Queues a medium-priority PUT to /driver/profile that changes a set of profile fields for one
 * driver. createHttpRequest turns the field map into a single fields parameter through
 * ProfileUtils. getTaskParams and create store and rebuild the map under indexed keys. On success,
 * any licenses returned are copied into the cached Driver, which is then saved.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.UpdateProfileResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.ProfileUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateProfileValueTask extends NonBlockingTask {

	private static final String TAG = UpdateProfileValueTask.class.getSimpleName();

	private final String driverId;
	private final String cityCode;
	/**
	 * Field name to new value; must not be null, because getTaskParams reads its size.
	 */
	private final Map<String, String> profileFields;

	private static final String DRIVER_ID_KEY = "driver_id_key";
	private static final String CITY_CODE = "city_code_key";
	private static final String FIELDS_COUNT_KEY = "fields_count_key";
	/**
	 * Entry n is stored as fields_key plus n and fields_value_key plus n, e.g. fields_key0 and
	 * fields_value_key0, with fields_count_key holding the count.
	 */
	private static final String FIELDS_KEY_KEY = "fields_key";
	private static final String FIELDS_VALUE_KEY = "fields_value_key";

	public UpdateProfileValueTask(HailoDriverApplication app, String driverId, Map<String, String> profileFields,
			String cityCode) {
		super(app, BroadcastActions.DRIVER_PROFILE, PRIORITY_MEDIUM);
		this.driverId = driverId;
		this.cityCode = cityCode;
		this.profileFields = profileFields;
		Log.i(TAG, toString());
	}

	@Override
	public String toString() {
		StringBuilder string = new StringBuilder("Task name " + UpdateProfileValueTask.class.getSimpleName() + " ");
		string.append(super.toString()).append(" ");
		string.append("Driver id: ").append(driverId).append(" ");
		string.append("Fields: ").append(profileFields);
		string.append("City Code: ").append(cityCode);
		return string.toString();
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		HailoRequestBuilder builder = new HailoRequestBuilder(cityCode, getHttpTimeout())
				.addDriver(this.driverId).addParam("fields", ProfileUtils.getProfileFields(profileFields).toString());
		return builder.buildPut(app, "/driver/profile");
	}

	@Override
	public Parcelable parseResponse(JSONObject json) throws Exception {
		return UpdateProfileResponse.create(json);
	}

	@Override
	public Map<String, String> getTaskParams() {
		Map<String, String> params = new HashMap<String, String>();
		// String.valueOf turns a null driverId into the text null, which create then reads back as
		// that text.
		params.put(DRIVER_ID_KEY, String.valueOf(driverId));
		params.put(FIELDS_COUNT_KEY, String.valueOf(profileFields.size()));
		int i = 0;
		for (String key : profileFields.keySet()) {
			String value = profileFields.get(key);
			params.put(FIELDS_KEY_KEY + i, key);
			params.put(FIELDS_VALUE_KEY + i, value);
			i++;
		}
		params.put(CITY_CODE, cityCode);
		return params;
	}

	public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> params) {
		String driverId = params.get(DRIVER_ID_KEY);
		Map<String, String> fieldsMap = new HashMap<String, String>();
		// parseInt throws NumberFormatException if the count is missing; a count of 0 gives an
		// empty map, and a missing index puts a null key or value.
		int fieldsCount = Integer.parseInt(params.get(FIELDS_COUNT_KEY));
		for (int i = 0; i < fieldsCount; i++) {
			String key = params.get(FIELDS_KEY_KEY + i);
			String value = params.get(FIELDS_VALUE_KEY + i);
			fieldsMap.put(key, value);
		}
		String cityCode = params.get(CITY_CODE);
		return new UpdateProfileValueTask(app, driverId, fieldsMap, cityCode);
	}

	@Override
	public void persistStateAfterSuccessfulExecution(Parcelable parcelable) {
		try {
			// A response of another type or malformed license JSON throws here or below and is
			// only logged, so the driver is not saved.
			UpdateProfileResponse response = (UpdateProfileResponse) parcelable;
			Driver driver = app.getCache().getDriver();
			// Without a cached driver nothing is saved; with one, it is saved even when no
			// licenses came back, and an empty license string keeps the old licenses.
			if (driver != null) {
				String string = response.getLicensesJson();
				if (string != null && string.length() > 0) {
					driver.setLicenses(new JSONArray(string));
				}
				driver.save(app);
			}
		} catch (Exception exc) {
			Log.e(TAG, "Failed to update profile", exc);
		}
	}

	@Override
	public void persistStateAfterFailedExecution(int errorCode) {
		// Nothing to do.
	}

	@Override
	public void modifyCacheBeforeQueuing() {
		// Nothing to do.
	}

	@Override
	public void updateDbAfterQueuing() {
		// Nothing to do.
	}
}
