package com.renmelia.driver.services.blocking_tasks;

import com.renmelia.driver.HailoDriverApplication;

/**
 * Task that retrieves the configuration of the on-shift flow.
 */
public class GetOnShiftFlowConfigTask extends GetFlowConfigTask {

	public GetOnShiftFlowConfigTask(HailoDriverApplication app, String broadCastAction, String latitude, String longitude, String accuracy, String cityCode) {
		// Fixes the flow name to "onshift"; all other arguments pass through unchanged.
		super(app, broadCastAction, "onshift", latitude, longitude, accuracy, cityCode);
	}
}
