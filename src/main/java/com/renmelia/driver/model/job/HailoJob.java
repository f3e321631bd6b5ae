/*
 * Holds one driver job's booking, fare and lifecycle data, and saves and restores it. The public
 * constructor builds a job from booking data, and fromJson rebuilds one from the string that
 * toJson writes, so the keys on both sides must change together. getContentValuesForUpdate wraps
 * that JSON with a few indexed database columns. The fare methods combine the fareScreenConfig
 * items, keyed by UUID, with values typed on the fare screen and with city rules from I18nManager.
 * nextState acts on the string state: from driver-accept it records arrival, from driver-arrived
 * it starts the journey, and from driver-pob or driver-clear it completes the job or turns new
 * offers on; it saves the job at the end of each call.
 */
package com.renmelia.driver.model.job;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.i18n.City;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.GetDirectionsTask;
import com.renmelia.driver.services.nonblocking_tasks.JobArrivedTask;
import com.renmelia.driver.services.nonblocking_tasks.JobPobTask;
import com.renmelia.driver.ui.FareEditText;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.JobUtils;
import com.renmelia.driver.utils.SystemEventUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object model class representing a Hailo job.
 * 
 */
public class HailoJob {

	private static final String TAG = HailoJob.class.getSimpleName();

	/**
	 * Local database key, separate from the server jobId. The public constructor always creates a
	 * fresh random UUID, and fromJson restores the saved one, so a reloaded job keeps updating the
	 * same row.
	 */
	private String jobDbId;
	private String jobId;
	/**
	 * Written to the "start" database column by getContentValuesForUpdate.
	 */
	private long promisedEtaSec;
	/**
	 * Stays 0 until arrived sets it, in seconds, when the driver reaches the pickup.
	 */
	private long arrivalTimeSec;
	/**
	 * Compared against 2 by isCardJob. Jobs built by fromJson take whatever paymentType the JSON
	 * holds, and 0 if it is missing.
	 */
	private int paymentType = 1;
	private HailoGeocodeAddress pickupAddress;
	private HailoGeocodeAddress dropOffAddress;
	/**
	 * May be NaN. toJson writes NaN as Double.MIN_VALUE, because a JSON object cannot hold NaN,
	 * and fromJson turns that sentinel back into NaN.
	 */
	private double creditAmount;
	private String driverId;
	private String paymentId;
	private String paymentStatus;
	private String orderId;
	private String state;
	private double minFare;
	private HailoGeocodeAddress destinationAddress;
	/**
	 * Starts at 0 in the constructor. Later writes go through setServerMeter, which raises the
	 * value to the city and job minimum fares.
	 */
	private double serverMeter;
	private double baseFareForBlackCar;
	private double perKmForBlackCar;
	private boolean payWithHailoJob;
	private boolean isFixedToVirtualSwitchEnabled;
	private long acceptedJobTimeMillis;
	private boolean isPrebookedJob;
	/** Unix timestamp in seconds of the prebooked pickup time */
	private long prebookPickupTimeSec;
	private String pickupNote;
	private String jobNote;
	/**
	 * Set once nextState has shown the booking fee dialog, so the dialog appears only once per
	 * job. It is written by toJson, so it survives a reload.
	 */
	private boolean wasH4bBookingFeeRemainderDisplayed;
	private String customerPhone;
	private String customerName;
	private boolean convertToFixedFareAllowed;
	private boolean useLastFare;
	private String meterType;
	// Added to the fare
	private double h4bBookingFee;
	private double maxUnverifiedFare;
	/**
	 * Fare screen items keyed by their UUID. A LinkedHashMap keeps insertion order, so getFareItem
	 * returns the first item of a type in that order, and toJson writes the items in the same
	 * order.
	 */
	private LinkedHashMap<String, FareItem> fareScreenConfig = new LinkedHashMap<String, FareItem>();
	/**
	 * Kept in memory only. toJson does not write it, so a job rebuilt by fromJson starts with an
	 * empty map.
	 */
	private Map<String, Double> lastFareScreenValues = new HashMap<String, Double>();
	/** The flight number of the journey */
	private String flightNo;
	/** Optional url for more information about the flight number */
	private String flightNoUrl;
	private boolean showFlightNoUI;

	/** Pick up type */
	private String pickupType;  
	/** Drop off type */
	private String destinationType;

	/**
	 * Callback when the job is completed
	 */
	public interface JobCompletedCallback {

		/**
		 * Called when the job is completed
		 */
		void jobCompleted();
	}

	/**
	 * Used only by fromJson, which fills every field itself.
	 */
	private HailoJob() {
	}

