/*
 * Adds login checks on top of BaseFragment. On create and on every resume, it asks DriverUtils
 * whether the user should be logged out, and if so sends them to login. The registration check
 * runs only on create, and only when no logout happened.
 */
package com.renmelia.driver.fragments.home;

import android.os.Bundle;
import android.view.View;

import com.renmelia.driver.utils.DriverUtils;

/**
 * Base fragment that checks the users authentication status.
 * 
 */
public abstract class BaseFragmentSecure extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must run first, because it fills app and driver used by the checks below.
		super.onCreate(savedInstanceState);

		if (!logoutUserIfNeeded()) {
			DriverUtils.checkRegistrationState(app, driver, getActivity());
		}
	}

	protected View.OnClickListener logoutUserIfNeededOnClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logoutUserIfNeeded();
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();

		logoutUserIfNeeded();
	}

	private boolean logoutUserIfNeeded() {
		if (DriverUtils.shouldLogoutUser(app)) {
			DriverUtils.sendDriverToLogin(app, getActivity());
			return true;
		} else {
			return false;
		}
	}
}
