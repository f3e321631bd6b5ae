package com.renmelia.driver.model;

import android.net.Uri;
import android.text.TextUtils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.persistence.responses.GetDriverProfileResponse;
import com.renmelia.driver.persistence.responses.GoingHomeConfig;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.driver.persistence.responses.PriorityDriversConfig;
import com.renmelia.driver.receivers.AutoRejectJobReceiver;
import com.renmelia.driver.utils.MyTaxiUtils;
import com.renmelia.driver.utils.ProfileUtils;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driver object
 * 
 */
public class Driver {

	private static final String TAG = Driver.class.getSimpleName();

	/**
	 * jobsCount is the number of distinct available prebooked job ids.
	 */
	public interface PrebookedJobsUpdatedObserver {
		void jobsUpdated(int jobsCount, boolean newJobsReceived);
	}

	/**
	 * getId() is persisted and read back as an index into values(), so ids must stay equal to
	 * declaration order. Only AIRPORTS has a non-empty API name.
	 */
	public enum PrebookFilterType {
		ALL_JOBS(0, ""),
		AIRPORTS(1, "airport"),
		NEAR_ME(2, ""),
		SEARCHED_LOCATION(3, ""),
		NEAR_MY_HOME(4, "");

		private final int id;
		private final String apiName;

		private PrebookFilterType(int id, String apiName) {
			this.id = id;
			this.apiName = apiName;
		}

		public int getId() {
			return id;
		}

		public String getApiName() {
			return apiName;
		}
	}

	/**
	 * getId() is persisted and read back as an index into values(), so ids must stay equal to
	 * declaration order.
	 */
	public enum JobCountTypes {
		IGNORED(0), REJECTED(1), ACCEPTED(2), NOT_SET(3);

		private final int id;

		private JobCountTypes(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	private String jobDbId;
	private String shiftId;
	// when we went on shift
	private long shiftStart;
	// current hailo job
	private HailoJob currentJob;
	private List<HailoJob> nextJobs;
	// registration state
	private String driverRegistrationState;

	// profile items keyed by profile key
	private HashMap<String, DriverProfileItem> profileItems = new HashMap<String, DriverProfileItem>();
	// Licences the driver can drive, keyed by license id
	private Map<String, DriverLicenseItem> licenseItems = new LinkedHashMap<String, DriverLicenseItem>();

	private int currentShiftJobCount;
	private int currentShiftPercentTimePob;
	private int currentShiftEarnings;

	// persist whether HUD verification pending has been displayed
	private boolean hudVerificationPendingDisplayed;

	// completed jobs
	private int completedJobs;

	// registration date
	private long registrationDate;
	// last completed job date
	private long lastCompletedJobDate;
	// when the driver last went on shift
	private long lastGoOnShiftDate;

	private boolean isShowRouteToPassenger;
	private boolean isShowRouteToDestination;

	private boolean isShowRouteToPassengerSet;
	private boolean isShowRouteToDestinationSet;
	private boolean isShowMapZoomControls;

	// Indicates whether we have displayed the opt down community screen to
	// opted-down drivers.
	private boolean hasSeenOptDownScreen;

	// Indicates whether the driver is dedicated.
	private boolean isDedicated;

	// Indicates if the Android traffic map layer should be enabled.
	private boolean isShowTrafficEnabled;

	private boolean isShowRoutePreview;
	private boolean isShowRoutePreviewSet;

	// Indicate whether the driver uses Waze navigation.
	private boolean useWazeNavigation;

	// Counts (are used for calculating the accept rate in the ui)
	private int ignoredJobs;
	private int rejectedJobs;
	private int acceptedJobs;
	// Indicates what stat should be displayed in UI
	private JobCountTypes lastJobcountType = JobCountTypes.NOT_SET;

	// Priority drivers config
	private PriorityDriversConfig priorityDriversConfig;
	// the config that was replaced by the latest one
	private PriorityDriversConfig previousPriorityDriversConfig;

	/**
	 * The first registration and the last removal start and stop prebook polling.
	 */
	private Set<PrebookedJobsUpdatedObserver> prebookedJobsUpdatedObservers = new HashSet<PrebookedJobsUpdatedObserver>();
	private Set<String> availablePrebookedJobsIds = new HashSet<String>();
	private List<PreBookedJob> availablePrebookedJobs = new LinkedList<PreBookedJob>();
	private List<PreBookedJob> acceptedPrebookedJobs = new LinkedList<PreBookedJob>();

	private String vehiclePhotoServerKey;

	private Uri jobOfferRingtoneUri;
	private boolean customRingtonesEnabled;

	private boolean showAirportFilter;
	// Going home (GH) configuration.
	private GoingHomeConfig goingHomeConfig;

	// Fastpay pending HMS.
	private String fastPayHmsJson;

	// Pending HMSes, keyed by order id.
	private LinkedHashMap<String, HmsMessage> pendingHMSes = new LinkedHashMap<String, HmsMessage>();

	// Persisted display text of the prebook filter.
	private String prebookFilterDisplayText;

	private PrebookFilterType prebookFilterType = PrebookFilterType.ALL_JOBS;
	private double prebookFilterLon;
	private double prebookFilterLat;

	private String shiftStartServerKey;

	/**
	 * The three values are written as profile items before populateFromJson runs. Stored "driver",
	 * "firstname" or "email" entries in the JSON's profileItems then replace them. With a null
	 * JSON, jobDbId keeps the sentinel.
	 */
	public Driver(String driverId, String name, String email, JSONObject json) {
		setDriverId(driverId);
		setName(name);
		setEmail(email);
		jobDbId = "invalid_job_db_id";
		populateFromJson(this, json);
	}

	public String toJson() {
		String ans = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("jobDbId", jobDbId);
			jsonObj.put("shiftId", shiftId);
			jsonObj.put("shiftStart", shiftStart);

			if (currentJob != null) {
				jsonObj.put("currentJob", currentJob.toJson());
			}
			// Each job is wrapped as {"nextJob": ...}, which fromJsonHailoJob unwraps.
			if (hasNextJob()) {
				// Add the nextJobs list.
				JSONArray jsonNextJobs = new JSONArray();
				for (HailoJob j : nextJobs) {
					JSONObject jsonJob = new JSONObject();
					jsonJob.put("nextJob", j.toJson());

					jsonNextJobs.put(jsonJob);
				}
				jsonObj.put("nextJobs", jsonNextJobs);
			}

			jsonObj.put("driverRegistrationState", driverRegistrationState);

			JSONObject jsonProfile = new JSONObject();
			// populateFromJson reads each entry back with optString and
			// DriverProfileItem.fromJson.
			for (String key : profileItems.keySet()) {
				jsonProfile.put(key, profileItems.get(key).toJson());
			}
			jsonObj.put("profileItems", jsonProfile);

			jsonObj.put("currentShiftJobCount", currentShiftJobCount);
			jsonObj.put("currentShiftPercentTimePob",
					currentShiftPercentTimePob);
			jsonObj.put("currentShiftEarnings", currentShiftEarnings);
			jsonObj.put("hud_verification_pending_displayed",
					hudVerificationPendingDisplayed);
			jsonObj.put("completed_jobs_key", completedJobs);
			jsonObj.put("registration_date_key", registrationDate);
			jsonObj.put("last_completed_job_date_key", lastCompletedJobDate);
			jsonObj.put("last_go_on_shift_date_key", lastGoOnShiftDate);
			jsonObj.put("is_show_route_to_passenger", isShowRouteToPassenger);
			jsonObj.put("is_show_route_to_destination",
					isShowRouteToDestination);
			jsonObj.put("is_show_route_to_passenger_set",
					isShowRouteToPassengerSet);
			jsonObj.put("is_show_route_to_destination_set",
					isShowRouteToDestinationSet);
			// populateFromJson reads this same key back, so both must change together.
			jsonObj.put("is_hide_map_zoom_controls", isShowMapZoomControls);
			jsonObj.put("has_seen_opt_down_screen", hasSeenOptDownScreen);
			jsonObj.put("is_dedicated", isDedicated);
			jsonObj.put("is_show_traffic_enabled", isShowTrafficEnabled);

			jsonObj.put("ignored_jobs", ignoredJobs);
			jsonObj.put("rejected_jobs", rejectedJobs);
			jsonObj.put("accepted_jobs", acceptedJobs);
			jsonObj.put("last_job_count_type", lastJobcountType.getId());
			// Priority related info
			jsonObj.put(
					"priority_drivers_config",
					(priorityDriversConfig != null ? priorityDriversConfig
							.toJson() : ""));
			jsonObj.put(
					"previous_priority_drivers_config",
					(previousPriorityDriversConfig != null ? previousPriorityDriversConfig
							.toJson() : ""));

			jsonObj.put("show_route_preview", isShowRoutePreview);
			jsonObj.put("is_show_route_preview_set", isShowRoutePreviewSet);

			jsonObj.put("use_waze_navigation", useWazeNavigation);

			// Store the profile key of the vehicle photo.
			jsonObj.put("vehicle_photo_server_key", vehiclePhotoServerKey);

			// We'll store the URI of the Ringtone we've found/selected from the
			// user.
			jsonObj.put("job_offer_ringtone_uri",
					(jobOfferRingtoneUri != null) ? jobOfferRingtoneUri
							.toString() : "");
			// And if we should really use them or not.
			jsonObj.put("custom_ringtones_enabled", customRingtonesEnabled);

			jsonObj.put("going_home_config",
					goingHomeConfig != null ? goingHomeConfig.toJson() : "");
			jsonObj.put("fastpay_hms_json", fastPayHmsJson);

			jsonObj.put("prebook_filter_lat", prebookFilterLat);
			jsonObj.put("prebook_filter_lon", prebookFilterLon);
			jsonObj.put("prebook_filter_text", prebookFilterDisplayText);
			jsonObj.put("prebook_filter_type", prebookFilterType.getId());

			jsonObj.put("shift_start_server_key", shiftStartServerKey);

			ans = jsonObj.toString();
		} catch (Exception e) {
			Log.e(TAG, "Unable to save the driver", e);
		}
		return ans;
	}

