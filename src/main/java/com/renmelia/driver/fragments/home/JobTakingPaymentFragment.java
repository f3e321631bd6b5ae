/*
 * Shows the fare entry screen at the end of a job and records the payment. onCreateView builds one
 * editable row per item in the job's fare screen config and stores each FareEditText in fareLines
 * under its item key; meterUUID, tipUUID and totalFareUUID remember which keys hold the meter, tip
 * and total. Each edit and each job-info broadcast recomputes the tip and total from those rows. A
 * charge button runs onPaymentClicked, which may go through a minimum-fare or large-fare
 * confirmation dialog before onConfirmPaymentClicked ends the job if the passenger is still on
 * board and schedules the settle task.
 */
package com.renmelia.driver.fragments.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.FareItem;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.blocking_tasks.JobInfoBlockingLastCallTask;
import com.renmelia.driver.services.nonblocking_tasks.JobEndTask;
import com.renmelia.driver.services.nonblocking_tasks.JobInfoTask;
import com.renmelia.driver.services.nonblocking_tasks.JobSettleV2Task;
import com.renmelia.driver.ui.FareEditText;
import com.renmelia.driver.ui.dialogs.ConfirmFareDialogFragment;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.SystemEventUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a current job: if there is none when the view is created or resumed, the listener is asked
 * to dismiss the fragment.
 */
