/*
 * Runs the go-on-shift step: it shows the first section of the passed configuration as an embedded
 * form prefilled from the driver's profile, and when that form hands over its data it starts a
 * shift-start task behind a working dialog. The task's result comes back as a local SHIFT_START
 * broadcast; on success an experiments task is started, and its GET_EXPERIMENTS broadcast closes
 * the dialog and either opens the service types screen or reports success. Failures either open a
 * forced upgrade screen or show an error dialog. The host learns of dismissal and success only
 * through the GoOnShiftListener, so it must be set for either to reach it.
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
import android.view.inputmethod.InputMethodManager;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.activities.ErrorDialogUpgradeActivity;
import com.renmelia.driver.activities.settings.ServiceTypesActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.experiments.GetExperimentsBroadcastReceiver;
import com.renmelia.driver.fragments.configuration.BaseConfigFieldFragment;
import com.renmelia.driver.fragments.configuration.ProfileData;
import com.renmelia.driver.model.configuration.ConfigurationSection;
import com.renmelia.driver.persistence.responses.ConfigurationResponse;
import com.renmelia.driver.persistence.responses.ShiftStartResponse;
import com.renmelia.driver.services.aux_tasks.GetTimeTask;
import com.renmelia.driver.services.blocking_tasks.GetExperimentsTask;
import com.renmelia.driver.services.blocking_tasks.OnShiftStartTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.DriverUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.driver.utils.PriorityUtils;
import com.renmelia.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoOnShiftFragment extends BaseFragmentSecure implements BackPressedInterface, FragmentSizeInterface{

	/**
	 * Set from a successful shift-start broadcast and kept across recreation by
	 * onSaveInstanceState, so the service types check still has it when the experiments result
	 * arrives later.
	 */
	private ShiftStartResponse shiftStartResponse;
	private BaseConfigFieldFragment configFrag;
	private GoOnShiftListener listener;
	/**
	 * Last form data sent with the shift-start task.
	 */
	private Map<String, String> data;

	private BroadcastReceiver experimentsReceiver = new GetExperimentsBroadcastReceiver() {

		@Override
		protected void getExperimentsComplete() {
			// The broadcast can arrive after the fragment is detached, in which case nothing is
			// touched. When the service types screen opens, success is reported later from
			// onActivityResult instead of here.
			if (isAdded()) {
				DialogUtils.removeWorkingDialog(getActivity());
				if (!showServiceTypesActivity() && listener != null) {
					listener.onShiftSucceeded(getExtraBundle());
				}
			}
		}

	};

	private BroadcastReceiver shiftStartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as -1, which counts as a failure and falls through to the
			// generic error branch below.
			int errorCode = intent.getIntExtra("broadcast_error_key", -1);
			// Every nonzero code, including 5011 and 1367, is sent to analytics before the
			// branches below handle it.
			if (errorCode != 0) {
				JSONObject prop = new JSONObject();
				try {
					prop.put("Code", errorCode);
				} catch (JSONException e) {
					// Ignore.
				}
				MixPanelUtils.sendEvent(app, "Go On Duty Fail", prop);
			}

			if (errorCode == 0) {
				DriverUtils.processOnShiftSuccessful(app);
				shiftStartResponse = intent.getParcelableExtra("broadcast_object_key");

				// The working dialog stays up until experimentsReceiver gets this task's
				// GET_EXPERIMENTS broadcast.
				new GetExperimentsTask(app, BroadcastActions.GET_EXPERIMENTS,
				        driver.getDriverId(), MiscUtils.getVersion(app)).execute();
				
				new GetTimeTask(app, null).execute();
				
				PriorityUtils.showPriorityDriverBanner(driver, (BaseActivity) getActivity());
			} else if (errorCode == 5011) {
				// Forced upgrade needed: show the upgrade dialog.
				DialogUtils.removeWorkingDialog(getActivity());
				// Marks the cache as needing an update, and hides the keyboard before the upgrade
				// screen opens over this form.
				cache.setNeedsUpdate(true);
				ShiftStartResponse response = intent.getParcelableExtra("broadcast_object_key");
				InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(getView().getWindowToken(), 0); 
				app.startActivity(ErrorDialogUpgradeActivity.getForcedUpgradeIntent(app, response.getForcedUpgradeResponse()));
			} else {
				// Clear the API token so the driver is sent back to login.
				if (errorCode == 1367) {
					// With the token cleared, onResume also sends the driver to login the next
					// time the fragment resumes.
					prefs.setApiToken(null);
				}
				DialogUtils.removeWorkingDialog(getActivity());
				DialogUtils.showOkDialog(app, getChildFragmentManager(), ErrorCodes.getErrorHeaderResource(errorCode, R.string.error), ErrorCodes
						.getErrorDescriptionResource(errorCode), logoutUserIfNeededOnClick(), null, false);
			}
		}
	};

	/**
	 * Passes no extras, so getExtraBundle returns null and the listener receives null.
	 */
	public static GoOnShiftFragment create(final ConfigurationResponse config) {
		return create(config, null);
	}

	public static GoOnShiftFragment create(final ConfigurationResponse config, final Bundle extras) {
		Bundle b = new Bundle();
		b.putParcelable("extra_config_key", config);
		b.putBundle("extra_extras_key", extras);
		GoOnShiftFragment goOnDuty = new GoOnShiftFragment();
		goOnDuty.setArguments(b);
		return goOnDuty;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_go_on_shift, container, false);
		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Forces the soft keyboard up while the form is shown; onDestroyView and the upgrade
    	// branch hide it again.
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		if (savedInstanceState != null) {
			shiftStartResponse = savedInstanceState.getParcelable("shift_start_response_key");
		}

		boolean displayFields = displayFields();

		// Buttons and both receivers are set up only when a form was shown; otherwise the fragment
		// has already asked its listener to dismiss it.
		if (displayFields) {
			v.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cache.getDriver() != null) {
						// Advances the embedded form; once it has its data,
						// configFragListener.onDataReady starts the shift.
						configFrag.nextStep();
					}

				}
			});

			v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onFragmentDismissed(getExtraBundle());
					}
				}
			});

			// Registered here and unregistered in onDestroyView, so results are received only
			// while the view exists.
			localBroadcastManager.registerReceiver(shiftStartReceiver, new IntentFilter(BroadcastActions.SHIFT_START));
			
			localBroadcastManager.registerReceiver(experimentsReceiver, new IntentFilter(BroadcastActions.GET_EXPERIMENTS));

		}

		return v;

	}

	public void setListener(GoOnShiftListener listener) {
		this.listener = listener;
	}

	/*
	 * Displays the first config section, prefilled from the driver's profile; its fields are sent with the shift start call.
	 */
	private boolean displayFields() {
		boolean fieldDisplayed = false;
		ConfigurationSection cs = getConfigSection();
		if (cs != null && driver != null) {
			Map<String, String> prefilledFields = new HashMap<String, String>();
			// Each field key of the section is prefilled with the driver's saved profile value.
			// Because setShiftStartServerKey runs once per key, the driver keeps the last key the
			// key set yields; for example, keys a then b leave b.
			for (String serverKey : cs.getFields().keySet()) {
				String value = driver.getProfileItem(serverKey).getValue();
				prefilledFields.put(serverKey, value);
				// Store the server key used when going on shift.
				driver.setShiftStartServerKey(serverKey);
			}
			// Persists the server key set on the driver in the loop.
			driver.save(app);

			Bundle extras = new Bundle();
			extras.putBoolean("extra_hide_title", true);

			configFrag = BaseConfigFieldFragment.create(cs, null, new ProfileData(prefilledFields), extras);
			// A section the form factory cannot map yields null; the fragment then logs, dismisses
			// itself and returns false.
			if (configFrag == null) {
				Log.e(TAG, "Failed to identify the page type " + cs.getId() + " when going on shift");
				onBackPressed();
			} else {
				configFrag.setListener(configFragListener);

				getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, configFrag).commitAllowingStateLoss();

				fieldDisplayed = true;
			}
		}

		return fieldDisplayed;
	}

	private ConfigurationResponse getConfigResponse() {
		return getArguments() != null ? (ConfigurationResponse) getArguments().getParcelable("extra_config_key") : null;
	}

	private Bundle getExtraBundle() {
		Bundle args = getArguments();
		return args != null ? (Bundle) args.getParcelable("extra_extras_key") : null;
	}

	/**
	 * Only the first section is used; with no response or zero sections, the fragment dismisses
	 * itself through onBackPressed and returns null.
	 */
	private ConfigurationSection getConfigSection() {
		ConfigurationSection cs = null;
		ConfigurationResponse cr = getConfigResponse();
		if (cr == null || cr.getSectionsCount() == 0) {
			onBackPressed();
			Log.e(TAG, "No configuration defined for going on shift");
		} else {
			cs = cr.getSections().get(0);
		}
		return cs;
	}

	private BaseConfigFieldFragment.Listener configFragListener = new BaseConfigFieldFragment.Listener() {

		@Override
		public void onDataReady(Map<String, String> data) {
			DialogUtils.showWorkingDialog(getActivity(), R.string.going_on_duty);
			// Keeps the data and sends it with the current time and the driver id; the result
			// returns as the SHIFT_START broadcast.
			GoOnShiftFragment.this.data = data;
			new OnShiftStartTask(app, BroadcastActions.SHIFT_START, System.currentTimeMillis(), cache.getDriver().getDriverId(), data)
					.execute();
		}

		@Override
		public void onDataNotFilled() {
		}

		@Override
		public void onDataFilled() {
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// A null or empty token sends the driver to login.
		if (prefs.getApiToken() == null || prefs.getApiToken().length() == 0) {
			DriverUtils.sendDriverToLogin(app, getActivity());
		}
		
	}

	@Override
	public void onDestroyView() {
		localBroadcastManager.unregisterReceiver(shiftStartReceiver);

		localBroadcastManager.unregisterReceiver(experimentsReceiver);

		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		super.onDestroyView();
	}

	@Override
	public boolean onBackPressed() {
		boolean handled = false;
		// Returns false when no listener is set, leaving back handling to the caller.
		if (listener != null) {
			listener.onFragmentDismissed(getExtraBundle());
			handled = true;
		}
		return handled;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("shift_start_response_key", shiftStartResponse);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1000 is the request code showServiceTypesActivity uses. Whatever the result, the screen
		// is marked as seen so that later shifts skip it, and success is then reported.
		if (requestCode == 1000) {
			driver.setHasSeenOptDownScreen(true);
			driver.save(app);
			if (listener != null) {
				listener.onShiftSucceeded(getExtraBundle());
			}
		} else if (requestCode == 1001) {
			if (listener != null) {
				listener.onShiftSucceeded(getExtraBundle());
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean handleBackKey() {
		// The back key is always reported as handled by this fragment.
		return true;
	}

	@Override
	public int getTopHeight() {
		// Height of root_layout, which is 0 before the view has been laid out.
		return getView().findViewById(com.renmelia.R.id.root_layout).getHeight();
	}

	@Override
	public int getBottomHeight() {
		return 0;
	}


	private boolean showServiceTypesActivity() {
		boolean displayed = false;
		// Opens only if the driver has not seen the screen and the response lists more than one
		// service type. For example, two types on a first shift open ServiceTypesActivity, while
		// one type, or a later shift after onActivityResult set the flag, returns false and
		// success is reported straight away.
		if (!driver.hasSeenOptDownScreen() && shiftStartResponse != null && shiftStartResponse.getServiceTypes() != null && shiftStartResponse.getServiceTypes().getServiceTypes().size() > 1) {
			Intent intent = new Intent(getActivity(), ServiceTypesActivity.class);
			intent.putExtra("extra_service_types", shiftStartResponse.getServiceTypes());
			intent.putExtra("extra_show_hint_for_editing", true);
			startActivityForResult(intent, 1000);
			displayed = true;
		}
		return displayed;
	}

	/**
	 * Host callbacks; both receive the extras bundle given to create, which may be null.
	 */
	public static interface GoOnShiftListener {
		public void onFragmentDismissed(Bundle extras);

		public void onShiftSucceeded(Bundle extras);
	}

}
