package com.renmelia.driver.services.blocking_tasks;

import com.renmelia.driver.HailoDriverApplication;

/**
 * Fetches the flow configuration of the "verify" flow.
 */
public class GetVerificationFlowConfigTask extends GetFlowConfigTask {

	/**
	 * Instantiates a new verification flow config task.
	 * 
	 * @param app
	 *            the app
	 * @param intentToBroadcast
	 *            the intent to broadcast
	 * @param latitude
	 *            the latitude
	 * @param longitude
	 *            the longitude
	 * @param accuracy
	 *            the accuracy
	 * @param cityCode
	 *            the city code
	 */
	public GetVerificationFlowConfigTask(HailoDriverApplication app, String intentToBroadcast,
			String latitude, String longitude, String accuracy, String cityCode) {
		// Only the flow name is fixed here. Location, accuracy and city are passed through as
		// given, so this task always asks for the "verify" flow.
		super(app, intentToBroadcast, "verify", latitude, longitude, accuracy, cityCode);
	}
}