public class JobTakingPaymentFragment extends BaseFragmentSecure
implements FragmentSizeInterface {

	private static final String TAG = JobTakingPaymentFragment.class.getSimpleName();

	/**
	 * Callbacks to the host: onFragmentDismissed runs on back, on the back key, or when the job is
	 * gone; onJobSettled runs after the settle task has been scheduled.
	 */
	public interface JobTakingPaymentListener {
		void onFragmentDismissed();
		void onJobSettled();
	}

	private final Map<FareItem.FareItemType, Integer> QAA_IDS = new HashMap<FareItem.FareItemType, Integer>();

	private Button buttonChargeCardAccount;
	private View buttonChargeCash;
	private ViewGroup fareItemsLayout;
	/**
	 * Boost button inside the meter row, found in inflateUiItems; stays null if the config has no
	 * METER item.
	 */
	private View recalculateFareButton;

	private JobTakingPaymentListener listener;
	private HailoJob job;

	/**
	 * Keys into fareLines for the tip, meter and total rows; each stays null when the config has
	 * no item of that type, and the getters then return 0.
	 */
	private String tipUUID;
	private String meterUUID;
	private String totalFareUUID;

	/**
	 * Meter field that should get keyboard focus; set once in inflateUiItems and cleared by the
	 * first onResume that shows the keyboard.
	 */
	private View focusedView;
	/**
	 * True when the driver pressed the cash button; saved across recreation, it decides the
	 * payment type, the dialog title and the primary button label.
	 */
	private boolean isHailoCardToCashPayment;
	/**
	 * While true, refreshFareItems writes a tip of 0 instead of the computed tip; set after
	 * accepting the minimum fare and cleared by any fare edit.
	 */
	private boolean ignoreAutoTip;

	private String originalFare; // Meter value before the minimum fare was applied
	private String originalTip; // Tip before the minimum fare was applied

	/**
	 * Random action created when the class loads and passed to the blocking job-info task started
	 * by the recalculate button, so that request's reply goes to jobInfoSwitchReceiver and not to
	 * jobInfoReceiver.
	 */
	private static final String SWITCH_TO_VIRTUAL_METER_BROADCAST = UUID.randomUUID().toString();
	/**
	 * jobInfoReceiver handles regular JOB_INFO broadcasts while the fragment is resumed;
	 * jobInfoSwitchReceiver handles the recalculate-fare reply for as long as the view exists.
	 */
	private BroadcastReceiver jobInfoReceiver = new JobInfoReceiver(false);
	private BroadcastReceiver jobInfoSwitchReceiver = new JobInfoReceiver(true);

	/**
	 * Shared handling of a job-info reply; the flag adds the steps that switch a fixed fare to a
	 * virtual meter.
	 */
	private class JobInfoReceiver extends BroadcastReceiver {

		private boolean switchFixedFareToVirtualMeter;

		public JobInfoReceiver(boolean changeTypeToVirtualMeter) {
			this.switchFixedFareToVirtualMeter = changeTypeToVirtualMeter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 when the broadcast has no error code; only 0 counts as success below.
			int errorCode = intent.getIntExtra("broadcast_error_key", -1);

			if (switchFixedFareToVirtualMeter) {
				DialogUtils.removeWorkingDialog(getActivity());
				// Compute from GPS if no usable server meter was received
				if (errorCode != 0 || Double.isNaN(job.getServerMeter()) || !(job.getServerMeter() > 0d)) {
					// Example: error code 0 with a server meter of 0 or NaN still falls back to
					// the fare computed in the app.
					job.computeInAppFare(app);
				}
				// Hide the button whatever the outcome
				recalculateFareButton.setVisibility(View.GONE);
			}
			// If successful set server meter only if fare is virtual
			if (errorCode == 0 && job.isVirtualMeterJob()) {
				fareLines.get(meterUUID).setValue(job.getServerMeter());
			}
			// Re-applies editability and recomputes the tip and total after the job data changed.
			refreshUi();
		}

	}

	/**
	 * Row key to edit box, in insertion order; also passed to the job to compute the tip, total
	 * and extras.
	 */
	private LinkedHashMap<String, FareEditText> fareLines = new LinkedHashMap<String, FareEditText>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QAA_IDS.put(FareItem.FareItemType.DISPLAY, 300);
		QAA_IDS.put(FareItem.FareItemType.EXTRAS, 310);
		QAA_IDS.put(FareItem.FareItemType.METER, 320);
		QAA_IDS.put(FareItem.FareItemType.TIP, 330);
		QAA_IDS.put(FareItem.FareItemType.TOTAL, 340);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores the card-to-cash choice after recreation; defaults to false.
		if (savedInstanceState != null) {
			isHailoCardToCashPayment = savedInstanceState.getBoolean("hailo_card_to_cash_key",
					false);
		}
		View view = inflater.inflate(R.layout.payment_main_main, container, false);
		job = getCurrentJob();
		// With no current job no views are wired and the host is asked to dismiss, but the
		// inflated layout is still returned.
		if (job == null) {
			notifyFragmentDismissed();
		} else {
			fareItemsLayout = (ViewGroup) view.findViewById(R.id.fare_fragment_fares_container);
			buttonChargeCardAccount = (Button) view.findViewById(R.id.fare_fragment_button_charge_account);
			buttonChargeCash = view.findViewById(R.id.fare_fragment_button_charge_cash);
			inflateUiItems();

			// Payment type 1 is treated as cash here and in settleJob, where it is sent as "cash"
			// rather than "account".
			if (job.isCashEnabled() && job.getPaymentType() == 1) {
				buttonChargeCardAccount.setText(R.string.cash_payment);
			}

			// The cash button is shown only for card jobs that allow card-to-cash and for which
			// isPayWithHailo is false.
			buttonChargeCash.setVisibility((job != null && job.isCardToCashEnabled()
					&& job.isCardJob() && !job.isPayWithHailo()) ? View.VISIBLE : View.GONE);

			// The recalculate button appears only when the switch is enabled and the fixed fare
			// has a virtual meter.
			if (job.isFixedToVirtualSwitchEnabled() && job.isFixedFareWithVirtualMeter()) {
				recalculateFareButton.setVisibility(View.VISIBLE);
			}
			setListeners(view);

			// We should get a server meter
			this.localBroadcastManager.registerReceiver(jobInfoSwitchReceiver, new IntentFilter(SWITCH_TO_VIRTUAL_METER_BROADCAST));
		}

		return view;
	}

	/**
	 * Does nothing when no listener has been set.
	 */
	private void notifyFragmentDismissed() {
		if (listener != null) {
			listener.onFragmentDismissed();
		}
	}

	/**
	 * Builds one row per fare config entry and restores any value the driver entered earlier for
	 * this job, so reopening the screen keeps the input. It also records the meter, tip and total
	 * keys and the meter row's boost button.
	 */
	private void inflateUiItems() {
		final LayoutInflater layoutInflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HashMap<String, FareItem> fareItems = job.getFareScreenConfig();
		final String currencySymbol = I18nManager.getCity().getCurrencySymbol();
		// Values entered so far, kept on the job
		final Map<String, Double> previousValues = job.getLastFareScreenValues();

		// Iterates a HashMap, so the rows appear in the map's iteration order.
		for (final String key : fareItems.keySet()) {
			final FareItem fareLine = fareItems.get(key);
			// Inflated with no parent, then added to fareItemsLayout below.
			View customFareItemLayout = layoutInflater.inflate(R.layout.payment_main_row, null);

			TextView fareLineTitle = (TextView) customFareItemLayout.findViewById(R.id.fare_item_title);
			fareLineTitle.setText(fareLine.getTitle());

			TextView currencyText = (TextView) customFareItemLayout.findViewById(R.id.fare_item_currency_symbol);
			currencyText.setText(currencySymbol);

			final FareEditText fareEditText = (FareEditText) customFareItemLayout.findViewById(R.id.fare_item_edit_box);

			// Tapping anywhere in the row focuses its field, unless refreshFareItems has disabled
			// it.
			customFareItemLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (fareEditText.isEnabled()) {
						fareEditText.requestFocus();
					}
				}
			});

			fareEditText.setMaxValue(fareLine.getMaxValue());
			fareEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Looks the item up by key on each change, so it reads the job's current item.
					FareItem changedItem = job.getFareItem(key);
					// Only meter edits change the charge buttons: both stay disabled while the
					// meter is 0 or less.
					if (changedItem.getType() == FareItem.FareItemType.METER) {
						updateChargeButtonsState(fareEditText);
					}

					// Any manual edit turns the automatic tip back on, undoing the zero tip forced
					// after accepting a minimum fare.
					ignoreAutoTip = false;
					refreshUi();
					// Stores the value on the job's map under the item uuid; row creation reads
					// this same map back.
					previousValues.put(changedItem.getUuid(), fareEditText.getValue());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// Example: a meter of 12.5 entered earlier is restored over the config value; with no
			// earlier entry the config value is used.
			Double previousValue = previousValues.get(fareLine.getUuid());
			fareEditText.setValue(previousValue != null ? previousValue : fareLine.getValue());

			fareItemsLayout.addView(customFareItemLayout);

			// first editable field = where we want screen/keyboard focus
			// (invariably 'Meter' item)
			if (focusedView == null && fareLine.isEditable() && fareLine.getType() == FareItem.FareItemType.METER) {
				fareEditText.requestFocus();
				focusedView = fareEditText;
			}

			fareLines.put(key, fareEditText);

			if (fareLine.getType() == FareItem.FareItemType.TIP) {
				tipUUID = key;
			} else if (fareLine.getType() == FareItem.FareItemType.TOTAL) {
				totalFareUUID = key;
			} else if (fareLine.getType() == FareItem.FareItemType.METER) {
				meterUUID = key;

				// Button to change the fixed fare to a virtual meter fare
				recalculateFareButton = customFareItemLayout.findViewById(R.id.fare_item_boost_button);

				// For virtual meter jobs the server meter replaces any restored or default value.
				if (job.isVirtualMeterJob()) {
					fareEditText.setValue(job.getServerMeter());
				}

				// Sets the first enabled state of both charge buttons from the meter value.
				updateChargeButtonsState(fareEditText);
				updateFareUI(fareLineTitle, currencyText);
			}
		}
	}

	private void updateFareUI(TextView fareTitle, TextView currencyText) {
		// Fixed fares give the meter title and currency symbol the fixed-fare colour; other jobs
		// keep the layout colours.
		if (job.isFixedFare()) {
			int fixedFareColor = getResources().getColor(R.color.fixed_fare_color);
			fareTitle.setTextColor(fixedFareColor);
			currencyText.setTextColor(fixedFareColor);
		}
	}

	private void updateChargeButtonsState(final FareEditText meterEditText) {
		// Example: a meter of 0 disables both the charge and cash buttons; any positive value
		// enables both.
		buttonChargeCardAccount.setEnabled(meterEditText.getValue() > 0); 
		buttonChargeCash.setEnabled(meterEditText.getValue() > 0);

	}

	@Override
	public void onDestroyView() {
		// Matches the registration in onCreateView.
		this.localBroadcastManager.unregisterReceiver(jobInfoSwitchReceiver);

		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard shown in onResume before the view is destroyed.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		super.onDestroyView();
	}

	private void setListeners(View view) {

		buttonChargeCardAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag set here is read by onPaymentClicked and onConfirmPaymentClicked.
				isHailoCardToCashPayment = false;
				onPaymentClicked(false);
			}
		});
		buttonChargeCash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isHailoCardToCashPayment = true;
				onPaymentClicked(false);
			}
		});
		view.findViewById(R.id.fare_fragment_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyFragmentDismissed();
			}
		});

		// Null when the config had no meter row.
		if (recalculateFareButton != null) {
			recalculateFareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtils.showOkCancelDialog(app,
							getActivity().getSupportFragmentManager(),
							R.string.confirm,
							R.string.are_you_sure_recalculate_fare,
							new View.OnClickListener() {
						public void onClick(View v) {
							// jobInfoSwitchReceiver removes this dialog when the reply arrives.
							DialogUtils.showWorkingDialog(getActivity(), R.string.please_wait);
							// Collect a JOB debug event
							SystemEventUtils.sendDebugJobEvent(app, driver.getCurrentJob().getJobId(), "recalculateFareActive"); 
							// Gets SWITCH_TO_VIRTUAL_METER_BROADCAST as its action, so its result
							// reaches jobInfoSwitchReceiver.
							new JobInfoBlockingLastCallTask(app, SWITCH_TO_VIRTUAL_METER_BROADCAST, driver.getDriverId(),
									driver.getCurrentJob().getJobId(), I18nManager.getCity().getCityNameShort()).execute(); 
						};
					}, null, null, true);				                	
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Does nothing if there is no driver or the activity is finishing.
		if (cache.getDriver() != null && !getActivity().isFinishing()) {
			// Reads the current job again because it may have been cancelled while the screen was
			// in the background.
			HailoJob job = getCurrentJob();
			if (job == null) {
				Log.i(TAG, "Job canceled while the driver is in the Fare screen");
				notifyFragmentDismissed();
			} else {
				// Every resume sets the drop-off to the last known location, when there is one.
				updateDropOff();
				refreshUi();
				// Registered here and unregistered in onPause, so regular job-info broadcasts
				// update the screen only while it is resumed.
				localBroadcastManager.registerReceiver(jobInfoReceiver, new IntentFilter(BroadcastActions.JOB_INFO));
				// Job info is requested only for jobs whose meter type is not "virtual".
				if (!"virtual".equals(job.getMeterType())) {
					JobInfoTask jobInfo = new JobInfoTask(app, driver.getDriverId(), job.getJobId(),
							I18nManager.getCity().getCityNameShort());
					TransactionManagerService.scheduleNonBlockingTask(jobInfo, app, true);
				}
				if (focusedView != null) {
					// pop up soft keyboard
					InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT);
					// ensure one-time only
					focusedView = null;
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isRemoving()) {
			buttonChargeCardAccount.setVisibility(View.GONE);
		}
		localBroadcastManager.unregisterReceiver(jobInfoReceiver);
	}

	public void setListener(JobTakingPaymentListener listener) {
		this.listener = listener;
	}

	private void refreshUi() {
		refreshFareItems(job);
	}

	/**
	 * First applies editability to each row, then recomputes tip and total; the tip row is written
	 * before the total is computed from fareLines.
	 */
	private void refreshFareItems(HailoJob job) {

		Resources res = app.getResources();
		for (String key : fareLines.keySet()) {
			FareEditText editText = fareLines.get(key);
			FareItem item = job.getFareItem(key);

			editText.setEnabled(item.isEditable());

			// Read-only rows get a transparent background; a fixed-fare meter gets the fixed-fare
			// colour and other read-only rows get white_90percent.
			if (!item.isEditable()) {
				editText.setBackgroundColor(res.getColor(android.R.color.transparent));

				editText.setTextColor((item.getType() == FareItem.FareItemType.METER && job.isFixedFare())  ?
						res.getColor(R.color.fixed_fare_color) :  res.getColor(R.color.white_90percent));

			}
		}

		// The automatic tip applies only to card jobs that have a tip row.
		if (job.isCardJob() && !TextUtils.isEmpty(tipUUID)) {
			fareLines.get(tipUUID).setValue(ignoreAutoTip ? 0 : job.getComputedTip(fareLines));
		}

		if (!TextUtils.isEmpty(totalFareUUID)) {
			fareLines.get(totalFareUUID).setValue(job.computeTotalFare(fareLines));
		}
	}

	private void updateDropOff() {
		// With no location, the previous drop-off is left unchanged.
		Location lastLocation = app.getHailoLocationClient().getLastLocation();
		if (lastLocation != null) {
			job.setDropOffAddress(new HailoGeocodeAddress(null, lastLocation.getLatitude(), lastLocation
					.getLongitude()));
		}
	}

	/**
	 * Chooses which confirmation dialog to show. ignoreMinFare is true only after the driver
	 * declines the dynamic minimum fare, and it skips both minimum checks.
	 */
	private void onPaymentClicked(boolean ignoreMinFare) {

		double totalFare = getTotal();
		// Example: a job minimum of 8 and a legal minimum of 10 give 10. With a negative job
		// minimum, the city legal minimum is used for isPayWithHailo jobs and the city job minimum
		// for the rest.
		double minFare = (job.getMinFare() >= 0d) ? Math.max(job.getMinFare(), I18nManager.getCity()
				.getMinLegalFare())
				: (job.isPayWithHailo() ? I18nManager.getCity().getMinLegalFare() : I18nManager
						.getCity().getHailoJobMinFare());

		final double meterPlusTip = getMeter() + getTip();

		// Give the opportunity to charge the min fare.
		int title;
		int header;
		int negativeButton;
		boolean confirmButton = true;
		boolean largeConfirmation = false;
		boolean isDynamicMinFare = false;

		// offer to charge the job's minimum fare when meter plus tip is below it
		if (job.getMinFare() > 0 && meterPlusTip < minFare && !ignoreMinFare) {
			totalFare = minFare;
			title = R.string.minimum_fare;
			header = R.string.do_you_wish_to_charge_hailo_min;
			negativeButton = meterPlusTip > I18nManager.getCity().getMinLegalFare() ? R.string.no
					: R.string.edit;
			isDynamicMinFare = true;
		} else if (totalFare < minFare && !ignoreMinFare) {
			totalFare = minFare;
			title = R.string.minimum_fare_warning;
			header = R.string.total_must_be_at_least;
			negativeButton = R.string.edit;
			confirmButton = false;
		} else if (totalFare >= job.getMaxUnverifiedFare() && !job.isFixedFare()) {
			title = R.string.confirm_large_fare;
			header = R.string.enter_amount_in_red_confirm;
			negativeButton = R.string.edit;
			largeConfirmation = true;
		} else {
			title = isHailoCardToCashPayment ? R.string.confirm_cash : R.string.confirm_fare;
			header = R.string.send_receipt_for;
			negativeButton = R.string.edit;
		}

		// Final copies for use inside the anonymous listeners.
		final boolean isDynamicMinFareFinal = isDynamicMinFare;
		final double minFareFinal = minFare;

		ConfirmFareDialogFragment dialogFragment = new ConfirmFareDialogFragment();

		if (confirmButton) {
			dialogFragment.setPrimaryButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Accepting the minimum saves the entered meter and tip as the originals for
					// the settle task, sets the meter to the minimum and the tip to 0, then runs
					// the checks again; meter plus tip now equals the minimum, so the first branch
					// no longer matches.
					if (isDynamicMinFareFinal) {
						originalFare = String.valueOf(getMeter());
						originalTip = String.valueOf(getTip());
						ignoreAutoTip = true;
						fareLines.get(meterUUID).setValue(minFareFinal);
						if (!TextUtils.isEmpty(tipUUID)) {
							fareLines.get(tipUUID).setValue(0);
						}
						refreshUi();
						onPaymentClicked(false);
					} else {
						onConfirmPaymentClicked();
					}
				}
			});
		}
		dialogFragment.setSecondaryButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// decline the minimum fare and go on with the entered fare
				if (isDynamicMinFareFinal && (meterPlusTip > I18nManager.getCity().getMinLegalFare())) {
					onPaymentClicked(true);
				}
			}
		});

		Bundle args = new Bundle();
		args.putInt("extra_title", title);
		args.putInt("extra_header", header);
		if (confirmButton) {
			args.putInt("extra_primary_button",
					isDynamicMinFare ? R.string.yes
							: (isHailoCardToCashPayment ? R.string.cash_received : R.string.confirm));
		}
		args.putInt("extra_secondary_button", negativeButton);
		args.putBoolean("extra_force_keyboard", largeConfirmation);
		args.putBoolean("extra_large_fare_confirmation", largeConfirmation);
		// Both minimum branches show the minimum here; every other branch shows the total row.
		args.putDouble("extra_fare", totalFare);
		dialogFragment.setArguments(args);
		dialogFragment.show(getChildFragmentManager(), "confirm_fare_dialog");
	}

	private void onConfirmPaymentClicked() {
		if (isHailoCardToCashPayment) {
			// Switches the job to cash (type 1) before the database update and the settle.
			job.setPaymentType(1);
			// user switch to cash
			SystemEventUtils.sendDebugJobEvent(app, job.getJobId(), "driverSwitchCardToCash");
		}
		job.scheduleDbUpdate(app);

		// Ends the job before settling if the passenger is still on board.
		sendJobEndIfNeeded(job);

		DialogUtils.showSelfDismissibleIconOkDialog(app,
				getActivity().getSupportFragmentManager(), R.string.payment_complete,
				R.drawable.hud_ok_green, android.R.string.ok, null, false);

		settleJob(job);
	}

	private void sendJobEndIfNeeded(HailoJob job) {
		// Only jobs in the "driver-pob" state are ended here.
		if ("driver-pob".equals(job.getState())) {
			HailoGeocodeAddress dropOffAddress = job.getDropOffAddress();
			// Drop-off fallback order: the job's stored drop-off, then the last known location,
			// then the destination; if all are missing the coordinates are sent as null.
			if (dropOffAddress == null) {
				Location lastLocation = app.getHailoLocationClient().getLastLocation();
				if (lastLocation != null) {
					dropOffAddress = new HailoGeocodeAddress("", lastLocation.getLatitude(),
							lastLocation.getLongitude());
				}
			}
			if (dropOffAddress == null) {
				dropOffAddress = job.getDestinationAddress();
			}

			// The device location and its accuracy are sent apart from the drop-off, as nulls when
			// unknown.
			Location location = app.getHailoLocationClient().getLastLocation();

			TransactionManagerService.scheduleNonBlockingTask(new JobEndTask(app,
					dropOffAddress != null ? String.valueOf(dropOffAddress.getLatitude()) : null,
							dropOffAddress != null ? String.valueOf(dropOffAddress.getLongitude()) : null,
									location != null ? String.valueOf(location.getLatitude()) : null,
											location != null ? String.valueOf(location.getLongitude()) : null, location != null ? String
													.valueOf(location.getAccuracy()) : null, System.currentTimeMillis(), job
													.getJobDbId(), I18nManager.getCity().formatAddressPickupAndDropoff(
															dropOffAddress), I18nManager.getCity().getCityNameShort()), app);
			// Collect a JOB debug event
			SystemEventUtils.sendDebugJobEvent(app, job.getJobId(), "jobEnd");
		}
	}

	/**
	 * Returns 0 when there is no meter row; the tip and total getters work the same way.
	 */
	private double getMeter() {
		return !TextUtils.isEmpty(meterUUID) ? fareLines.get(meterUUID).getValue() : 0;
	}

	private double getTip() {
		return !TextUtils.isEmpty(tipUUID) ? fareLines.get(tipUUID).getValue() : 0;
	}

	private double getTotal() {
		return !TextUtils.isEmpty(totalFareUUID) ? fareLines.get(totalFareUUID).getValue() : 0;
	}

	/**
	 * Sends analytics, adds one to the driver's completed jobs and saves the completion time,
	 * schedules the settle task with meter plus extras as the fare, then notifies the listener.
	 */
	protected void settleJob(HailoJob job) {

		if (job != null) {
			JSONObject properties = new JSONObject();
			try {
				properties.put("Meter value", getMeter());
				if (!TextUtils.isEmpty(tipUUID))
					properties.put("Tip value", fareLines.get(tipUUID).getValue());

				properties.put("Tolls value", job.getTotalExtras(fareLines));

			} catch (JSONException ignore) { }
			MixPanelUtils.sendEvent(app, "Fare Submitted Success", properties);
			MixPanelUtils.incrementNumberOfJobs(app);
			Location location = app.getHailoLocationClient().getLastLocation();

			driver.setCompletedJobs(driver.getCompletedJobs() + 1);
			driver.setLastCompletedJobDate(Calendar.getInstance().getTimeInMillis());
			driver.save(app);

			// originalFare and originalTip stay null unless the dynamic minimum fare was accepted.
			// Example: meter 6.0 and extras 2.0 send the fare "8.0".
			TransactionManagerService.scheduleNonBlockingTask(
					new JobSettleV2Task(app, job.getJobId(), String.valueOf(getMeter()	+ job.getTotalExtras(fareLines)),
							originalFare, String.valueOf(getTip()), originalTip, job.getExtrasValues(fareLines), 
							job.getPaymentType() == 1 ? "cash" : "account",
									location == null ? null : String.valueOf(location.getLatitude()),
											location == null ? null : String.valueOf(location.getLongitude()),
													location == null ? null : String.valueOf(location.getAccuracy()), System
															.currentTimeMillis(), I18nManager.getCity().getSuperUnitMultiplier(), I18nManager
																	.getCity().getCityNameShort(), job.getOrderId()), app);

			job.scheduleDbUpdate(app);
			if (listener != null) {
				listener.onJobSettled();
			}
			// Collect a JOB debug event
			SystemEventUtils.sendDebugJobEvent(app, job.getJobId(), "recordedPayment");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the cash choice is saved here; entered fare values are kept on the job.
		outState.putBoolean("hailo_card_to_cash_key", isHailoCardToCashPayment);
	}

	@Override
	public boolean handleBackKey() {
		boolean ret = false;
		if (listener != null) {
			listener.onFragmentDismissed();
			ret = true;
		}
		return ret;
	}

	@Override
	public int getTopHeight() {
		return 0;
	}

	@Override
	public int getBottomHeight() {
		return 0;
	}

}