	/**
	 * Reads the "nextJob" field of the given object. This serves both the wrapper objects in the
	 * "nextJobs" array and the legacy top-level "nextJob" key. A null object yields null.
	 */
	private static HailoJob fromJsonHailoJob(JSONObject obj) throws JSONException {
		HailoJob job = null;
		if (obj != null) {
			job = HailoJob.fromJson(obj.optString("nextJob", null));
		}
		return job;
	}

	/**
	 * Every entry goes through addOrUpdateNextJob. Null jobs and jobs without an id are dropped,
	 * and a repeated id replaces the earlier entry in place. Loading twice therefore does not
	 * duplicate jobs.
	 */
	private static void loadNextJobs(Driver d, JSONObject jsonObj) throws JSONException {
		JSONArray jsonNextJobs = jsonObj.optJSONArray("nextJobs");
		if (jsonNextJobs != null) {
			// Add the nextJobs list.
			for (int i = 0; i < jsonNextJobs.length(); i++) {
				HailoJob job = fromJsonHailoJob(jsonNextJobs.optJSONObject(i));
				d.addOrUpdateNextJob(job);
			}
		} else {
			// Support the legacy single next job format.
			HailoJob job = fromJsonHailoJob(jsonObj);
			d.addOrUpdateNextJob(job);
		}
	}
	