	public HailoJob(
	// @formatter:off
		String _jobId,
		String _orderId,
		long	_promisedEtaSec,
		String _customerPhone,
		int	_paymentType,
		double _minFare,
		HailoGeocodeAddress _pickupAddress,
		HailoGeocodeAddress _destinationAddress,
		String _state,
		String _customerName,
		double _creditAmount,
		String _driverId,
		double	_baseFareForBlackCar,
		double _perKmForBlackCar,
		boolean _payWithHailoJob,
		boolean _isFixedToVirtualSwitchEnabled,
		boolean _isPrebookedJob,
		long _prebookPickupTimeSec,
		String _pickupNote,
		String _jobNote,
		boolean _useLastFare,
		boolean _convertToFixedToVirtualFareAllowed,
		String _meterType,
		LinkedHashMap<String, FareItem> fareScreenConfig,
		double maxUnverifiedFare,
		String _flightNo,
		String _flightNoUrl,
		String _pickupType,
		String _destinationType,
		boolean _showFlightNoUI,
		double h4bBookingFee
		// @formatter:on
	) {
		// Fields not listed here, such as dropOffAddress, arrivalTimeSec, paymentId and
		// acceptedJobTimeMillis, keep their defaults until their setters are called.
		this.jobId = _jobId;
		this.promisedEtaSec = _promisedEtaSec;
		this.paymentType = _paymentType;
		this.pickupAddress = _pickupAddress;
		this.creditAmount = _creditAmount;
		this.driverId = _driverId;
		// Every construction creates a new database id, so building a job twice from the same
		// server data gives two distinct local records.
		this.jobDbId = getUniqueJobDbId();
		this.orderId = _orderId;
		this.customerPhone = _customerPhone;		
		this.state = _state;
		this.customerName = _customerName;
		this.minFare = _minFare;
		this.destinationAddress = _destinationAddress;
		this.serverMeter = 0;
		this.baseFareForBlackCar = _baseFareForBlackCar;
		this.perKmForBlackCar = _perKmForBlackCar;
		this.payWithHailoJob = _payWithHailoJob;
		this.isFixedToVirtualSwitchEnabled = _isFixedToVirtualSwitchEnabled;
		this.isPrebookedJob = _isPrebookedJob;
		this.prebookPickupTimeSec = _prebookPickupTimeSec;
		this.pickupNote = _pickupNote;
		this.jobNote = _jobNote;
		this.convertToFixedFareAllowed = _convertToFixedToVirtualFareAllowed;
		this.useLastFare = _useLastFare;
		this.meterType = _meterType;
		this.fareScreenConfig = fareScreenConfig;
		this.maxUnverifiedFare = maxUnverifiedFare;
		// Trimming means a flight number of only spaces becomes empty, and hasFlightNo then
		// reports false.
		this.flightNo = _flightNo != null ? _flightNo.trim() : null;
		this.flightNoUrl = _flightNoUrl;
		this.pickupType = _pickupType;
		this.destinationType = _destinationType;
		this.showFlightNoUI = _showFlightNoUI;
		this.h4bBookingFee = h4bBookingFee;
	}

	/**
	 * Convert the object to a JSON String.
	 * 
	 * @return A string of JSON serialized data.
	 */
	public String toJson() throws JSONException {

		final JSONObject json = new JSONObject();

		// The core identity and payment fields go into a nested object that is stored as a string,
		// not as a JSON object. fromJson parses that string a second time, and returns null when
		// it is missing.
		final JSONObject jsonBaseClassFields = new JSONObject();
		jsonBaseClassFields.put("jobDbId", jobDbId);
		jsonBaseClassFields.put("jobId", jobId);
		jsonBaseClassFields.put("promisedEtaSec", promisedEtaSec);
		jsonBaseClassFields.put("arrivalTimeSec", arrivalTimeSec);
		jsonBaseClassFields.put("paymentType", paymentType);
		if (pickupAddress != null) {
			jsonBaseClassFields.put("pickupAddress", pickupAddress.toJson());
		}
		if (dropOffAddress != null) {
			jsonBaseClassFields.put("dropOffAddress", dropOffAddress.toJson());
		}
		// Double.MIN_VALUE stands in for NaN, because JSONObject.put rejects NaN with a
		// JSONException. The same replacement is made for minFare and meter below.
		jsonBaseClassFields.put("creditAmount", !Double.isNaN(creditAmount) ? creditAmount : Double.MIN_VALUE);
		jsonBaseClassFields.put("driverId", driverId);
		jsonBaseClassFields.put("paymentId", paymentId);
		jsonBaseClassFields.put("paymentStatus", paymentStatus);
		json.put("baseClassFields", jsonBaseClassFields.toString());

		json.put("orderId", orderId);
		json.put("customerPhone", customerPhone);
		json.put("state", state);
		json.put("customerName", customerName);
		json.put("minFare", !Double.isNaN(minFare) ? minFare : Double.MIN_VALUE);
		if (destinationAddress != null) {
			json.put("destinationAddress", destinationAddress.toJson());
		}
		json.put("meter", !Double.isNaN(serverMeter) ? serverMeter : Double.MIN_VALUE);
		json.put("base_fare_for_black_car", baseFareForBlackCar);
		json.put("per_km_for_black_car", perKmForBlackCar);
		json.put("pay_with_hailo_job", payWithHailoJob);
		json.put("is_fixed_to_virtual_switch_enabled", isFixedToVirtualSwitchEnabled);
		json.put("accepted_job_time_millis_key", acceptedJobTimeMillis);
		// The key ends with a space. fromJson reads the same spelled key, so both strings must
		// stay identical.
		json.put("is_prebooked_job ", isPrebookedJob);
		json.put("prebook_pickup_time", prebookPickupTimeSec);
		json.put("pickup_note", pickupNote);
		json.put("job_note", jobNote);
		json.put("use_last_fare", useLastFare);
		json.put("meter_type", meterType);
		json.put("convert_to_fixed_fare_allowed", convertToFixedFareAllowed);

		// Each item is serialized through its own toJson. fromJson casts each array element to
		// String, so the element put here must be a string for a saved job to load again.
		JSONArray fareScreenConfigJson = new JSONArray();
		for (String key : fareScreenConfig.keySet()) {
			fareScreenConfigJson.put(fareScreenConfig.get(key).toJson());
		}
		json.put("fare_screen_config", fareScreenConfigJson);
		json.put("max_unverified_fare", maxUnverifiedFare);
		json.put("flight_no", flightNo);
		json.put("flight_no_url", flightNoUrl);
		json.put("pickup_type", pickupType);
		json.put("destination_type", destinationType);
		json.put("show_flight_no_ui", showFlightNoUI);
		json.put("h4b_booking_fee", h4bBookingFee);
		json.put("h4b_booking_fee_remainder_displayed", wasH4bBookingFeeRemainderDisplayed);
		return json.toString();
	}

