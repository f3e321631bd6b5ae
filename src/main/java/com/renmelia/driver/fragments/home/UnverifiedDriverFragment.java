/*
 * Shows the cached driver's verification state on the home screen and routes taps and verification
 * to a listener set by the host. MISSING shows a get-verified button, REJECTED or EXPIRED a review
 * button, PENDING a text, and OK calls onDriverStateVerified. The state is redrawn on each resume.
 * A LOAD_PROFILE receiver that lives from view creation to view destruction also reports
 * verification when the profile says so.
 */
package com.renmelia.driver.fragments.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.utils.ViewUtils;

public class UnverifiedDriverFragment extends BaseFragmentSecure implements FragmentSizeInterface, RefreshUiInterface {
	
	public interface UnverifiedDriverListener {
		public void onGetVerifiedClicked();
		public void onReviewProfileClicked();
		public void onDriverStateVerified();
	}

	private Button driverStateButton;
	private TextView driverStateText;
	private UnverifiedDriverListener listener;
	
	public void setListener(UnverifiedDriverListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_unverified_driver, container, false);

		driverStateButton = (Button) view.findViewById(R.id.button_driver_state);
		driverStateText = (TextView) view.findViewById(R.id.text_driver_state);
		
		setDriverStateText();

		driverStateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Driver driver = cache.getDriver();
				// Taps are ignored until a driver is cached and a listener is set, and states
				// other than MISSING, REJECTED and EXPIRED trigger no action.
				if (driver != null && listener != null) {
					String verificationState = driver.getVerificationState();
					if ("MISSING".equalsIgnoreCase(verificationState)) {
						listener.onGetVerifiedClicked();
					} else if (shouldVerifyProfile(verificationState)) {
						listener.onReviewProfileClicked();
					}
				}
			}
		});
		
		localBroadcastManager.registerReceiver(profileReceiver, new IntentFilter(BroadcastActions.LOAD_PROFILE));
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		localBroadcastManager.unregisterReceiver(profileReceiver);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		refreshUi();
	}
	
	
	@Override
	public void refreshUi() {
		setDriverStateText();
		Driver driver = cache.getDriver();
		// The HUD confirmation is launched only once per driver, because the flag is set and saved
		// right after, so later resumes skip it. CLEAR_TOP brings back an existing HomeActivity in
		// the task, dropping the activities above it.
		if (driver != null && !getActivity().isFinishing() && 
				!driver.wasHudVerificationPendingDisplayed() && "PENDING".equals(driver.getVerificationState())) {
			startActivity(new Intent(app, HomeActivity.class)
					.putExtra("extra_key_show_hud_message_title", R.string.thanks)
					.putExtra("EXTRA_KEY_SHOW_HUD_MESSAGE_SUBTITLE", R.string.your_app_will_be_reviewed)
					.putExtra("extra_key_show_hud_image", R.drawable.hud_ok_green)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
			driver.setHudVerificationPendingDisplayed(true);
			driver.save(app);
		}
	}
	
	/**
	 * A null driver or a null state leaves the views as they are, since no comparison matches
	 * null. The OK branch can call the listener on every run, that is, on creation and on each
	 * resume.
	 */
	private void setDriverStateText() {
		Driver driver = cache.getDriver();
		if (driver != null) {
			String verificationState = driver.getVerificationState();
			if ("MISSING".equalsIgnoreCase(verificationState)) {
				driverStateButton.setText(R.string.get_verified);
				driverStateButton.setVisibility(View.VISIBLE);
				driverStateText.setVisibility(View.GONE);
			} else if ("PENDING".equalsIgnoreCase(verificationState)) {
				driverStateText.setText(R.string.verification_pending);
				driverStateText.setVisibility(View.VISIBLE);
				driverStateButton.setVisibility(View.GONE);
			} else if (shouldVerifyProfile(verificationState)) {
				driverStateButton.setText(R.string.review_information);
				driverStateButton.setVisibility(View.VISIBLE);
				driverStateText.setVisibility(View.GONE);				
			} else if ("OK".equalsIgnoreCase(verificationState)) {
				if (listener != null) { // Just in case it's set after this execution
					listener.onDriverStateVerified();
				}
			}
		}
	}
	
	private boolean shouldVerifyProfile(String verificationState) {
		return "REJECTED".equalsIgnoreCase(verificationState) ||
				"EXPIRED".equalsIgnoreCase(verificationState);		
	}
	
	private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BroadcastActions.LOAD_PROFILE.equals(intent.getAction())) {
				// Verification is reported only when a listener is already set; otherwise the
				// broadcast is dropped.
				if (driver.isDriverProfileVerified() && listener != null) {
					listener.onDriverStateVerified();
				}
			}
		}
	};

	@Override
	public int getTopHeight() {
		// Measured from the state button to the root layout, so the top area ends where the button
		// sits, while the bottom height is always 0.
		return ViewUtils.getViewDistanceToTop(getView(), R.id.button_driver_state, com.renmelia.R.id.root_layout);
	}

	@Override
	public int getBottomHeight() {
		return 0;
	}
}