	/**
	 * Merges the jobs stored for this driver id into the current list. Jobs already present by id
	 * are replaced, not duplicated. Any error is logged and the list is left as it was.
	 */
	public void loadNextJobsOnLogin(HailoDriverApplication app) {
		// Restore any next jobs saved for this driver.
		try {
			String driverJson = app.getPreferences().getDriver(getDriverId());
			if (!TextUtils.isEmpty(driverJson)) {
				JSONObject jsonObj = new JSONObject(driverJson);
				loadNextJobs(this, jsonObj);
				if (hasNextJob()) {
					Log.i(TAG, "loaded next jobs on login : " + this.toString());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error loading the driver object next jobs list", e);
		}
	}

	/**
	 * Null or empty input, or a parse error, yields null.
	 */
	public static Driver fromJson(String str) {
		Driver ans = null;
		try {
			if (!(str == null || str.length() == 0)) {
				JSONObject jsonObj = new JSONObject(str);
				ans = new Driver(jsonObj.optString("driverId", null),
						jsonObj.optString("name", null), jsonObj.optString(
								"email", null), jsonObj);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error restoring driver ", e);
		}
		return ans;
	}

	/**
	 * Everything runs in one try block. The first exception stops restoration at that field:
	 * earlier fields keep their restored values, later ones keep their constructor values. A null
	 * object restores every field to its default.
	 */
	private static void populateFromJson(Driver d, JSONObject jsonObj) {
		try {
			if (jsonObj == null) {
				// Recover from a null jsonObject.
				jsonObj = new JSONObject();
			}
			d.jobDbId = jsonObj.optString("jobDbId", "invalid_job_db_id");
			d.shiftId = jsonObj.optString("shiftId", null);
			d.shiftStart = jsonObj.optLong("shiftStart");

			d.currentJob = HailoJob.fromJson(jsonObj.optString("currentJob",
					null));

			loadNextJobs(d, jsonObj);

			d.driverRegistrationState = jsonObj.optString(
					"driverRegistrationState", null);

			JSONObject profileJson = jsonObj.optJSONObject("profileItems");
			if (profileJson != null) {
				JSONArray keys = profileJson.names();
				if (keys != null) {
					for (int i = 0; i < keys.length(); i++) {
						String key = keys.get(i).toString();
						d.profileItems.put(
								key,
								DriverProfileItem.fromJson(profileJson.optString(key, null)));
					}
				}
			}

			d.currentShiftJobCount = jsonObj.optInt("currentShiftJobCount");
			d.currentShiftPercentTimePob = jsonObj
					.optInt("currentShiftPercentTimePob");
			d.currentShiftEarnings = jsonObj.optInt("currentShiftEarnings");
			d.hudVerificationPendingDisplayed = jsonObj
					.optBoolean("hud_verification_pending_displayed");
			d.completedJobs = jsonObj.optInt("completed_jobs_key");
			d.registrationDate = jsonObj.optLong("registration_date_key");
			d.lastCompletedJobDate = jsonObj
					.optLong("last_completed_job_date_key");
			d.lastGoOnShiftDate = jsonObj.optLong("last_go_on_shift_date_key");
			d.isShowRouteToPassenger = jsonObj.optBoolean(
					"is_show_route_to_passenger", true);
			d.isShowRouteToDestination = jsonObj.optBoolean(
					"is_show_route_to_destination", true);
			// The *_set flags record an explicit user choice; while false, the getters derive the
			// value from city config.
			d.isShowRouteToPassengerSet = jsonObj.optBoolean(
					"is_show_route_to_passenger_set", false);
			d.isShowRouteToDestinationSet = jsonObj.optBoolean(
					"is_show_route_to_destination_set", false);
			d.isShowMapZoomControls = jsonObj.optBoolean(
					"is_hide_map_zoom_controls", false);
			d.hasSeenOptDownScreen = jsonObj.optBoolean("has_seen_opt_down_screen", false);
			d.isDedicated = jsonObj.optBoolean("is_dedicated", false);
			d.isShowTrafficEnabled = jsonObj.optBoolean("is_show_traffic_enabled", true);

			d.ignoredJobs = jsonObj.optInt("ignored_jobs", 0);
			d.rejectedJobs = jsonObj.optInt("rejected_jobs", 0);
			d.acceptedJobs = jsonObj.optInt("accepted_jobs", 0);
			// The stored id is used as an index into values(), so JobCountTypes ids must equal
			// their declaration order. An absent value restores as ACCEPTED, not NOT_SET. An id
			// outside the range throws, and the catch below then leaves every later field at its
			// constructor value.
			d.lastJobcountType = JobCountTypes.values()[jsonObj.optInt(
					"last_job_count_type", JobCountTypes.ACCEPTED.getId())];
			// priority drivers config
			d.priorityDriversConfig = PriorityDriversConfig.fromJson(jsonObj
					.optString("priority_drivers_config"));
			d.previousPriorityDriversConfig = PriorityDriversConfig
					.fromJson(jsonObj
							.optString("previous_priority_drivers_config"));

			d.isShowRoutePreview = jsonObj.optBoolean("show_route_preview", true);
			d.isShowRoutePreviewSet = jsonObj.optBoolean("is_show_route_preview_set", false);

			d.useWazeNavigation = jsonObj.optBoolean("use_waze_navigation", false);

			// Retrieve the driver's vehicle photo key.
			d.vehiclePhotoServerKey = jsonObj.optString("vehicle_photo_server_key");

			String jobOfferUri = jsonObj.optString("job_offer_ringtone_uri");
			d.jobOfferRingtoneUri = !TextUtils.isEmpty(jobOfferUri) ? Uri
					.parse(jobOfferUri) : null;
			d.customRingtonesEnabled = jsonObj.optBoolean(
					"custom_ringtones_enabled", false);

			d.goingHomeConfig = GoingHomeConfig.fromJson(jsonObj
					.optString("going_home_config"));

			d.fastPayHmsJson = jsonObj.optString("fastpay_hms_json");

			d.prebookFilterLat = jsonObj.optDouble("prebook_filter_lat", 0.0);
			d.prebookFilterLon = jsonObj.optDouble("prebook_filter_lon", 0.0);
			d.prebookFilterDisplayText = jsonObj.optString(
					"prebook_filter_text", "");
			// As with lastJobcountType, the stored id indexes values(), so PrebookFilterType ids
			// must match declaration order.
			d.prebookFilterType = PrebookFilterType.values()[jsonObj.optInt(
					"prebook_filter_type", PrebookFilterType.ALL_JOBS.getId())];

			// Defaults to `reg_plate_number` when the value was not stored.
			d.shiftStartServerKey = jsonObj.optString("shift_start_server_key",
					"reg_plate_number");

		} catch (Exception e) {
			Log.e(TAG, "Error restoring driver ", e);
		}
	}

	/**
	 * Reads the map directly rather than through getProfileItem. A removed "driver" entry
	 * therefore throws instead of giving the empty item.
	 */
	public String getDriverId() {
		return profileItems.get("driver").getValue();
	}

	public void setDriverId(String id) {
		setProfileDetail("driver", id);
	}

	public String getName() {
		return profileItems.get("firstname").getValue();
	}

	public void setName(String name) {
		setProfileDetail("firstname", name);
	}

	public String getJobDbId() {
		return jobDbId;
	}

	public String getShiftId() {
		return shiftId;
	}

	/**
	 * Null and empty are stored as "0", the off-shift marker. Going off shift zeroes the per-shift
	 * job count, POB percentage, earnings and start time.
	 */
	public void setShiftId(String shiftId) {
		this.shiftId = shiftId;
		if (this.shiftId == null || this.shiftId.length() == 0) {
			this.shiftId = "0";
		}

		if ("0".equals(this.shiftId)) {
			// user has gone off the shift, we need to reset data
			setCurrentShiftJobCount(0);
			setCurrentShiftPercentTimePob(0);
			setCurrentShiftEarnings(0);
			setShiftStartMillis(0);
		}
	}

	/**
	 * Only the literal "0" counts as off shift.
	 */
	public boolean isOnShift() {
		return !"0".equals(shiftId);
	}

	public boolean isShowTrafficEnabled() {
		return isShowTrafficEnabled;
	}

	public void setShowTrafficEnabled(boolean traffic) {
		this.isShowTrafficEnabled = traffic;
	}

	public boolean isUseWazeNavigation() {
		return useWazeNavigation;
	}

	public void setUseWazeNavigation(boolean useWazeNavigation) {
		this.useWazeNavigation = useWazeNavigation;
	}

	/**
	 * An explicit user choice wins; otherwise the route is shown when the city has no config or
	 * enables the pickup route.
	 */
	private boolean isShowRouteToPassenger() {
		return isShowRouteToPassengerSet ? isShowRouteToPassenger
				: (!I18nManager.getCity().hasCityConfig() || I18nManager.getCity().isPickupRouteEnabled());
	}

	/**
	 * Without an explicit choice, this uses the same city check as isShowRouteToPassenger.
	 */
	private boolean isShowRouteToDestination() {
		return isShowRouteToDestinationSet ? isShowRouteToDestination : (!I18nManager.getCity()
				.hasCityConfig() || I18nManager.getCity().isPickupRouteEnabled());
	}

	/**
	 * Returns the explicitly set route preview flag, otherwise true if route
	 * to passenger or route to destination is enabled.
	 * 
	 * @return True if route maps popup should be shown
	 */
	public boolean isShowRoutePreview() {
		if (isShowRoutePreviewSet) {
			return isShowRoutePreview;
		} else {
			return isShowRouteToPassenger() || isShowRouteToDestination();
		}
	}

	/**
	 * Marks the choice as explicit, so the route-based fallback is no longer used for this driver.
	 */
	public void setShowRoutePreview(boolean showRoutePreview) {
		this.isShowRoutePreview = showRoutePreview;
		this.isShowRoutePreviewSet = true;
	}

	public boolean isShowMapZoomControls() {
		return isShowMapZoomControls;
	}

	public void setShowMapZoomControls(boolean showMapZoomControls) {
		this.isShowMapZoomControls = showMapZoomControls;
	}

	public void setShiftStartMillis(long val) {
		this.shiftStart = val;
	}

	public String getEmail() {
		return profileItems.get("email").getValue();
	}

	public String getServiceType() {
		return getProfileItem("service_type").getValue();
	}

	/**
	 * Needs a "phone" item, which the constructor does not create. Unlike getServiceType, there is
	 * no fallback to the empty item.
	 */
	public String getPhoneNumber() {
		return profileItems.get("phone").getValue();
	}

	public void setEmail(String val) {
		setProfileDetail("email", val);
	}

	public long getLastCompletedJobDate() {
		return lastCompletedJobDate;
	}

	public void setLastCompletedJobDate(long val) {
		this.lastCompletedJobDate = val;
	}

	public HailoJob getCurrentJob() {
		return currentJob;
	}

	/**
	 * Compares case-sensitively, unlike getJob and scrubJob.
	 */
	public boolean isOnJob(String theJobId) {
		return currentJob != null && currentJob.getJobId().equals(theJobId);
	}

	public boolean isOnJob() {
		return currentJob != null;
	}

	/**
	 * jobDbId follows the current job and falls back to the sentinel when cleared. With persist
	 * false, the caller must save.
	 */
	public void setCurrentJob(HailoDriverApplication app, HailoJob val, boolean persist) {
		Log.i(TAG, "Setting current job to " + val);

		jobDbId = val == null ? "invalid_job_db_id" : val.getJobDbId();
		currentJob = val;
		if (persist) {
			// persist to disk here unless the caller handles persistence
			save(app);
		}
		app.registerCrashlyticsTags();
	}

	/**
	 * Ignores null jobs and jobs without an id. A job whose id matches case-insensitively replaces
	 * the stored one at the same position; others go to the end. switchToNextJob takes jobs from
	 * the front, so order matters.
	 */
	public void addOrUpdateNextJob(HailoJob newNextJob) {
		if (newNextJob != null && !TextUtils.isEmpty(newNextJob.getJobId())) {
			if (nextJobs == null) {
				// Create the list on first usage.
				nextJobs = new ArrayList<HailoJob>();
			}
			int existingNextJobIndex = findNextJobIndex(newNextJob.getJobId());
			if (existingNextJobIndex >= 0) {
				// Replace the stored next job with the new data.
				nextJobs.set(existingNextJobIndex, newNextJob);
			} else {
				// The next job isn't stored in the nextJobs list; add it to
				// the list.
				nextJobs.add(newNextJob);
			}
		}
	}

	/**
	 * Returns -1 for an empty id or when no list exists yet. Ids compare case-insensitively and
	 * null entries are skipped.
	 */
	private int findNextJobIndex(String jobId) {
		if (!TextUtils.isEmpty(jobId)) {
			int count;
			if (this.nextJobs == null) {
				count = 0;
			} else {
				count = this.nextJobs.size();
			}
			for (int i = 0; i < count; i++) {
				HailoJob nextJob = nextJobs.get(i);
				if (nextJob != null && jobId.equalsIgnoreCase(nextJob.getJobId())) {
					return i;
				}
			}
		}
		return -1;
	}

	private HailoJob findNextJob(String jobId) {
		HailoJob j = null;
		int index = findNextJobIndex(jobId);
		if (index >= 0) {
			j = nextJobs.get(index);
		}
		return j;
	}

	/**
	 * Same rules as findNextJobIndex, matched on the job's order id.
	 */
	private int findNextJobIndexByOrderId(String orderId) {
		if (!TextUtils.isEmpty(orderId)) {
			int count;
			if (this.nextJobs == null) {
				count = 0;
			} else {
				count = this.nextJobs.size();
			}
			for (int i = 0; i < count; i++) {
				HailoJob nextJob = nextJobs.get(i);
				if (nextJob != null
						&& orderId.equalsIgnoreCase(HailoJob.getOrderId(nextJob))) {
					return i;
				}
			}
		}
		return -1;
	}

	private HailoJob findNextJobByOrderId(String orderId) {
		HailoJob j = null;
		int index = findNextJobIndexByOrderId(orderId);
		if (index >= 0) {
			j = nextJobs.get(index);
		}
		return j;
	}

	/**
	 * May be null until the first next job is added. The live list is returned.
	 */
	public List<HailoJob> getNextJobsList() {
		return nextJobs;
	}

	public boolean hasNextJob() {
		return nextJobs != null && !nextJobs.isEmpty();
	}

	/**
	 * If there is no current job, makes the first next job the current one
	 * and saves the driver.
	 *
	 * @return true if a next job became the current job
	 */
	public boolean switchToNextJob(HailoDriverApplication app) {
		// Only fills an empty current-job slot, taking the oldest next job first.
		if (currentJob == null && hasNextJob()) {
			// Make the first next job the new current job.
			HailoJob nextJob = nextJobs.remove(0);
			setCurrentJob(app, nextJob, true);
			Log.i(TAG, "switched to next job : " + this.toString());
			return true;
		}
		return false;
	}

	/**
	 * An empty id, or the current job's id, scrubs the current job; otherwise the matching next
	 * job is removed. An unknown id does nothing, not even the save. The current job is cleared
	 * without persisting so that at most one save happens below.
	 */
	public void scrubJob(HailoDriverApplication app, String jobId, boolean save) {
		HailoJob job = null;
		int index = -1;
		// An empty id or the current job's id scrubs the current job.
		if (!TextUtils.isEmpty(jobId)
				&& (currentJob == null || !jobId.equalsIgnoreCase(currentJob.getJobId()))) {
			index = findNextJobIndex(jobId);
			if (index >= 0) {
				job = nextJobs.get(index);
			}
		} else {
			job = currentJob;
		}

		if (job != null) {
			// Arrival time is in whole seconds, e.g. 5,999 ms gives 5 s. It is stamped before the
			// job leaves the driver so the scheduled update carries it.
			job.setArrivalTimeSec(System.currentTimeMillis() / 1000);
			job.scheduleDbUpdate(app);

			if (job == currentJob) {
				setCurrentJob(app, null, false);
				Log.i(TAG, "scrubbed current job : " + this.toString());
			} else if (index >= 0) {
				nextJobs.remove(index);
				Log.i(TAG, "scrubbed next job : " + this.toString());
			}

			if (save) {
				save(app);
			}
		}
	}

	public HailoJob getJob(String jobId) {
		HailoJob job = null;
		if (!TextUtils.isEmpty(jobId)) {
			if (currentJob != null && jobId.equalsIgnoreCase(currentJob.getJobId())) {
				job = currentJob;
			} else {
				job = findNextJob(jobId);
			}
		}
		return job;
	}

	public HailoJob getJobByOrderId(String orderId) {
		HailoJob job = null;
		if (!TextUtils.isEmpty(orderId)) {
			if (orderId.equalsIgnoreCase(HailoJob.getOrderId(currentJob))) {
				job = currentJob;
			} else {
				job = findNextJobByOrderId(orderId);
			}
		}
		return job;
	}

	public void save(HailoDriverApplication app) {
		app.getPreferences().setDriver(toJson(), getDriverId());
	}

	/**
	 * Writes "0" straight into shiftId, bypassing setShiftId, so shift counters and the shift
	 * start time are not reset here. Always saves, even when there was no current job.
	 */
	public void scrubCurrentJob(HailoDriverApplication app, boolean scrubShiftAsWell) {
		if (scrubShiftAsWell) {
			// if we are supposed to scrub shift as well then set the id to "0"
			this.shiftId = "0";
		}

		if (currentJob != null) {
			currentJob.setArrivalTimeSec(System.currentTimeMillis() / 1000);
			currentJob.scheduleDbUpdate(app);
		}
		jobDbId = "invalid_job_db_id";
		currentJob = null;
		save(app);
	}

	public void setRegistrationState(String regState) {
		this.driverRegistrationState = regState;
	}

	public String getRegistrationState() {
		return this.driverRegistrationState;
	}

	public void setVerificationState(String verState) {
		profileItems.put("verificationState", new DriverProfileItem(
				"verificationState", verState));
	}

	public String getVerificationState() {
		return getProfileItem("verificationState").getValue();
	}

	public boolean isDedicated() {
		return isDedicated;
	}

	public void setDedicated(boolean dedicated) {
		this.isDedicated = dedicated;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" shiftstart:").append(this.shiftStart);
		sb.append(" currentJob:").append(this.currentJob);
		sb.append(" nextJobs:").append(this.nextJobs);
		sb.append(" registration state:").append(this.driverRegistrationState);
		sb.append(" shiftId:").append(this.shiftId);
		sb.append(" jobId:").append(this.jobDbId);
		sb.append(" profile:").append(this.profileItems);
		sb.append(" shiftJobCount:").append(this.currentShiftJobCount);
		sb.append(" shiftPerPob:").append(this.currentShiftPercentTimePob);
		sb.append(" shiftEarnings:").append(this.currentShiftEarnings);
		sb.append(" hudVerifPendingDisp:").append(
				this.hudVerificationPendingDisplayed);
		sb.append(" completedJobs:").append(this.completedJobs);
		sb.append(" regDate:").append(this.registrationDate);
		sb.append(" lastCompJobDate:").append(this.lastCompletedJobDate);
		sb.append(" lastGoOnShiftDate:").append(this.lastGoOnShiftDate);
		sb.append(" showRouteToPass:").append(this.isShowRouteToPassenger);
		sb.append(" showRouteToDest:").append(this.isShowRouteToDestination);
		sb.append(" showMapZoom:").append(this.isShowMapZoomControls);
		sb.append(" showRoutePreview:").append(this.isShowRoutePreview);
		sb.append(" hasSeenOptDown:").append(this.hasSeenOptDownScreen);
		sb.append(" dedicated:").append(this.isDedicated);
		sb.append(" showTrafic:").append(this.isShowTrafficEnabled);
		sb.append(" ignoredJobs:").append(this.ignoredJobs);
		sb.append(" rejectedJobs:").append(this.rejectedJobs);
		sb.append(" acceptedJobs:").append(this.acceptedJobs);
		sb.append(" lastJobCountType:").append(this.lastJobcountType);
		sb.append(" priorityDriversConfig:").append(
				this.priorityDriversConfig);
		sb.append(" prevPriorityDriversConfig:").append(
				this.previousPriorityDriversConfig);
		sb.append(" useWaze:").append(this.useWazeNavigation);
		sb.append(" vehiclePhotoServerKey:").append(
				this.vehiclePhotoServerKey);
		sb.append(" jobOfferUri:").append(this.jobOfferRingtoneUri);
		sb.append(" customRingTone:").append(this.customRingtonesEnabled);
		sb.append(" goingHomeConf:").append(this.goingHomeConfig);
		sb.append(" airportFilter:").append(this.showAirportFilter);
		sb.append(" prebookFilterLat:").append(this.prebookFilterLat);
		sb.append(" prebookFilterLon:").append(this.prebookFilterLon);
		sb.append(" prebookFilterType:").append(this.prebookFilterType);
		sb.append(" prebookFilterDisplay:").append(
				this.prebookFilterDisplayText);
		sb.append(" shiftStartServerKey: ").append(this.shiftStartServerKey);
		return sb.toString();
	}

	public int getCompletedJobs() {
		return completedJobs;
	}

	public long getRegistrationDate() {
		return registrationDate;
	}

	public void setRegistrationDate(long registrationDate) {
		this.registrationDate = registrationDate;
	}

	public long getLastGoOnShiftDate() {
		return lastGoOnShiftDate;
	}

	public void setLastGoOnShiftDate(long lastGoOnShiftDate) {
		this.lastGoOnShiftDate = lastGoOnShiftDate;
	}

	public void setCompletedJobs(int completedJobs) {
		this.completedJobs = completedJobs;
	}

	public boolean isDriverProfileVerified() {
		return "OK".equals(getVerificationState());
	}

	/**
	 * The status is given; the rejected reason is cleared to an empty string.
	 */
	public void setProfileDetail(String key, String value, String status) {
		// the rejected reason is reset
		setProfileDetail(key, value, status, "");
	}

	/**
	 * An existing item is changed in place, so anyone holding it sees the new value.
	 */
	public void setProfileDetail(String key, String value, String status,
			String rejectedReason) {
		if (profileItems != null) {
			DriverProfileItem profileItem = profileItems.get(key);
			if (profileItem != null) {
				profileItem.setValue(value);
				profileItem.setStatus(status);
				profileItem.setRejectedReason(rejectedReason);
			} else {
				profileItems.put(key, new DriverProfileItem(key, value, status, rejectedReason));
			}
		}
	}

	/**
	 * Every item is stored with status "OK".
	 */
	public void setProfileDetails(Map<String, String> items) {
		if (items != null) {
			Iterator<String> keys = items.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				setProfileDetail(key, items.get(key), "OK");
			}
		}
	}

	public void setProfileDetail(String key, String value) {
		setProfileDetail(key, value, "OK");
	}

	/**
	 * Never returns null; a missing key yields the empty profile item.
	 */
	public DriverProfileItem getProfileItem(String itemKey) {
		DriverProfileItem item = null;
		if (profileItems != null) {
			item = profileItems.get(itemKey);
		}
		if (item == null) {
			return DriverProfileItem.getEmptyProfileItem();
		}
		return item;
	}

	/**
	 * Matching is case-sensitive: "Yes" is false unless trueValue is "Yes".
	 */
	public boolean getBooleanProfileValue(String itemKey, String trueValue) {
		DriverProfileItem di = getProfileItem(itemKey);
		String val = di.getValue();
		return (trueValue != null && trueValue.equals(val)) || "true".equals(val) || "yes".equals(val);
	}

	/**
	 * Returns the driver profile items; the driver might not be verified,
	 * see {@link #isDriverProfileVerified()}.
	 */
	public HashMap<String, DriverProfileItem> getProfileItems() {
		return profileItems;
	}

	/**
	 * Each key gets a new item holding only key and value, so any earlier status and rejected
	 * reason are dropped. Keys absent from the object are kept.
	 */
	public void updateProfileDetails(JSONObject obj) {
		if (obj != null) {
			if (profileItems == null) {
				profileItems = new HashMap<String, DriverProfileItem>();
			}

			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				profileItems.put(key,
						new DriverProfileItem(key, obj.optString(key, "")));
			}
		}
	}

