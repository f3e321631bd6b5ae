/*
 * Posts the driver's enabled service type ids to /driver/servicetypes as one value joined by
 * TextUtils.getCSVValues. After success, on the UI thread, it removes the app notification and
 * marks each item of the supplied full service-type list enabled or disabled to match. That list
 * is changed in place, so any other holder of the same ServiceTypesResponse sees the new flags.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.responses.ServiceTypesResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.TextUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SendServiceTypesTask extends BlockingTask {

	private final String driverId;
	private final List<String> enabledServiceTypes;
	/**
	 * The caller's object, whose items are updated in place on success. When it is null, that
	 * update is skipped.
	 */
	private final ServiceTypesResponse allServiceTypes;
	
	public SendServiceTypesTask(HailoDriverApplication app, String callback_uuid, 
			String driverId, List<String> enabledServiceTypes, ServiceTypesResponse allServiceTypes) {
		super(app, callback_uuid);
		this.driverId = driverId;
		this.enabledServiceTypes = enabledServiceTypes;
		this.allServiceTypes = allServiceTypes;
		Log.i(TAG, toString());
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(
			Parcelable parsedResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(
			Parcelable parsedResponse) {
		// The notification is removed even when allServiceTypes is null.
		app.getNotificationManager().removeNotification();
		if (allServiceTypes != null) {
			// A set gives quick lookups in the loop below and collapses duplicate ids.
			Set<String> enabledTypes = new HashSet<String>();
			for (String type : enabledServiceTypes) {
				enabledTypes.add(type);
			}
			List<ServiceTypesResponse.ServiceTypeItem> l = allServiceTypes.getServiceTypes();
			for (ServiceTypesResponse.ServiceTypeItem st : l) {
				// Items missing from the enabled list are switched off. For example, enabled [a,
				// c] over items a, b, c leaves a on, b off and c on.
				st.setEnabled(enabledTypes.contains(st.getId()));
			}
		}
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		return new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout())
				.addDriver(driverId)
				.addParam("service_types", TextUtils.getCSVValues(enabledServiceTypes))
				.buildPost(app, "/driver/servicetypes");
	}

	@Override
	public Parcelable parseResponse(JSONObject payload) throws Exception {
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("driverId= ").append(driverId);
		sb.append(" service types=");
		// Each enabled type is logged with a leading space.
		for (String s : enabledServiceTypes) {
			sb.append(" " + s);
		}
		return sb.toString();
	}
}
