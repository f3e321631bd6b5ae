/*
 * Sends a GET to /driver/migrate in the current city carrying a driver id, a car make and model
 * (each as both an id and a name) and a fixed migrate=1 flag. The reply is parsed into a
 * DriverMigrateResponse. Both success hooks are empty, so this class does nothing further with the
 * result.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.responses.DriverMigrateResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class DriverMigrateTask extends BlockingTask {

	private String driverId;
	
	private String carMakeId;
	private String carModelId;
	
	private String carMakeName;
	private String carModelName;

	public DriverMigrateTask(HailoDriverApplication app,
			String broadCastAction,
			String driverId,
			String carMakeName,
			String carMakeId,
			String carModelName,
			String carModelId) {
		super(app, broadCastAction);
		
		this.driverId = driverId;
		this.carMakeName = carMakeName;
		this.carMakeId = carMakeId;
		this.carModelName = carModelName;
		this.carModelId = carModelId;
		// Logged only after every field is assigned, so the line shows the real values and not
		// nulls.
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// The city short code is read from I18nManager when the request is built, not when the
		// task is constructed. If the city changes in between, the request goes to the new city.
		HailoRequestBuilder requestBuilder = new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout());
		requestBuilder.addDriver(driverId)
			.addParam("manufacturer_name", carMakeName)
			.addParam("manufacturer", carMakeId)
			.addParam("model_name", carModelName)
			.addParam("model", carModelId);
		
		// Added outside the chain as a constant; it does not depend on any constructor argument.
		requestBuilder.addParam("migrate", "1");

		HttpURLConnection conn = requestBuilder.buildGet(app, "/driver/migrate");

		// return the connection
		return conn;
	}

	@Override
	public Parcelable parseResponse(JSONObject jsonResponse) throws Exception {
		return DriverMigrateResponse.create(jsonResponse);
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable serverResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable serverResponse) {
	}
	
	@Override
	public String toString() {
		// Starts with the inherited TAG and wraps each value in quotes. A null field prints as the
		// text null, so a missing driver id shows as driverId='null'.
		StringBuilder str = new StringBuilder(TAG);
		str.append(" {driverId='").append(driverId)
		.append("', carMakeId='").append(carMakeId)
		.append("', carModelId='").append(carModelId)
		.append("', carMakeName='").append(carMakeName)
		.append("', carModelName='").append(carModelName)
		.append("'}");
		return str.toString();
	}

}