	/**
	 * Generate a HailoJob object from a JSONObject String.
	 * 
	 * @param _serializedString
	 *           A JSONObject String of serialized data
	 * 
	 * @return A HailoJob object generated from the serialized String.
	 * 
	 * @throws JSONException
	 */
	public static HailoJob fromJson(final String _serializedString) throws JSONException {
		// A null string gives a null job, not an exception. Malformed JSON still throws
		// JSONException from the JSONObject constructor.
		return _serializedString == null ? null : fromJson(new JSONObject(_serializedString));
	}

	/**
	 * Generate a HailoJob object from a JSONObject.
	 * 
	 * @param _json
	 *           A JSONObject of serialized data
	 * 
	 * @return A HailoJob object generated from the serialized JSONObject
	 * 
	 * @throws JSONException
	 */
	public static HailoJob fromJson(JSONObject _json) throws JSONException {
		HailoJob ret = null;

		// deserialize all the fields
		if (_json != null) {
			ret = new HailoJob();
			
			// Without the nested baseClassFields string, the object is not treated as a saved job
			// and the method returns null. The object created just above is discarded.
			String serializedBaseClassFields = _json.optString("baseClassFields", null);
			if (TextUtils.isEmpty(serializedBaseClassFields)) {
				ret = null;
			} else {

				JSONObject jsonBaseClassFields = new JSONObject(serializedBaseClassFields);
				ret.jobDbId = jsonBaseClassFields.optString("jobDbId", null);
				ret.jobId = jsonBaseClassFields.optString("jobId", null);
				ret.promisedEtaSec = jsonBaseClassFields.optLong("promisedEtaSec");
				ret.arrivalTimeSec = jsonBaseClassFields.optLong("arrivalTimeSec");
				// optInt gives 0 when the key is missing, so an old record loses the default
				// paymentType of 1.
				ret.paymentType = jsonBaseClassFields.optInt("paymentType");
				ret.pickupAddress = HailoGeocodeAddress.fromJson(jsonBaseClassFields.optString("pickupAddress"));
				ret.dropOffAddress = HailoGeocodeAddress.fromJson(jsonBaseClassFields.optString("dropOffAddress"));
				ret.creditAmount = jsonBaseClassFields.optDouble("creditAmount", Double.NaN);
				// Reverses the sentinel written by toJson. For example, a stored 4.9E-324 becomes
				// NaN again, so callers see "no credit amount" rather than a tiny positive amount.
				if (ret.creditAmount == Double.MIN_VALUE) {
					ret.creditAmount = Double.NaN;
				}
				ret.driverId = jsonBaseClassFields.optString("driverId", null);
				ret.paymentId = jsonBaseClassFields.optString("paymentId", null);
				ret.paymentStatus = jsonBaseClassFields.optString("paymentStatus", null);

				ret.orderId = _json.optString("orderId", null);
				ret.customerPhone = _json.optString("customerPhone", null);
				ret.state = _json.optString("state", null);
				ret.customerName = _json.optString("customerName", null);
				// A missing key gives NaN. A stored MIN_VALUE sentinel stays as it is here, unlike
				// creditAmount and meter.
				ret.minFare = _json.optDouble("minFare", Double.NaN);
				ret.destinationAddress = HailoGeocodeAddress.fromJson(_json.optString("destinationAddress", null));
				ret.serverMeter = _json.optDouble("meter", Double.NaN);
				if (ret.serverMeter == Double.MIN_VALUE) {
					ret.serverMeter = Double.NaN;
				}
				ret.baseFareForBlackCar = _json.optDouble("base_fare_for_black_car", 0d);
				ret.perKmForBlackCar = _json.optDouble("per_km_for_black_car", 0d);
				ret.payWithHailoJob = _json.optBoolean("pay_with_hailo_job", false);
				ret.isFixedToVirtualSwitchEnabled = _json.optBoolean("is_fixed_to_virtual_switch_enabled", false);
				ret.acceptedJobTimeMillis = _json.optLong("accepted_job_time_millis_key", 0);
				// Uses the same trailing-space key as toJson.
				ret.isPrebookedJob = _json.optBoolean("is_prebooked_job ", false);
				ret.prebookPickupTimeSec = _json.optLong("prebook_pickup_time", 0);
				// optString without a fallback gives an empty string, not null, when the note is
				// absent. The same holds for job_note.
				ret.pickupNote = _json.optString("pickup_note");
				ret.jobNote = _json.optString("job_note");
				ret.useLastFare = _json.optBoolean("use_last_fare", false);
				ret.convertToFixedFareAllowed = _json.optBoolean("convert_to_fixed_fare_allowed", false);
				// The fallback matches neither "fixed" nor "virtual", so
				// isFixedFareWithVirtualMeter and isVirtualMeterJob both report false for such
				// records.
				ret.meterType = _json.optString("meter_type", "unknown_job_type");
				// The one-argument optDouble gives NaN when the key is missing.
				ret.maxUnverifiedFare = _json.optDouble("max_unverified_fare");
				JSONArray fareScreenConfigJson = _json.optJSONArray("fare_screen_config");
				if (fareScreenConfigJson != null) {
					for (int i = 0; i < fareScreenConfigJson.length(); i++) {
						// The cast throws ClassCastException if an element is not a string. Items
						// are re-keyed by their own UUID, so two items with the same UUID leave
						// only the last one.
						FareItem item = FareItem.fromJson(new JSONObject((String) fareScreenConfigJson.get(i)));
						ret.fareScreenConfig.put(item.getUuid(), item);
					}
				}
				
				ret.flightNo = _json.optString("flight_no", null);
				ret.flightNoUrl = _json.optString("flight_no_url", null);
				ret.pickupType = _json.optString("pickup_type", null);
				ret.destinationType = _json.optString("destination_type", null);
				ret.showFlightNoUI = _json.optBoolean("show_flight_no_ui", false);
				ret.h4bBookingFee = _json.optDouble("h4b_booking_fee", 0d);
				ret.wasH4bBookingFeeRemainderDisplayed = _json.optBoolean("h4b_booking_fee_remainder_displayed", false);
			}
		}

		return ret;
	}

