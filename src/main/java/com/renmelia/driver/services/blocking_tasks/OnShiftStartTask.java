/*
 * Starts a driver shift by POSTing device, OS, driver, device type, app version, an optional
 * carrier, any extra shift parameters and the stored city configuration hash to /shift/start. The
 * reply is parsed into a ShiftStartResponse using the stored server time delta. On the UI thread
 * it updates preferences (API token, city configuration and hash) and the cached Driver (shift id,
 * start time, profile details, priority and going-home settings). It then saves the driver and
 * asks AlarmUtils to set the next alarm. shouldParseResponseWhenFails returns true, so the reply
 * is parsed even when the request fails.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Build;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.City;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.DriverPreferences;
import com.renmelia.driver.persistence.responses.ShiftStartResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.AlarmUtils;
import com.renmelia.driver.utils.DebugUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.driver.utils.ProfileUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class OnShiftStartTask extends BlockingTask {

	private final String driverId;
	/**
	 * Shift start in server seconds, converted once in the constructor. The value sent therefore
	 * does not depend on when the request is built.
	 */
	private final long timestampInSeconds;

	/**
	 * Optional extra parameters. When null, they are neither sent nor copied into the driver
	 * profile.
	 */
	private Map<String, String> shiftParams;

	public OnShiftStartTask(HailoDriverApplication app, String callback_uuid, long timestampInMillis, String driverId,
			Map<String, String> shiftParams) {
		super(app, callback_uuid);
		// Millis are truncated to seconds before the local-to-server shift. For example,
		// 1,700,000,000,999 ms becomes 1,700,000,000 s.
		this.timestampInSeconds = MiscUtils.convertLocalToServerTime(app,
				TimeUnit.MILLISECONDS.toSeconds(timestampInMillis));
		this.driverId = driverId;
		this.shiftParams = shiftParams;
		Log.i(TAG, toString());
	}

	@Override
	public Parcelable parseResponse(JSONObject payload) throws Exception {
		// The stored server time delta is passed to the parser together with the payload.
		return ShiftStartResponse.create(payload, app.getPreferences().getServerTimeDeltaSeconds());
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
		// Shift is starting, ensure going home is disabled.
		ProfileUtils.setGoingHomeEnabled(app, false);

		// Going home was already turned off above, so it stays off even when the response is null
		// and every update below is skipped.
		ShiftStartResponse resp = (ShiftStartResponse) parsedResponse;

		if (resp != null) {
			final DriverPreferences prefs = app.getPreferences();
			final String authToken = resp.getApiToken();
			// A missing token keeps the previously stored one instead of clearing it.
			if (authToken != null) {
				prefs.setApiToken(authToken);
			}
			City theCity = I18nManager.getCity();
			// The hash stored here is what createHttpRequest sends as config_hash on the next
			// shift start.
			prefs.setCityConfigurationHash(theCity.getCityHash());
			prefs.setCityConfiguration(theCity.getCityConfiguration());

			final Driver driver = app.getCache().getDriver();
            driver.setShiftId(resp.getShift());
            // The response gives the start time in seconds; it is stored on the driver in millis.
            driver.setShiftStartMillis(TimeUnit.SECONDS.toMillis(resp.getStarted()));

            // The shift parameters sent in the request are also stored locally as profile details
            // under the same keys.
            if (shiftParams != null) {
                for (String key : shiftParams.keySet()) {
                    driver.setProfileDetail(key, shiftParams.get(key));
                }
            }

			// When the fake-priority debug preference is on, generated priority config replaces
			// the server's.
			if (app.getPreferences().isFakePriorityData()) {
				driver.setPriorityDriversConfig(DebugUtils.Priority.getPriorityDriversConfig(false));
			}
			else {
				driver.setPriorityDriversConfig(resp.getPriorityDriversConfig());
			}

            driver.setGoingHomeConfig(resp.getGoingHomeConfig());

			/* LOCAL PROFILE DETAILS */
			driver.setProfileDetail("migration", resp.getMigration());
	        driver.setProfileDetail("manufacturer", resp.getManufacturer());
	        driver.setProfileDetail("model", resp.getModel());

            // The driver is saved once, after all fields are set. Alarms are then reconsidered
            // from the updated state.
            driver.save(app);

			AlarmUtils.setNextAlarmIfNeeded(app);
		}
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
	}

	@Override
	public final HttpURLConnection createHttpRequest() throws IOException {
		// Built fresh on each call from current preferences and device info. Only the timestamp,
		// driver id and shift params come from construction.
		HailoRequestBuilder builder = new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout())
				.addTimestampInSeconds(timestampInSeconds)
				.addParam("device", app.getPreferences().getDeviceId())
				.addParam("os", String.valueOf(Build.VERSION.RELEASE))
				.addDriver(driverId)
				.addParam("device_type", "android " + MiscUtils.getDeviceType())
				.addParam("appVersion", MiscUtils.getVersion(app));

		// The carrier is sent only when the network name is non-null and non-empty.
		String carrierName = MiscUtils.getNetworkName(app);
		if (carrierName != null && carrierName.length() != 0) {
			builder.addParam("carrier", carrierName);
		}

		// Shift parameters are added after the fixed ones, in the map's iteration order.
		if (shiftParams != null) {
			for (String profileKey : shiftParams.keySet()) {
				builder.addParam(profileKey, shiftParams.get(profileKey));
			}
		}

		// Sends the hash saved by postExecuteOnSuccessOnUIThread after an earlier successful
		// start.
		builder.addParam("config_hash", app.getPreferences().getCityConfigurationHash());
		return builder.buildPost(app, "/shift/start");
	}

	@Override
	protected boolean shouldParseResponseWhenFails() {
		return true;
	}

	protected StringBuilder getDescriptionStringBuilder() {
		// Prefix for toString. Because the constructor logs toString, building this prefix reads
		// preferences and device info during construction.
		StringBuilder builder = new StringBuilder("Task name " + this.getClass().getSimpleName() + " ");
		builder.append(" Driver: ").append(driverId);
		builder.append(" Device: ").append(app.getPreferences().getDeviceId());
		builder.append(" OS: ").append(String.valueOf(Build.VERSION.RELEASE));
		builder.append(" Version: ").append(MiscUtils.getVersion(app));
		builder.append(" DeviceType: ").append(MiscUtils.getDeviceType());
		builder.append(" Carrier: ").append(MiscUtils.getNetworkName(app));
		builder.append(" Version: ").append(String.valueOf(timestampInSeconds));
		return builder;
	}

	@Override
	public String toString() {
		StringBuilder builder = getDescriptionStringBuilder();
		builder.append("driverId ").append(driverId);
		builder.append(" timestampInSeconds ").append(timestampInSeconds);
		// The shift parameters are logged with their values.
		if (shiftParams != null) {
			for (String key : shiftParams.keySet()) {
				builder.append(" ").append(key).append(": ").append(shiftParams.get(key));
			}
		}
		return builder.toString();
	}
}
