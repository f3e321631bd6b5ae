/*
 * Sends a phone number and an SMS code for confirmation as a POST to /driver/confirmphone. The
 * request is tagged with the cached driver's id when a driver is cached. The reply is turned into
 * a VerifySmsResponse.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.VerifySmsResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class VerifySmsCodeTask extends BlockingTask {

	/**
	 * Both values are final and set once in the constructor; the constructor also logs them
	 * through toString.
	 */
	private final String phoneNumber;
	private final String code;

	public VerifySmsCodeTask(HailoDriverApplication app, String broadcastAction, String phoneNumber, String code) {
		super(app, broadcastAction);

		this.phoneNumber = phoneNumber;
		this.code = code;

		Log.i(TAG, toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// The driver is read from the cache when the request is built; with no cached driver the
		// owner parameter is sent as null.
		Driver driver = app.getCache().getDriver();

		return new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout())
				.addParam("phone", phoneNumber)
				.addParam("code", code)
				.addParam("owner", driver != null ? driver.getDriverId() : null)
				.buildPost(app, "/driver/confirmphone");
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable result) {
		// not in use
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable result) {
		// not in use
	}

	/**
	 * The phone number is logged in full, and a null code logs as null, so a missing code can
	 * still be told apart from a present one.
	 */
	@Override
	public String toString() {
		// the verification code is kept out of the logs
		return "phoneNumber = " + phoneNumber + " code = " + (code != null ? "***" : null);
	}

	@Override
	public Parcelable parseResponse(JSONObject json) throws Exception {
		// The reply JSON is parsed into a VerifySmsResponse; any failure in create propagates as
		// an exception.
		return VerifySmsResponse.create(json);
	}
}
