package com.renmelia.driver.services.blocking_tasks;

import com.renmelia.driver.HailoDriverApplication;

/**
 * Task that retrieves the configuration of the registration flow.
 */
public class GetRegistrationFlowConfigTask extends GetFlowConfigTask {

	public GetRegistrationFlowConfigTask(HailoDriverApplication app, String broadCastAction, String latitude, String longitude, String accuracy, String cityCode) {
		// Fixes the flow name to "reg"; all other arguments pass through unchanged.
		super(app, broadCastAction, "reg", latitude, longitude, accuracy, cityCode);
	}
}