	/**
	 * @return the orderId
	 */
	public String getOrderId() {
		return orderId;
	}

	/**
	 * @return the customer phone number
	 */
	public String getCustomerPhone() {
		return customerPhone;
	}

	/**
	 * @param customerPhone
	 *           the customerPhone to set
	 */
	public void setCustomerPhone(String customerPhone) {
		this.customerPhone = customerPhone;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	public boolean isFixedToVirtualSwitchEnabled() {
		return isFixedToVirtualSwitchEnabled;
	}

	public String getMixpanelState() {
		// Maps the three active server states to analytics labels; any other state, including
		// null, gives "Undefined".
		return "driver-accept".equals(state) ? "Running" : "driver-arrived".equals(state) ? "Waiting"
			: "driver-pob".equals(state) ? "POB" : "Undefined";
	}

	public boolean isAccepted() {
		return "driver-accept".equals(state);
	}

	public boolean isWaitingForPassenger() {
		return "driver-arrived".equals(state);
	}

	public boolean isRunning() {
		return "driver-pob".equals(state);
	}

	/**
	 * @param state
	 *           the state to set
	 */
	public void setState(final String state) {
		this.state = state;
	}

	/**
	 * @return the customerName
	 */
	public String getCustomerName() {
		return customerName;
	}

	/**
	 * @param customerName
	 *           the customerName to set
	 */
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	/**
	 * @return the base fare for black cars
	 */
	public double getBaseFareForBlackCar() {
		return baseFareForBlackCar;
	}

	/**
	 * @return the per km for black car
	 */
	public double getPerKmForBlackCar() {
		return perKmForBlackCar;
	}

	public boolean isPayWithHailo() {
		return payWithHailoJob;
	}

	public boolean isUseLastFare() {
		return useLastFare;
	}

	public boolean isConvertToFixedFareAllowed() {
		return convertToFixedFareAllowed;
	}

	/**
	 * Ignored for non-card jobs and for configs with no TIP item. The value is a percentage, which
	 * getComputedTip later divides by 100.
	 */
	public void setAutoTip(double tipInPercents) {
		if (isCardJob()) {
			FareItem autoTip = getTipItem();
			if (autoTip != null) {
				autoTip.setValue(tipInPercents);
			}
		}
	}

	/**
	 * Returns 0.0 when the config has no TIP item, so getComputedTip then gives a zero tip.
	 */
	public double getAutoTip() {
		FareItem autoTip = getTipItem();
		return autoTip != null ? autoTip.getValue() : 0.0;
	}

	private FareItem getTipItem() {
		return getFareItem(FareItem.FareItemType.TIP);
	}

	public FareItem getMeterItem() {
		return getFareItem(FareItem.FareItemType.METER);
	}

	/**
	 * Linear scan in insertion order that returns the first item of the type, or null if none
	 * matches. The item variable is overwritten on each step and never read after the loop.
	 */
	private FareItem getFareItem(FareItem.FareItemType fareType) {
		FareItem item = null;
		for (String key : fareScreenConfig.keySet()) {
			item = fareScreenConfig.get(key);
			if (item.getType() == fareType) {
				return item;
			}
		}
		return null;
	}

	public FareItem getFareItem(String uuid) {
		return fareScreenConfig.get(uuid);
	}

	/**
	 * A fixed fare is recorded by making the meter item read-only, which is the flag isFixedFare
	 * reads back. With no METER item in the config, nothing changes.
	 */
	public void setFixedFare(double fixedFare) {
		FareItem meterItem = getMeterItem();
		if (meterItem != null) {
			meterItem.setValue(fixedFare);
			meterItem.setEditable(false);
		}
	}

	/**
	 * Reports fixed only when a METER item exists and is not editable.
	 */
	public boolean isFixedFare() {
		FareItem meterItem = getMeterItem();
		if (meterItem != null) {
			return !meterItem.isEditable();
		} else {
			return false;
		}
	}

	public boolean isFixedFareWithVirtualMeter() {
		// Both meter checks also require a positive per-km rate, so a "fixed" job with a zero rate
		// gives false.
		return "fixed".equals(meterType) && perKmForBlackCar > 0;
	}

	public boolean isVirtualMeterJob() {
		return "virtual".equals(meterType) && perKmForBlackCar > 0;
	}

	/**
	 * Computes the total tip for a card job.
	 * 
	 * @param currentValues
	 * @return -- the given tip
	 */
	public double getComputedTip(LinkedHashMap<String, FareEditText> currentValues) {
		// Get the sum of all the fares selected for tip
		double tipSum = 0;
		// Every key in currentValues must exist in fareScreenConfig. An unknown key gives a null
		// config and a NullPointerException on getType.
		for (String key : currentValues.keySet()) {
			FareItem currentConfig = fareScreenConfig.get(key);
			if (currentConfig.getType() != FareItem.FareItemType.TIP
				&& currentConfig.getType() != FareItem.FareItemType.TOTAL && currentConfig.isAddToTip()) {
				tipSum += currentValues.get(key).getValue();
			}
		}
		// Converts to the city's smallest unit, applies the percentage, clamps below at 0 and
		// rounds with rint, which rounds halves to even. For example, with a multiplier of 100,
		// tipSum 20 and tip 12.5, 100 * 20 * 12.5 / 100 gives 250, and getMoneyFromCents converts
		// that back.
		City city = I18nManager.getCity();
		return city.getMoneyFromCents(Math.rint(Math.max(0, city.getSuperUnitMultiplier() * tipSum * getAutoTip()
			/ 100)));
	}

	/**
	 * Computes the sum of the extras
	 * 
	 * @param currentValues
	 * @return the sum of the extras
	 */
	public double getTotalExtras(LinkedHashMap<String, FareEditText> currentValues) {
		// Get the sum of all the extras
		double extrasSum = 0;
		// Sums only EXTRAS items. Keys missing from fareScreenConfig throw, as in getComputedTip.
		for (String key : currentValues.keySet()) {
			final FareItem currentConfig = fareScreenConfig.get(key);
			if (currentConfig.getType() == FareItem.FareItemType.EXTRAS) {
				extrasSum += currentValues.get(key).getValue();
			}
		}
		return extrasSum;
	}

	/**
	 * Returns all the extras values which have a server key
	 * 
	 * @param currentValues
	 * @return the extras values by server key
	 */
	public Map<String, String> getExtrasValues(LinkedHashMap<String, FareEditText> currentValues) {
		Map<String, String> extrasValues = new HashMap<String, String>();
		// Extras without a server key are left out. Values are sent as String.valueOf of the
		// double, for example "2.5".
		for (String key : currentValues.keySet()) {
			final FareItem currentConfig = fareScreenConfig.get(key);
			if (currentConfig.getType() == FareItem.FareItemType.EXTRAS
				&& !TextUtils.isEmpty(currentConfig.getServerKey())) {
				extrasValues.put(currentConfig.getServerKey(), String.valueOf(currentValues.get(key).getValue()));
			}
		}
		return extrasValues;
	}

	/**
	 * Skips the TOTAL item so the total is not added to itself. Each value is converted to cents
	 * before summing, and the sum is converted back once at the end.
	 */
	public double computeTotalFare(Map<String, FareEditText> currentValues) {
		// Compute the total fare
		double totalFare = 0;
		City city = I18nManager.getCity();
		for (String key : currentValues.keySet()) {
			if (fareScreenConfig.get(key).getType() != FareItem.FareItemType.TOTAL) {
				totalFare += city.getMoneyInCents(currentValues.get(key).getValue());
			}
		}
		return city.getMoneyFromCents(totalFare);
	}

	/**
	 * @return the destinationAddress
	 */
	public HailoGeocodeAddress getDestinationAddress() {
		return destinationAddress;
	}

	public boolean hasDestination() {
		// A destination object without an address counts as no destination.
		return destinationAddress != null && destinationAddress.hasAddress();
	}

	/**
	 * @param _destinationAddress
	 *           the destinationAddress to set
	 */
	public void setDestinationAddress(HailoGeocodeAddress _destinationAddress) {
		this.destinationAddress = _destinationAddress;
	}

	/**
	 * @return the minFare
	 */
	public double getMinFare() {
		return minFare;
	}

	/**
	 * @return the serverMeter
	 */
	public double getServerMeter() {
		return serverMeter;
	}

	/**
	 * @param serverMeter
	 *           the serverMeter to set
	 */
	public void setServerMeter(double serverMeter) {		
		// Clamps the meter to at least the larger of the city and job minimum fares. For example,
		// a 8.0 reading with a city minimum of 10 and a job minimum of 12 is stored as 12.
		this.serverMeter = Math.max(serverMeter, Math.max(I18nManager.getCity().getHailoJobMinFare(), getMinFare()));
	}

	public void setAcceptedJobTimeMillis(long _acceptedJobTimeMillis) {
		acceptedJobTimeMillis = _acceptedJobTimeMillis;

	}

	/**
	 * Return the values for database update.
	 * 
	 * @return The ContentValues object that can be used for an update.
	 */
	public ContentValues getContentValuesForUpdate() {
		// The indexed columns duplicate fields that are also inside "params", so queries can
		// filter without parsing the JSON.
		ContentValues initialValues = new ContentValues();
		initialValues.put("internal_id", getJobDbId());
		initialValues.put("start", getPromisedEtaSec());
		initialValues.put("payment_type", getPaymentType());
		initialValues.put("driver_id", getDriverId());
		initialValues.put("payment_status", getPaymentStatus());
		initialValues.put("job_id", getJobId());

		// If serialization fails, the error is logged and "params" is left out, but the other
		// columns are still returned.
		try {
			initialValues.put("params", toJson());
		} catch (JSONException je) {
			Log.e(TAG, "Unable to save the job", je);
		}

		initialValues.put("state", getState());

		return initialValues;
	}

	/**
	 * Generate a random unique Job database ID.
	 * 
	 */
	public static String getUniqueJobDbId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Does nothing without a known location. pickupAddress must be non-null when a location is
	 * given.
	 */
	public void getPickupDirections(final HailoDriverApplication app, final Location lastKnownLocation) {
		// get directions from current position
		if (lastKnownLocation != null) {
			// Routes from the driver's current position to the pickup, and passes true as the
			// third argument to scheduleNonBlockingTask.
			TransactionManagerService.scheduleNonBlockingTask(
				new GetDirectionsTask(app, jobId, 
						lastKnownLocation.getLatitude(), 
						lastKnownLocation.getLongitude(), 
						pickupAddress.getLatitude(),
						pickupAddress.getLongitude()), 
					app, true);
		}
	}

	/**
	 * @return the jobDbId
	 */
	public String getJobDbId() {
		return jobDbId;
	}

	/**
	 * @return the jobId
	 */
	public String getJobId() {
		return jobId;
	}

	/**
	 * @return the promisedEtaSec
	 */
	public long getPromisedEtaSec() {
		return promisedEtaSec;
	}

	/**
	 * @return the paymentType
	 */
	public int getPaymentType() {
		return paymentType;
	}
	
	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	/**
	 * @return the pickupAddress
	 */
	public HailoGeocodeAddress getPickupAddress() {
		return pickupAddress;
	}

	/**
	 * @return the arrivalTimeSec
	 */
	public long getArrivalTimeSec() {
		return arrivalTimeSec;
	}

	/**
	 * Set the arrival time.
	 * 
	 * @param arrivalTimeSec
	 *           The Unix timestamp in seconds.
	 */
	public void setArrivalTimeSec(long arrivalTimeSec) {
		this.arrivalTimeSec = arrivalTimeSec;
	}

	/**
	 * @return the creditAmount
	 */
	public double getCreditAmount() {
		return creditAmount;
	}

	/**
	 * @return the dropOffAddress
	 */
	public HailoGeocodeAddress getDropOffAddress() {
		return dropOffAddress;
	}

	/**
	 * @param dropOffAddress
	 *           the dropOffAddress to set
	 */
	public void setDropOffAddress(HailoGeocodeAddress dropOffAddress) {
		this.dropOffAddress = dropOffAddress;
	}

	/**
	 * @return the driverId
	 */
	public String getDriverId() {
		return driverId;
	}

	/**
	 * @param paymentId
	 *           the paymentId to set
	 */
	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	/**
	 * @param paymentStatus
	 *           the paymentStatus to set
	 */
	public void setPaymentStatus(String paymentStatus) {
		this.paymentStatus = paymentStatus;
	}

	/**
	 * @return the paymentStatus
	 */
	public String getPaymentStatus() {
		return paymentStatus;
	}

	/**
	 * Generate a human readable string representation of the object.
	 * 
	 * @return A string representation of the object.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();

		// add all fields to a single string
		str.append("jobDbId = ").append(jobDbId).append(" jobId = ").append(jobId);
		str.append(" promisedEtaSec = ").append(promisedEtaSec);
		str.append(" arrivalTimeSec = ").append(arrivalTimeSec);
		str.append(" paymentType = ").append(paymentType);
		str.append(" pickupAddress = ").append(pickupAddress);
		str.append(" dropOffAddress = ").append(dropOffAddress);
		str.append(" creditAmount = ").append(creditAmount);
		str.append(" driverId = ").append(driverId);
		str.append(" paymentId = ").append(paymentId);
		str.append(" paymentStatus = ").append(paymentStatus);
		str.append(" orderId = ").append(orderId);
		str.append(" state = ").append(state);
		str.append(" minFare = ").append(minFare);
		str.append(" destinationAddress = ").append(destinationAddress);
		str.append(" serverMeter = ").append(serverMeter);
		str.append(" baseFareForBlackCars = ").append(baseFareForBlackCar);
		str.append(" perKmForBlackCar = ").append(perKmForBlackCar);
		str.append(" isFixedToVirtualSwitchEnabled = ").append(isFixedToVirtualSwitchEnabled);
		str.append(" acceptedJobTimeMillis = ").append(acceptedJobTimeMillis);
		str.append(" useLastFare=").append(useLastFare);
		for (String key : fareScreenConfig.keySet()) {
			str.append(" ").append(fareScreenConfig.get(key));
		}
		str.append(" max unverified fare=").append(maxUnverifiedFare);
		str.append(" booking fee=").append(h4bBookingFee);
		return str.toString();
	}

	/**
	 * Update the state of the job in the db.
	 * 
	 * @param app
	 */
	public void scheduleDbUpdate(final HailoDriverApplication app) {
		// Runs the update immediately through the jobs database helper, keyed by jobDbId.
		app.getJobsDbHelper().updateByJobDbId(this);
	}

	public boolean isCashEnabled() {
		// A NaN credit amount fails the <= 0 test, so cash stays disabled for such jobs.
		return getCreditAmount() <= 0 && I18nManager.getCity().isHailoCashJobsEnabled();
	}

	public boolean isCardToCashEnabled() {
		// Requires cash to be enabled for the job before the city's card-to-cash setting is
		// checked.
		return isCashEnabled() && I18nManager.getCity().isCardToCashEnabled();
	}

	public boolean isCardJob() {
		return paymentType == 2;
	}

	public void computeInAppFare(HailoDriverApplication app) {
		// With no last location, distance[0] stays 0, so the fare becomes just the base fare
		// raised to the minimums.
		final Location location = app.getHailoLocationClient().getLastLocation();
		float distance[] = new float[1];
		// Compute the distance from the pickup to the current location
		if (location != null) {
			Location.distanceBetween(getPickupAddress().getLatitude(), getPickupAddress().getLongitude(),
				location.getLatitude(), location.getLongitude(), distance);
		}

		// Converts metres to kilometres with 0.001, then applies the 1.25 factor and the per-km
		// rate. For example, 4000 m with a base of 3 and a rate of 2 gives 3 + 4000 * 0.001 * 1.25
		// * 2 = 13, before the minimum fares are applied.
		double appFare = Math.max(getMinFare(), Math.max(I18nManager.getCity().getHailoJobMinFare(),
			getBaseFareForBlackCar() + distance[0] * 0.001 * 1.25 * getPerKmForBlackCar()));
		// With useLastFare the computed fare replaces the meter. Otherwise the meter never goes
		// down. setServerMeter applies the minimums a second time.
		setServerMeter(useLastFare ? appFare : Math.max(appFare, getServerMeter()));
		// Sent on every call, since this computation is the path used when the server fare could
		// not be fetched.
		MixPanelUtils.sendEvent(app, "Fetch Calculated Fare Failed",
			MixPanelUtils.getMixPanelFailedMeterCallParams(app, this, appFare));
	}

	/**
	 * Moves the job to its next state and triggers the matching calls.
	 */
	@SuppressLint("StringFormatMatches")
	public void nextState(final BaseActivity activity, final Handler timerHandler, final JobCompletedCallback callback) {
		// The driver id and location are read once and passed to arrived and startJourney. The
		// location may be null, and those methods then send null coordinates.
		HailoDriverApplication app = (HailoDriverApplication) activity.getApplicationContext();

		final Location location = app.getHailoLocationClient().getLastLocation();
		final String driverId = app.getCache().getDriver().getDriverId();

		if (isAccepted()) {
			// arrived sets the state to driver-arrived, so the next call to nextState takes the
			// waiting branch.
			arrived(app, location, driverId);

			// Start the timer
			Message.obtain(timerHandler, 1).sendToTarget();
		} else if (isWaitingForPassenger()) {
			// Warn the driver about the booking fee
			if (!wasH4bBookingFeeRemainderDisplayed && hasH4bBookingFee()) {
				wasH4bBookingFeeRemainderDisplayed = true;
				// Saves the driver right after setting the flag. The job itself, including the
				// flag, is saved by scheduleDbUpdate at the end of this method.
				app.getCache().getDriver().save(app);
				// A fixed fare gets an information dialog; a metered fare gets a dialog asking the
				// driver to confirm the fee was added to the meter.
				if (isFixedFare()) {
					DialogUtils.showOkDialog(activity, activity.getSupportFragmentManager(),
						R.string.booking_fee,
						activity.getString(R.string.an_additional_currency_amount_has_been_added_fixed, 
							I18nManager.getCity().getCurrencySymbol(),
							com.renmelia.driver.utils.TextUtils.formatAmount(h4bBookingFee)), 
						null, null,
						false);
				} else {
					DialogUtils.showOneButtonDialog(activity.getSupportFragmentManager(), app
						.getString(R.string.booking_fee), app.getString(R.string.have_you_added_amount_meter, 
								I18nManager.getCity().getCurrencySymbol(),
								com.renmelia.driver.utils.TextUtils.formatAmount(h4bBookingFee)),
							app.getString(R.string.yes_amount_added,
								I18nManager.getCity().getCurrencySymbol(),
								com.renmelia.driver.utils.TextUtils.formatAmount(h4bBookingFee)), null,
						null, false);
				}
			} else {		
				startJourney(app, location, driverId);
			}
		} else if ("driver-pob".equals(getState()) || "driver-clear".equals(getState())) {
			String autoRejectOffersReason = app.getPreferences().getAutoRejectOffersReason();

			// The job completes when no auto-reject reason is set, when the reason is
			// "in_payment", when the city has soon-to-clear disabled, or when the driver already
			// has a next job. The callback must be non-null on this path.
			if (TextUtils.isEmpty(autoRejectOffersReason) || "in_payment".equals(autoRejectOffersReason) 
					|| !I18nManager.getCity().isEnabledSoonToClear() || app.getCache().getDriver().hasNextJob()) {
				callback.jobCompleted();
			} else {
				// Otherwise the job stays open and the driver goes back on for new offers.
				// undoSoonToClear reverses this.
				JobUtils.onHailoJobsOn(app, true);
				SystemEventUtils.sendDebugJobEvent(app, getJobId(), "soonToClear");
			}
		}
		// Runs after every branch, and also when the state matched none of them.
		scheduleDbUpdate(app);
	}

	public void undoSoonToClear(HailoDriverApplication app) {
		// Turns offers off with the reason "driver_on_job" and puts the job back into driver-pob,
		// the state nextState treats as running. The job is not saved here.
		JobUtils.onHailoJobsOff(app, "driver_on_job", true);
		setState("driver-pob");
	}

	private void startJourney(final HailoDriverApplication app, final Location location, final String driverId) {
		// Each coordinate and the accuracy are sent as strings, or null when no location is known.
		// The timestamp is in milliseconds. This method does not change the local state.
		TransactionManagerService.scheduleNonBlockingTask(
			new JobPobTask(app, driverId, getJobId(), location != null ? String.valueOf(location.getLatitude())
				: null, location != null ? String.valueOf(location.getLongitude()) : null, location != null ? String
				.valueOf(location.getAccuracy()) : null, System.currentTimeMillis(), I18nManager.getCity().getCityNameShort()), app);
		SystemEventUtils.sendDebugJobEvent(app, getJobId(), "phonePobState");
	}

	private void arrived(final HailoDriverApplication app, final Location location, final String driverId) {
		setState("driver-arrived");
		// The arrival time is stored in seconds, while the server task below gets the time in
		// milliseconds.
		setArrivalTimeSec(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

		// Get directions to the drop off location
		getDirections(app, location, getDestinationAddress());

		JobArrivedTask jobArrivedTask = new JobArrivedTask(app, 
				driverId, 
				getJobId(), 
				location == null ? null : String.valueOf(location.getLatitude()),
				location == null ? null : String.valueOf(location.getLongitude()),
				location != null ? String.valueOf(location.getAccuracy()) : null, 
				System.currentTimeMillis(), 
				I18nManager.getCity().getCityNameShort());
		// The arrived task runs after the local state has changed, so the new state is already set
		// before the server answers.
		TransactionManagerService.scheduleNonBlockingTask(jobArrivedTask, app);
		SystemEventUtils.sendDebugJobEvent(app, getJobId(), "phoneArrivedState");
		// Saves the driver here; the job row is written by the scheduleDbUpdate call at the end of
		// nextState.
		app.getCache().getDriver().save(app);
	}

	public void getDirections(final HailoDriverApplication app, final Location location, final HailoGeocodeAddress destination) {
		// get directions from current position
		// Also, check if the driver wants to know the route before proceeding
		// with the ride
		if (destination != null && destination.hasAddress() && location != null
			&& app.getCache().getDriver().isShowRoutePreview()) {
			GetDirectionsTask getDirectionsTask = new GetDirectionsTask(app, 
					getJobId(), location.getLatitude(),
					location.getLongitude(), 
					destination.getLatitude(), 
					destination.getLongitude());
			TransactionManagerService.scheduleNonBlockingTask(getDirectionsTask, app, true);
		}
	}

	/**
	 * Returns the order id of the given job, or null if there is no job.
	 * 
	 */
	public static String getOrderId(HailoJob job) {
		return job != null ? job.getOrderId() : null;
	}

	/**
	 * Determine if the job is a prebooking one.
	 * 
	 * @return True if the job is a prebooking one false otherwise.
	 */
	public boolean isPrebookedJob() {
		// A job counts as prebooked if either the flag is set or a pickup time above 0 was given.
		return isPrebookedJob || prebookPickupTimeSec > 0;
	}

	/**
	 * Unix timestamp in seconds of the prebooked pickup time
	 */
	public long getPrebookPickupTimeSec() {
		return prebookPickupTimeSec;
	}

	/**
	 * @return the pickupNote
	 */
	public String getPickupNote() {
		return pickupNote;
	}

	public String getJobNote() {
		return jobNote;
	}

	public LinkedHashMap<String, FareItem> getFareScreenConfig() {
		// Returns the live map, so changes made by callers change this job and are saved on the
		// next toJson.
		return fareScreenConfig;
	}

	/**
	 * @return the meterType
	 */
	public String getMeterType() {
		return meterType;
	}

	public void setMeterType(String meterType) {
		this.meterType = meterType;
	}

	/**
	 * Also the live map; writes to it are kept only in memory.
	 */
	public Map<String, Double> getLastFareScreenValues() {
		return lastFareScreenValues;
	}

	public double getMaxUnverifiedFare() {
		return maxUnverifiedFare;
	}

	public boolean hasFlightNo() {
		// Null and empty both give false; the constructor has already trimmed spaces.
		return !TextUtils.isEmpty(flightNo);
	}

	public String getFlightNo() {
		return flightNo;
	}

	public boolean hasFlightNoUrl() {
		return !TextUtils.isEmpty(flightNoUrl);
	}

	public String getFlightNoUrl() {
		return flightNoUrl;
	}

	public boolean isShowFlightNoUI() {
		return showFlightNoUI;
	}

	public double getH4bBookingFee() {
		return h4bBookingFee;
	}

	/**
	 * Whether the booking fee is greater than 0
	 */
	public boolean hasH4bBookingFee() {
		return h4bBookingFee > 0;
	}

}
