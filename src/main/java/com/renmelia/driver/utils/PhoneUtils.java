/*
 * Routes a driver's request to call a job's customer: callPhoneAndSendEvents records the call as a
 * Mixpanel event and a "call" system event, then the private callPhone either dials through the
 * base class or, on a device that cannot place calls, shows a dialog carrying the customer's name
 * and number.
 */
package com.renmelia.driver.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.ui.dialogs.CallCustomerDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class PhoneUtils extends com.renmelia.utils.PhoneUtils {

	private static void callPhone(FragmentActivity activity, FragmentManager fm,
			HailoJob job) {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);

		// PHONE_TYPE_NONE means the device has no phone radio, so the number is shown in a dialog
		// instead of dialled.
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			CallCustomerDialogFragment f = new CallCustomerDialogFragment();

			Bundle bundle = new Bundle();
			bundle.putString("extra_customer_name",
					job.getCustomerName());
			bundle.putString("extra_customer_phone",
					job.getCustomerPhone());
			f.setArguments(bundle);
			f.show(fm, "call_customer_dialog");
		} else {
			com.renmelia.utils.PhoneUtils.callPhone(activity,
					job.getCustomerPhone());
		}
	}

	/**
	 * Calls the passed HailoJob's customer phone number as well as sending the
	 * relevant mixpanel and driver events.
	 * 
	 * @param context
	 * @param fm
	 * @param job
	 */
	public static void callPhoneAndSendEvents(FragmentActivity context,
			FragmentManager fm, HailoJob job) {
		// A null job sends no events and places no call.
		if (job != null) {
			// Send mixpanel event
			MixPanelUtils.sendMixpanelPhoneCallEvent(
					(HailoDriverApplication) context.getApplication(), job);

			// Send system/driver event
			Map<String, String> attributes = new HashMap<String, String>();
			// Marks the driver as the party who started the call.
			attributes.put("callInitiator", "driver");
			SystemEventUtils.sendSystemEvent((HailoDriverApplication) context
					.getApplication(), "call", job
					.getJobId(), attributes);

			// Make phone call
			callPhone(context, fm, job);
		}
	}
}