	public String getDriverPhotoUrl() {
		return getProfileItem("photo").getValue();
	}

	public String getDriverPhotoStatus() {
		return getProfileItem("photo").getStatus();
	}

	/**
	 * Use to retrieve a license from the list of licenses a driver can drive
	 * 
	 * @param licence The id of the License that you want to be retrieved
	 * @return Returns the license if the driver qualifies for the driving of
	 *         the requested {@link DriverLicenseItem} , otherwise a empty
	 *         license is returned
	 */
	public DriverLicenseItem getLicense(String licence) {
		DriverLicenseItem di = null;
		if (this.licenseItems != null) {
			di = licenseItems.get(licence);
		}

		if (di == null) {
			return DriverLicenseItem.getEmptyLicense();
		}

		return di;
	}

	/**
	 * Use to get the Licenses a driver can drive. A driver might not be
	 * verified, see {@link #isDriverProfileVerified()}.
	 * 
	 * @return the {@link DriverLicenseItem}s that a driver can drive, keyed by
	 *         license id
	 */
	public Map<String, DriverLicenseItem> getLicenseList() {
		return licenseItems;
	}

	/**
	 * Sets the driver license items from a JSON array of license objects.
	 * Entries that cannot be read are logged and skipped.
	 * 
	 * @param licenses a JSONArray containing a JSONObjects representing each driven
	 *        license.
	 */
	public void setLicenses(JSONArray licenses) {
		// Merges into the existing map: licenses not in the array remain, and a repeated id keeps
		// the last entry read.
		if (licenses != null) {
			for (int i = 0; i < licenses.length(); i++) {
				DriverLicenseItem license = DriverLicenseItem.create(licenses.optJSONObject(i));
				if (license != null) {
					licenseItems.put(license.getLicenseId(), license);
				} else {
					JSONObject json = licenses.optJSONObject(i);
					Log.e(TAG, "Failed to read license information " + json);
				}
			}
		}
	}

