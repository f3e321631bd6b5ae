/*
 * Turns the "payload" object of a job-acceptance JSON reply into a set of job, fare and flight
 * values and exposes them through getters. Instances come only from create, which parses JSON, or
 * from CREATOR, which rebuilds a parcelled copy. Parcelling is delegated to
 * AcceptJobResponseParcelablePlease, which reads and writes the package-private fields directly.
 * Absent JSON values get per-field defaults. When no usable fare items arrive, the fare screen
 * config is built locally through JobUtils.
 */
package com.renmelia.driver.persistence.responses;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.model.job.FareItem;
import com.renmelia.driver.utils.JobUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.Log;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptJobResponse implements Parcelable {

	/**
	 * Log tag used when an unusable fare config entry is skipped in create.
	 */
	private static final String TAG = AcceptJobResponse.class.getSimpleName();

	/**
	 * Private, so an instance starts empty and is filled either field by field in create or by the
	 * parcel helper in CREATOR.
	 */
	private AcceptJobResponse() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		AcceptJobResponseParcelablePlease.writeToParcel(this, dest, flags);
	}

	/**
	 * Rebuilds an instance by letting the helper read fields in the same order writeToParcel wrote
	 * them.
	 */
	public static final Parcelable.Creator<AcceptJobResponse> CREATOR = new Parcelable.Creator<AcceptJobResponse>() {
		public AcceptJobResponse createFromParcel(Parcel in) {
			AcceptJobResponse target = new AcceptJobResponse();
			AcceptJobResponseParcelablePlease.readFromParcel(target, in);
			return target;
		}

		public AcceptJobResponse[] newArray(int size) {
			return new AcceptJobResponse[size];
		}
	};

	@Override
	public String toString() {
		// 500 is only the starting capacity; the builder grows when the many fields and fare items
		// need more.
		StringBuilder result = new StringBuilder(500);
		result.append("orderid:").append(orderId).append(" ");
		result.append("phone:").append(phone).append(" ");
		result.append("jobId:").append(jobId).append(" ");
		result.append("paymentType:").append(paymentType).append(" ");
		result.append("pickup:").append(pickupAddress).append(" ");
		result.append("dest:").append(destinationAddress).append(" ");
		result.append("min fare: ").append(minFare).append(" ");
		result.append("credit:").append(creditAmount).append(" ");
		result.append("baseFareForBlackCar:").append(baseFareForBlackCar).append(" ");
		result.append("perKmForBlackCar:").append(perKmForBlackCar).append(" ");
		result.append("meter type: ").append(meterType);
		result.append("switch from fixed fare to virtual meter enabled: ").append(isFixedToVirtualSwitchEnabled);
		result.append(" prebook pickup time ").append(prebookPickupTimeSec);
		result.append(" pickup note: ").append(pickupNote);
		result.append(" job note: ").append(jobNote);
		result.append(" use last fare: ").append(useLastFare);
		result.append(" convert to fixed fare allowed: ").append(convertToFixedFareAllowed);
		// Appends each FareItem's own text without its key, in map insertion order, which is the
		// order the items were added in create or read back from a parcel.
		for (String fareKey : fareScreenConfig.keySet()) {
			result.append(" ").append(fareScreenConfig.get(fareKey));
		}
		result.append(" max unverified fare:").append(maxUnverifiedFare);
		result.append(" flight no: ").append(flightNo);
		result.append(" flight no URL: ").append(flightNoUrl);
		result.append(" pickup type: ").append(pickupType);
		result.append(" destination type: ").append(destinationType);
		result.append(" show Flight No UI: ").append(showFlightNoUI);
		result.append(" booking fee: ").append(h4bBookingFee);
		return result.toString();
	}

	/**
	 * Package-private rather than private so AcceptJobResponseParcelablePlease in the same package
	 * can read and write every field.
	 */
	String orderId;
	String phone;
	String jobId;
	String customerName;
	HailoGeocodeAddress pickupAddress;
	HailoGeocodeAddress destinationAddress;
	/**
	 * Holds -1.0 when the payload has no numeric "min_fare".
	 */
	double minFare;
	double creditAmount;
	double baseFareForBlackCar;
	double perKmForBlackCar;
	int paymentType;
	String meterType;
	boolean isFixedToVirtualSwitchEnabled;
	/**
	 * Read from "pbtime"; 0 when absent.
	 */
	long prebookPickupTimeSec;
	String pickupNote;
	String jobNote;
	/**
	 * Keyed by FareItem uuid. A LinkedHashMap keeps items in the order of the JSON array. A
	 * repeated uuid replaces the earlier item's value but keeps that item's original position.
	 */
	LinkedHashMap<String, FareItem> fareScreenConfig = new LinkedHashMap<String, FareItem>();
	boolean useLastFare;
	boolean convertToFixedFareAllowed;
	double maxUnverifiedFare;
	String flightNo;
	String flightNoUrl;
	String pickupType;
	String destinationType;
	boolean showFlightNoUI;
	double h4bBookingFee;

	public boolean isFixedToVirtualSwitchEnabled() {
		return isFixedToVirtualSwitchEnabled;
	}

	public String getMeterType() {
		return meterType;
	}

	public double getMinFare() {
		return minFare;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPhone() {
		return phone;
	}

	public String getJobId() {
		return jobId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public HailoGeocodeAddress getPickupAddress() {
		return pickupAddress;
	}

	public HailoGeocodeAddress getDestinationAddress() {
		return destinationAddress;
	}

	public double getCreditAmount() {
		return creditAmount;
	}

	public double getBaseFareForBlackCar() {
		return baseFareForBlackCar;
	}

	public double getPerKmForBlackCar() {
		return perKmForBlackCar;
	}

	public boolean isUseLastFare() {
		return useLastFare;
	}

	public boolean isConvertToFixedFareAllowed() {
		return convertToFixedFareAllowed;
	}

	public LinkedHashMap<String, FareItem> getFareScreenConfig() {
		return fareScreenConfig;
	}

	public double getMaxUnverifiedFare() {
		return maxUnverifiedFare;
	}

	public String getFlightNo() {
		return flightNo;
	}

	public String getFlightNoUrl() {
		return flightNoUrl;
	}

	public String getPickupType() {
		return pickupType;
	}

	public String getDestinationType() {
		return destinationType;
	}

	public boolean isShowFlightNoUI() {
		return showFlightNoUI;
	}

	public double getH4bBookingFee() {
		return h4bBookingFee;
	}

	/**
	 * Returns null when obj has no "payload" object, and obj itself must not be null. The context
	 * is only used for the fallback fare config, and its application context must be a
	 * HailoDriverApplication or the cast fails.
	 */
	public static AcceptJobResponse create(Context context, JSONObject obj) {
		AcceptJobResponse model = null;
		JSONObject payload = obj.optJSONObject("payload");
		if (payload != null) {
			model = new AcceptJobResponse();
			model.orderId = payload.optString("order");
			model.phone = payload.optString("phone");
			model.jobId = payload.optString("job");
			model.customerName = payload.optString("customer_name");
			// Only the exact string "card" gives 2. A missing key gives "" and so 1, as does any
			// other text such as "Card".
			String paymentType = payload.optString("payment_type");
			// 2 = card, 1 = cash
			model.paymentType = "card".equals(paymentType) ? 2 : 1;
			// optDouble returns the fallback both when the key is missing and when its value can't
			// be read as a number.
			model.minFare = payload.optDouble("min_fare", -1.0);
			model.creditAmount = payload.optDouble("credit_value", 0.0);
			model.maxUnverifiedFare = payload.optDouble("max_unverified_fare", 50.0);

			JSONObject pickupAddress = payload.optJSONObject("pickup");
			if (pickupAddress != null) {
				// A null fallback here makes a missing address null. The pickup is stored only
				// when it has a non-empty address and both coordinates are numbers; optDouble
				// without a fallback gives NaN when a key is missing. For example, an address
				// without "latitude" leaves pickupAddress null, while pickupType is still read.
				String address = pickupAddress.optString("address", null);
				double lat = pickupAddress.optDouble("latitude");
				double lng = pickupAddress.optDouble("longitude");
				if (address != null && address.length() > 0 && !Double.isNaN(lat) && !Double.isNaN(lng)) {
					model.pickupAddress = new HailoGeocodeAddress(address, lat, lng);
				}
				model.pickupType = pickupAddress.optString("type", null);
			}

			JSONObject dest = payload.optJSONObject("destination");
			if (dest != null) {
				// optString without a fallback returns "" for a missing address, so the length
				// check is what rejects it.
				String address = dest.optString("address");
				double lat = dest.optDouble("latitude");
				double lng = dest.optDouble("longitude");
				if (address != null && address.length() > 0 && !Double.isNaN(lat) && !Double.isNaN(lng)) {
					model.destinationAddress = new HailoGeocodeAddress(address, lat, lng);
				}
				model.destinationType = dest.optString("type", null);
			}
			JSONObject fareInfo = payload.optJSONObject("fare_info");
			if (fareInfo != null) {
				// Without fare_info both values stay 0.0. With fare_info but no "perkm" key, perKm
				// becomes NaN.
				model.baseFareForBlackCar = fareInfo.optDouble("base");
				model.perKmForBlackCar = fareInfo.optDouble("perkm");
			}
			model.meterType = payload.optString("meter_type", "unknown_job_type");
			model.isFixedToVirtualSwitchEnabled = payload.optBoolean("fixed_to_virtual", false);
			model.useLastFare = payload.optBoolean("inAppUseLastFare", false);
			model.prebookPickupTimeSec = payload.optLong("pbtime", 0L);
			model.convertToFixedFareAllowed = payload.optBoolean("quote_on_job", false);
			
			JSONObject notes = payload.optJSONObject("notes");
			if (notes != null) {
				model.pickupNote = notes.optString("pickup");
				model.jobNote = notes.optString("job");
			}
			// Entries whose FareItem type is UNKNOWN are logged and dropped. Every other entry is
			// stored under its uuid.
			JSONArray fareScreenConfig = payload.optJSONArray("fare_screen_config");
			if (fareScreenConfig != null) {
				for (int i = 0; i < fareScreenConfig.length(); i++) {
					FareItem fareItem = FareItem.create(fareScreenConfig.optJSONObject(i));
					if (fareItem.getType() == FareItem.FareItemType.UNKNOWN) {
						Log.w(TAG, "Ignoring fare config " + fareItem);
					} else {
						model.fareScreenConfig.put(fareItem.getUuid(), fareItem);
					}
				}
			}

			// Fall back to the local fare items when no usable config was sent.
			if (model.fareScreenConfig.isEmpty()) {
				// Applies both when "fare_screen_config" is missing and when every entry in it was
				// UNKNOWN, so the map is replaced and never left empty by this method.
				model.fareScreenConfig = JobUtils.createPayWithHailoFareScreenConfig((HailoDriverApplication)context.getApplicationContext(), 0.0);
			}
			// The null fallback keeps absent flight fields null, unlike the note strings, which
			// become "".
			model.flightNo = payload.optString("flightNo", null);
			model.flightNoUrl = payload.optString("flightNoURL", null);
			model.showFlightNoUI = payload.optBoolean("showFlightNoUI", false);
			// -1.0 when absent or not numeric.
			model.h4bBookingFee = payload.optDouble("h4b_booking_fee", -1.0);

		}
		return model;
	}

	/**
	 * @return the prebookPickupTimeSec
	 */
	public long getPrebookPickupTimeSec() {
		return prebookPickupTimeSec;
	}

	/**
	 * @return the pickupNote
	 */
	public String getPickupNote() {
		// Null when the payload had no "notes" object; "" when "notes" exists but has no "pickup"
		// key.
		return pickupNote;
	}

	/**
	 * @return the jobNote
	 */
	public String getJobNote() {
		// Null without a "notes" object; "" when "notes" lacks "job".
		return jobNote;
	}
}
