/*
 * Decides whether priority-driver features apply to a driver and, when they do, opens the priority
 * screen.
 */
package com.renmelia.driver.utils;

import android.content.Intent;

import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.activities.priority.PriorityActivity;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.PriorityDriversConfig;

public class PriorityUtils {
	public static boolean isPriorityEnabled(Driver driver) {
		// A null shift ID passes the last check, since only the exact string "0" fails it.
		return driver != null
				&& driver.getPriorityDriversConfig() != null
				&& I18nManager.getCity().isEnabledPriorityDriver()
				&& !"0".equals(driver.getShiftId());
	}
	
	 public static void showPriorityDriverBanner(Driver driver, BaseActivity activity) {
	     if (isPriorityEnabled(driver)) {
	    	 PriorityDriversConfig config = driver.getPriorityDriversConfig();
	    	 // Only reached with a non-null config, because isPriorityEnabled already checked it.
	    	 if (config.isShowBanner()) {
	    		 activity.startActivity(new Intent(activity, PriorityActivity.class));
	    	 }
	     }
	 }
}