	/**
	 * Sets value, status and rejected reason of the profile items named by
	 * the keys of the given JSON object, creating missing items.
	 * 
	 * @param json in a json format
	 * @param state the status to set on each item
	 */
	public void setSpecialStateItems(JSONObject json, String state) {
		// The object's "reason" entry is applied to every item. Existing items are updated in
		// place. An exception stops the loop, leaving items already handled changed.
		try {
			if (json != null && json.length() > 0) {
				Iterator iter = json.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					String value = json.getString(key);
					String reason = json.optString("reason", "");

					DriverProfileItem profileItem = getProfileItem(key);
					// getProfileItem never returns null, so a missing item is detected by
					// isEmpty().
					if (!profileItem.isEmpty()) {
						profileItem.setValue(value);
						profileItem.setStatus(state);
						profileItem.setRejectedReason(reason);
					} else {
						profileItems.put(key, new DriverProfileItem(key, value, state, reason));
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing profile states", e);
		}
	}

	/**
	 * Sets the status of the profile items named in the given JSON array,
	 * creating missing items with an empty value.
	 * 
	 * @param json array of profile item keys
	 * @param state the status to set on each item
	 */
	public void setSpecialStateItems(JSONArray json, String state) {
		// Existing items keep their value and only change status; missing ones are created with an
		// empty value. An exception stops the loop, leaving items already handled changed.
		try {
			if (json != null && json.length() > 0) {

				for (int i = 0; i < json.length(); i++) {
					String key = json.getString(i);
					DriverProfileItem profileItem = getProfileItem(key);
					if (!profileItem.isEmpty()) {
						profileItem.setStatus(state);
					} else {
						profileItems.put(key, new DriverProfileItem(key, "", state));
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing profile states", e);
		}
	}


	public void setCurrentShiftJobCount(int val) {
		this.currentShiftJobCount = val;
	}

	public void setCurrentShiftPercentTimePob(int val) {
		this.currentShiftPercentTimePob = val;
	}

	public void setCurrentShiftEarnings(int val) {
		this.currentShiftEarnings = val;
	}

	public void setHudVerificationPendingDisplayed(boolean state) {
		this.hudVerificationPendingDisplayed = state;
	}

	public boolean wasHudVerificationPendingDisplayed() {
		return this.hudVerificationPendingDisplayed;
	}

	public boolean hasSeenOptDownScreen() {
		return hasSeenOptDownScreen;
	}

	public void setHasSeenOptDownScreen(boolean hasSeenOptDownScreen) {
		this.hasSeenOptDownScreen = hasSeenOptDownScreen;
	}

	public int getIgnoredJobs() {
		return ignoredJobs;
	}

	/**
	 * Each increment records the type shown by the UI and saves at once.
	 */
	public void incrementIgnoredJobs(HailoDriverApplication app) {
		this.ignoredJobs = this.ignoredJobs + 1;
		this.lastJobcountType = JobCountTypes.IGNORED;
		save(app);
	}

	public int getRejectedJobs() {
		return rejectedJobs;
	}

	public void incrementRejectedJobs(HailoDriverApplication app) {
		this.rejectedJobs = this.rejectedJobs + 1;
		this.lastJobcountType = JobCountTypes.REJECTED;
		save(app);
	}

	public int getAcceptedJobs() {
		return acceptedJobs;
	}

	/**
	 * Accepting resets the rejected count but leaves the ignored count.
	 */
	public void incrementAcceptedJobs(HailoDriverApplication app) {
		this.acceptedJobs = this.acceptedJobs + 1;
		this.rejectedJobs = 0;
		this.lastJobcountType = JobCountTypes.ACCEPTED;
		save(app);
	}

	/**
	 * Does not save and does not reset lastJobcountType.
	 */
	public void clearJobStats() {
		this.acceptedJobs = 0;
		this.rejectedJobs = 0;
		this.ignoredJobs = 0;
	}

	/**
	 * True only when the count for the last recorded type is above zero. For example, 3 accepts
	 * with ACCEPTED last gives true; after clearJobStats it gives false.
	 */
	public boolean shouldDisplayAcceptRate() {
		return (this.lastJobcountType != JobCountTypes.NOT_SET)
				&& (((lastJobcountType == JobCountTypes.ACCEPTED) && this.acceptedJobs > 0)
						|| ((lastJobcountType == JobCountTypes.IGNORED) && this.ignoredJobs > 0) || ((lastJobcountType == JobCountTypes.REJECTED) && this.rejectedJobs > 0));
	}

	public PriorityDriversConfig getPriorityDriversConfig() {
		return this.priorityDriversConfig;
	}

	/**
	 * Only one previous config is kept; a second call discards the older one.
	 */
	public void setPriorityDriversConfig(PriorityDriversConfig val) {
		this.previousPriorityDriversConfig = priorityDriversConfig;
		this.priorityDriversConfig = val;
	}

	public JobCountTypes getLastJobcountType() {
		return lastJobcountType;
	}

	public void setLastJobCountType(JobCountTypes jobCountType) {
		this.lastJobcountType = jobCountType;
	}

	/**
	 * Set the available prebooked jobs. Notify the observers only if the
	 * number of jobs changed or new jobs are available.
	 * 
	 * @param jobs List of available prebooked jobs for this driver.
	 * @param showAirportFilter If the airport filter should be shown.
	 */
	public void setAvailablePrebookedJobs(List<PreBookedJob> jobs, boolean showAirportFilter) {
		// A null list changes nothing, not even the airport filter flag. The list is kept as
		// given, not copied. Observers are told only when the number of distinct ids changes or an
		// id appears that was absent before. With {a,b} then {a,c}, the size is unchanged but c is
		// new, so they are notified with newJobs true. With {a,b} then {a}, only the count
		// changed, so newJobs is false.
		if (jobs != null) {
			this.showAirportFilter = showAirportFilter;

			this.availablePrebookedJobs = jobs;
			// Compute the new available job ids
			Set<String> newAvailableJobsIds = new HashSet<String>();
			for (PreBookedJob job : jobs) {
				// Ids are collected in a set, so duplicate ids in the list count once.
				newAvailableJobsIds.add(job.getJobId());
			}
			// If there are some new jobs compared to the previous list
			// we should notify that new jobs are available.
			// If there are no new jobs, but the size of the lists changed,
			// we still notify the observers that the number of the
			// available jobs for this driver has changed.
			boolean newPrebookedJobsAvailable = false;
			if (availablePrebookedJobsIds.size() < newAvailableJobsIds.size()) {
				newPrebookedJobsAvailable = true;
			} else {
				// Check if there are new jobs in the new list.
				for (String newJobId : newAvailableJobsIds) {
					if (!availablePrebookedJobsIds.contains(newJobId)) {
						newPrebookedJobsAvailable = true;
						break;
					}
				}
			}
			int previousJobsCount = availablePrebookedJobsIds.size();
			availablePrebookedJobsIds.clear();
			availablePrebookedJobsIds = newAvailableJobsIds;

			// Notify only if the jobs count has changed or if there are new
			// jobs.
			if (previousJobsCount != availablePrebookedJobsIds.size() || newPrebookedJobsAvailable) {
				notifyPrebookedJobsObservers(newPrebookedJobsAvailable);
			}
		}
	}

	public List<PreBookedJob> getAvailablePrebookedJobs() {
		return availablePrebookedJobs;
	}

	public boolean isShowAirportFilter() {
		return showAirportFilter;
	}

	public List<PreBookedJob> getAcceptedPrebookedJobs() {
		return acceptedPrebookedJobs;
	}

	public void setAcceptedPrebookedJobs(List<PreBookedJob> list) {
		this.acceptedPrebookedJobs = list;
	}

	private void notifyPrebookedJobsObservers(boolean newJobs) {
		for (PrebookedJobsUpdatedObserver observer : prebookedJobsUpdatedObservers) {
			observer.jobsUpdated(availablePrebookedJobsIds.size(), newJobs);
		}
	}

	/**
	 * Polling starts only when the first observer arrives. The new observer is called at once with
	 * the current count and newJobs false, since the data may already be set.
	 */
	public void registerPrebookedJobsUpdatedObserver(HailoDriverApplication app,
			PrebookedJobsUpdatedObserver observer) {
		if (prebookedJobsUpdatedObservers.isEmpty()) {
			// In case this is the first observer start polling for prebooks.
			app.startPrebooksPolling();
		}
		prebookedJobsUpdatedObservers.add(observer);
		// We should call manually as we have already set the data.
		observer.jobsUpdated(availablePrebookedJobsIds.size(), false);
	}

	/**
	 * Polling stops whenever the set is empty after removal. That includes removing an observer
	 * that was never registered.
	 */
	public void unregisterPrebookedJobsUpdatedObserver(HailoDriverApplication app,
			PrebookedJobsUpdatedObserver observer) {
		prebookedJobsUpdatedObservers.remove(observer);
		if (prebookedJobsUpdatedObservers.isEmpty()) {
			app.stopPrebooksPolling();
		}
	}

	public boolean isVerified() {
		return "OK".equals(this.getVerificationState());
	}

	/**
	 * Falls back to the empty item when no key is set or no item has that key.
	 */
	public DriverProfileItem getVehiclePhoto() {
		return getProfileItem(vehiclePhotoServerKey);
	}

	public void setVehiclePhotoServerKey(String vehiclePhotoServerKey) {
		this.vehiclePhotoServerKey = vehiclePhotoServerKey;
	}

	public Uri getJobOfferRingtoneUri() {
		return jobOfferRingtoneUri;
	}

	public void setJobOfferRingtoneUri(Uri jobOfferRingtoneUri) {
		this.jobOfferRingtoneUri = jobOfferRingtoneUri;
	}

	public boolean isCustomRingtonesEnabled() {
		return customRingtonesEnabled;
	}

	public void setCustomRingtonesEnabled(boolean customRingtonesEnabled) {
		this.customRingtonesEnabled = customRingtonesEnabled;
	}

	public boolean isGoingHomeActivated() {
		return goingHomeConfig != null && goingHomeConfig.isEnabled();
	}

	/**
	 * Sets the new going home configuration.
	 * 
	 * @param goingHomeConf The new going home configuration settings.
	 */
	public void setGoingHomeConfig(GoingHomeConfig goingHomeConf) {
		this.goingHomeConfig = goingHomeConf;
	}

	public void setFastPayHmsJson(String fastPayHmsJson) {
		this.fastPayHmsJson = fastPayHmsJson;
	}

	/**
	 * Builds a new message from the stored JSON on every call.
	 */
	public HmsMessage getFastPayHms() {
		return HmsMessage.createFastPayHms(fastPayHmsJson);
	}

	public LinkedHashMap<String, HmsMessage> getPendingHMSes() {
		return pendingHMSes;
	}

	public String getPrebookFilterDisplayText() {
		return prebookFilterDisplayText;
	}

	public void setPrebookFilterDisplayText(String prebookFilterDisplayText) {
		this.prebookFilterDisplayText = prebookFilterDisplayText;
	}

	public PrebookFilterType getPrebookFilterType() {
		return prebookFilterType;
	}

	public void setPrebookFilterType(PrebookFilterType prebookFilterType) {
		this.prebookFilterType = prebookFilterType;
	}

	public double getPrebookFilterLon() {
		return prebookFilterLon;
	}

	public void setPrebookFilterLon(double prebookFilterLon) {
		this.prebookFilterLon = prebookFilterLon;
	}

	public double getPrebookFilterLat() {
		return prebookFilterLat;
	}

	public void setPrebookFilterLat(double prebookFilterLat) {
		this.prebookFilterLat = prebookFilterLat;
	}

	/**
	 * Obtains the migration status for the driver's vehicle. See
	 * {@link com.renmelia.driver.utils.MyTaxiUtils#isDriverMigrated(HailoDriverApplication,
	 * String)}
	 * .
	 * 
	 * @param app Driver's application object.
	 * @return true If the driver's vehicle has gone through MyTaxi migration.
	 */
	public boolean isMigrated(HailoDriverApplication app) {
		return MyTaxiUtils.isDriverMigrated(app,
				getProfileItem("migration").getValue());
	}

	/**
	 * Obtains the termination status for the driver's vehicle. See
	 * {@link com.renmelia.driver.utils.MyTaxiUtils#isDriverTerminated(HailoDriverApplication,
	 * String)}
	 * .
	 * 
	 * @param app Driver's application object.
	 * @return true If the driver's vehicle has gone through MyTaxi termination.
	 */
	public boolean isTerminated(HailoDriverApplication app) {
		return MyTaxiUtils.isDriverTerminated(app,
				getProfileItem("migration").getValue());
	}

	/**
	 * Obtains the shift start reference key used by the server.
	 * 
	 * @return The shift start server key.
	 */
	public String getShiftStartServerKey() {
		return shiftStartServerKey;
	}

	/**
	 * Sets the shift start reference key
	 */
	public void setShiftStartServerKey(String shiftStartServerKey) {
		this.shiftStartServerKey = shiftStartServerKey;
	}

	/**
	 * Obtains the migration status for the driver's vehicle. See
	 * {@link com.renmelia.driver.utils.MyTaxiUtils#isDriverMigratable(HailoDriverApplication,
	 * String)}
	 * .
	 * 
	 * @param app Driver's application object.
	 * @return true If the driver's vehicle should go through MyTaxi migration.
	 */
	public boolean isCanMigrate(HailoDriverApplication app) {
		return MyTaxiUtils.isDriverMigratable(app,
				getProfileItem("migration").getValue());
	}

	/**
	 * Checks if this driver is under hard or soft migration.
	 * 
	 * @return true for a hard migration.
	 */
	public boolean isHardMigration(HailoDriverApplication app) {
		// The debug preference forces a hard migration regardless of the profile.
		return app.getPreferences().isDebugHardMigration() || ("hard".equals(getProfileItem(
				"migration").getValue()));
	}

	/**
	 * Keyed by order id, so the same order replaces the earlier message but keeps its original
	 * position. The auto-reject alarm is rescheduled after every change.
	 */
	public void addPendingHms(HailoDriverApplication app, HmsMessage hms) {
		pendingHMSes.put(hms.getOrderId(), hms);
		hms.setWasDelayed(true);
		AutoRejectJobReceiver.setNextAlarmIfNeeded(app);
		Log.d(TAG, "Add pending hms " + hms);
	}

	public void removePendingHms(HailoDriverApplication app, HmsMessage hms) {
		if (hms != null) {
			pendingHMSes.remove(hms.getOrderId());
		}
		Log.d(TAG, "Remove pending hms " + (hms != null ? hms.getOrderId() : null));
		AutoRejectJobReceiver.setNextAlarmIfNeeded(app);
	}

	/**
	 * LinkedHashMap iteration gives the oldest inserted order first.
	 */
	public HmsMessage getNextPendingHms() {
		if (pendingHMSes.isEmpty()) {
			return null;
		} else {
			// Return the first inserted pending HMS.
			HmsMessage hms = pendingHMSes.get(pendingHMSes.keySet().iterator().next());
			Log.d(TAG, "Get next pending hms " + hms);
			return hms;
		}
	}

	public HmsMessage getPendingHms(String orderId) {
		return pendingHMSes.get(orderId);
	}

	/**
	 * Checks if a home location is set for the driver
	 * @return false if a home location is not set
	 */
	public boolean isHomeLocationSet() {
		// A coordinate of exactly 0, or Double.MIN_VALUE (the smallest positive double), counts as
		// unset. A value that does not parse as a number also counts as unset.
		try {
			double homeLat = getGoingHomeLat();
			double homeLon = getGoingHomeLon();
			if (homeLat == Double.MIN_VALUE || homeLon == Double.MIN_VALUE || homeLat == 0
					|| homeLon == 0) {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns driver's going home longitude 
	 * @throws NumberFormatException if double is not formatted correctly
	 */
	public double getGoingHomeLon() throws NumberFormatException {
		// Throws NumberFormatException when the stored value is not numeric text.
		double homeLon = Double.parseDouble(getProfileItem("going_home_longitude").getValue());
		return homeLon;
	}

	/**
	 * Returns driver's going home latitude
	 * @throws NumberFormatException if double is not formatted correctly
	 */
	public double getGoingHomeLat() throws NumberFormatException {
		double homeLat = Double.parseDouble(getProfileItem("going_home_latitude").getValue());
		return homeLat;
	}

	/**
	 * Returns null when there is no payload. The stored driver for that id is reused; otherwise a
	 * new one is built with no stored state.
	 */
	public static Driver createFromLogin(JSONObject json, HailoDriverApplication app) {

		JSONObject payload = json.optJSONObject("payload");
		if (payload == null) {
			return null;
		}

		Driver driver = null;
		String driverId = payload.optString("driver");
		String driverConfig = app.getPreferences().getDriver(driverId);

		if (driverConfig == null || driverConfig.length() == 0) {
			driver = new Driver(driverId, payload.optString("name"), payload.optString("email"),
					null);
		} else {
			driver = Driver.fromJson(driverConfig);
		}
		if (driver == null) {
			driver = new Driver(driverId, payload.optString("name"), payload.optString("email"),
					null);
		}

		// An empty "shift" value marks the driver off shift and resets the shift counters.
		driver.setShiftId(payload.optString("shift"));
		// The payload gives seconds; the field holds milliseconds, e.g. 1,500 s becomes 1,500,000
		// ms.
		driver.setShiftStartMillis(payload.optLong("shiftstart") * 1000);

		JSONObject profilePayload = payload.optJSONObject("profile");
		if (profilePayload != null) {
			driver.setRegistrationState(profilePayload.optString("registration_state", ""));

			GetDriverProfileResponse loginRespDoc = GetDriverProfileResponse
					.createFromPayload(profilePayload);
			ProfileUtils.updateProfile(loginRespDoc, driver, app, false);
		}
		return driver;
	}
}
