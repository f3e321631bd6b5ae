/*
 * Fetches priority status with a GET to /priority/status for the current city, sending the cached
 * driver's service type. The inner "payload" object is parsed into a PriorityDriversConfig using
 * the stored server time delta. The result is stored on the cached driver and saved in the
 * background hook. Nothing happens on the UI thread.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.PriorityDriversConfig;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class PriorityStatusTask extends BlockingTask {

    public PriorityStatusTask(HailoDriverApplication app, String callback_uuid) {
        super(app,
                callback_uuid);
		Log.i(TAG, toString());
	}

	@Override
    public HttpURLConnection createHttpRequest() throws IOException {
        HailoRequestBuilder rBuilder = new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(),
                getHttpTimeout());
        // Reads the cached driver when the request is built; its service type is the only
        // parameter.
        rBuilder.addParam("service_type", app.getCache().getDriver().getServiceType());
        return rBuilder.buildGet(app, "/priority/status");
    }

	@Override
	public Parcelable parseResponse(JSONObject payload) throws Exception {
		// The config sits under the inner "payload" key. A null payload, or one without that key,
		// passes null to PriorityDriversConfig.create.
		PriorityDriversConfig priorityConfig = PriorityDriversConfig.create(payload != null ? payload.optJSONObject("payload") : null
                , app.getPreferences().getServerTimeDeltaSeconds());
		return priorityConfig;
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
        Driver driver = app.getCache().getDriver();
        // With no cached driver or a null parse result, nothing is stored and the previous config
        // stays in place.
        if (driver != null && parsedResponse != null) {
            driver.setPriorityDriversConfig((PriorityDriversConfig) parsedResponse);
            driver.save(app);
        }
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
	}

	@Override
	public String toString() {
		return "PriorityStatusTask{}";
	}
}
