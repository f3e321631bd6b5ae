/*
 * Logs a driver in and, on success, restores the local session. createHttpRequest posts the
 * device, credentials, OS version, location, device type, an optional API token and a go-on-shift
 * flag to the login endpoint. The background hook stores the new API token, saves the returned
 * driver and loads its current job from the jobs database into fields. The UI hook reads those
 * fields, which only the background hook sets. The UI hook also saves the city configuration,
 * marks the tour as skipped, updates the user id and starts a GetTimeTask.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.City;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.responses.LoginResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.services.aux_tasks.GetTimeTask;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class LoginTask extends BlockingTask {

	/**
	 * This holds the value passed as countryCodeISO and becomes the builder's first argument.
	 */
	private final String city;
	private final String emailOrPhone;
	private final String password;
	private final String deviceId;
	private final String latitude;
	private final String longitude;
	private final String accuracy;
    private final boolean updateDriver;
    private final String token;
    private final boolean goOnShift;
    /**
     * Set in the background success hook and read by the UI hook; it stays null if the reply had
     * no driver.
     */
    private Driver driverFromServer;
    private HailoJob currentJob;
    private HailoDriverApplication app;

    public LoginTask(HailoDriverApplication app,
            boolean updateDriver,
            String intentToBroadcast,
            String countryCodeISO, String emailOrPhone, String password, String deviceId, String latitude, String longitude, String accuracy) {
        // This constructor is for password login without a token and without going on shift.
        this(app, updateDriver, intentToBroadcast, countryCodeISO, emailOrPhone, password, deviceId, latitude, longitude, accuracy, null, false);
    }

    /**
     * Constructor with token and shift parameters.
     * Use this constructor if you want to use token for login or/and go on shift after login.
     */
    public LoginTask(HailoDriverApplication app,
                     boolean updateDriver,
                     String intentToBroadcast,
                     String countryCodeISO, String emailOrPhone, String password,
                     String deviceId, String latitude, String longitude, String accuracy,
                     String token, boolean goOnShift) {
        super(app, intentToBroadcast);
        this.updateDriver =  updateDriver;
        this.city = countryCodeISO;
        this.emailOrPhone = emailOrPhone;
        this.password = password;
        this.deviceId = deviceId;
        this.app = app;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.token = token;
        this.goOnShift = goOnShift;
        Log.i(TAG, this.toString());
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
		// The same coordinates are sent twice, once as the location and once as the sensed
		// location. A null token is passed to the builder as it is, and the shift flag goes out as
		// "1" or "0".
		HailoRequestBuilder request =
				new HailoRequestBuilder(city, getHttpTimeout())
						.addParam("device", deviceId)
						.addParam("email", emailOrPhone)
						.addParam("password", password)
						.addParam("os", String.valueOf(Build.VERSION.RELEASE))
						.addLocation(latitude, longitude, accuracy)
						.addSensedLocation(latitude, longitude, accuracy)
						.addParam("device_type", "android " + MiscUtils.getDeviceType())
                        .addParam("api_token", token)
                        .addParam("shift", goOnShift? "1" : "0");

		return request.buildPost(app, "/driver/login");
	}

	@Override
	public Parcelable parseResponse(JSONObject response) throws Exception {
		return LoginResponse.createFromLogin(response, app);
	}

    @Override
    protected boolean shouldParseResponseWhenFails() {
        // Returning true overrides the base setting so that replies from failed requests are
        // parsed as well.
        return true;
    }

    @Override
    protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
        LoginResponse loginResponse = (LoginResponse) parsedResponse;
        // The token is stored before the driver is checked, so it is saved even when the reply has
        // no driver.
        app.getPreferences().setApiToken(loginResponse.getApiToken());
        driverFromServer = loginResponse.getDriver();
        if (driverFromServer != null) {
            // The driver's next jobs are loaded, and the driver is saved, here on the background
            // thread.
            driverFromServer.loadNextJobsOnLogin(app);
            driverFromServer.save(app);
        }


        // The job lookup is skipped when the driver's job db id equals the marker
        // "invalid_job_db_id".
        if (driverFromServer != null && !"invalid_job_db_id".equals(driverFromServer.getJobDbId())) {
            try {
                // Any exception from the lookup or the cast is logged and leaves currentJob null,
                // so login continues without a current job.
                currentJob = (HailoJob) app.getJobsDbHelper().getJobByDbId(driverFromServer.getJobDbId()).get();
            } catch (Exception e) {
            	Log.e(TAG, "Unable to read the job", e);
            }
        }
    }

    @Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
    	// The city configuration hash and configuration are saved on every successful login,
    	// whether or not updateDriver is set.
    	City city = I18nManager.getCity();
    	app.getPreferences().setCityConfigurationHash(city.getCityHash());
    	app.getPreferences().setCityConfiguration(city.getCityConfiguration());
        if (updateDriver) {
            // With updateDriver set, a null driverFromServer also replaces the cached driver with
            // null.
            app.getCache().setDriver(driverFromServer);


            if (driverFromServer != null) {
                app.getPreferences().setCurrentDriverId(driverFromServer.getDriverId());
            }

            // The current job is attached before the save below, so the saved driver holds it.
            if (driverFromServer != null && currentJob != null) driverFromServer.setCurrentJob(app, currentJob, false);
            if (driverFromServer != null) driverFromServer.save(app);


        }
        // The tour flag, the user id update and the GetTimeTask run after every successful login,
        // whether or not updateDriver is set.
        app.getPreferences().setSkipTour(true);
        app.updateUserId();
        new GetTimeTask(app, null).execute();
	}
	
	@Override
	public String toString() {
        // The password value is never appended, and the token is shown only as empty or not empty;
        // the shift flag is appended only when a token is present.
        return new StringBuilder().append("city = ").append(city)
                .append(" email = ").append(emailOrPhone).append(" password masked")
                .append(" deviceId = ").append(deviceId)
                .append(" driverfromServer = ").append(driverFromServer)
                .append(" currentJob = ").append(currentJob)
                .append(" deviceId = ").append(deviceId)
                .append(" lat = ").append(latitude)
                .append(" lon = ").append(longitude)
                .append(" accuracy = ").append(accuracy)
                .append(" token=").append(TextUtils.isEmpty(token) ? "empty" : "not empty shift=" + goOnShift).toString();
	}
}
