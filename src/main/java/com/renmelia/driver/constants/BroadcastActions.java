package com.renmelia.driver.constants;

import com.renmelia.driver.i18n.I18nManager;

/**
 * Actions that can be used as the items of an Intent used to broadcast a
 * message. An action uniquely identifies a broadcast message that can be sent
 * or received.
 */
public class BroadcastActions extends com.renmelia.constants.BroadcastActions {

	/** Prefix for all broadcast actions */
	protected static final String PREFIX = "com.renmelia.driver.broadcast."
			+ I18nManager.getCity().getClass().getSimpleName() + ".";

	// Intent Actions
	
	/** Attempt a shift start. */
	public static final String SHIFT_START = PREFIX + "shiftstart";
	
	/** Attempt a shift end. */
	public static final String SHIFT_END = PREFIX + "shiftend";
	
	/** Attempt a login. */
	public static final String LOGIN = PREFIX + "login";
	
	/** Attempt to send feedback. */
	public static final String FEEDBACK = PREFIX + "feedback";

	/** Attempt to decline a job. */
	public static final String DECLINE_JOB = PREFIX + "declinejob";
	
	/** Attempt to accept a job. */
	public static final String ACCEPT_JOB = PREFIX + "acceptjob";
	
	/** Attempt a logout. */
	public static final String LOGOUT = PREFIX + "logout";
	
	/** Scrub a job. */
	public static final String JOB_SCRUB = PREFIX + "jobScrub";
	
	/** Driver has arrived for a job. */
	public static final String JOB_ARRIVED = PREFIX + "jobArrived";
	
	/** Job info. */
	public static final String JOB_INFO = PREFIX + "jobInfo";
	
	/** Last call for job info. */
	public static final String JOB_INFO_LAST_CALL = PREFIX + "jobInfoLastCall";
	
	/** Passenger on board. */
	public static final String JOB_POB = PREFIX + "jobPob";
	
	/** Job settled. */
	public static final String JOB_SETTLE = PREFIX + "jobSettled";
	
	/** Job ended. */
	public static final String JOB_END = PREFIX + "jobEnd";
	
	/** Set the destination. */
	public static final String SET_DESTINATION = PREFIX + "setDestination";
	
	/** Payment receipt. */
	public static final String PAYMENT_RECEIPT = PREFIX + "payment_receipt";
	
	/** Attempt to send password reset code. */
	public static final String SEND_CODE = PREFIX + "send_code";
	
	/** Attempt to reset password. */
	public static final String RESET_PASSWORD = PREFIX + "reset_password";
	
	/** Attempt to change password. */
	public static final String CHANGE_PASSWORD = PREFIX + "change_password";
	
	/** Loads the driver's profile. */
	public static final String LOAD_PROFILE = PREFIX + "loadProfile";

	/** Uploads an image. */
	public static final String UPLOAD_IMAGE = PREFIX + "uploadImage";
	
	/** Downloads an image. */
	public static final String DOWNLOAD_IMAGE = PREFIX + "downloadImage";
	
	/** Verify SMS code */
	public static final String VERIFY_SMS = PREFIX + "verifySms";
		
	/** Request SMS code */
	public static final String REQUEST_SMS = PREFIX + "requestSms";
	
	/** Crash Report */
	public static final String CRASH = PREFIX + "crash";
	
	/** Driver Profile */
	public static final String DRIVER_PROFILE = PREFIX + "driverProfile"; 
	
	/** Update Driver Profile */
	public static final String DRIVER_PROFILE_UPDATE = PREFIX + "driverProfileUpdate";
	
	/** Bug Report */
	public static final String BUG_REPORT = PREFIX + "bug_report";
	
	/** Driver Created Registration Notification */
	public static final String DRIVER_CREATED = PREFIX + "driverCreated";
	
	/** Driver Interaction */
	public static final String DRIVER_INTERACTION = PREFIX + "driverInteraction";
	
	/** Get experiments config */
	public static final String GET_EXPERIMENTS = PREFIX + "getExperiments";

	/** Load the Registration Configuration */
	public static final String LOAD_REGISTRATION_CONFIG = PREFIX + "loadRegistrationConfig";
	
	/** Load the Verification Configuration */
	public static final String LOAD_VERIFICATION_CONFIG = PREFIX + "loadVerificationConfig";
	
	/** Load the On Shift Configuration */
	public static final String LOAD_ONSHIFT_CONFIG = PREFIX + "loadOnShiftConfig";
	
	/** Get cities */
	public static final String GET_CITIES = PREFIX + "getCities";

	/** Get Job History */
	public static final String JOB_HISTORY = PREFIX + "jobHistory";
	
	/** Get the current available job offers from the API */
	public static final String AVAILABLE_JOBS = PREFIX + "availableJobs";
	
	/** Get the current accepted job offers from the API */
	public static final String ACCEPTED_JOBS = PREFIX + "acceptedJobs";
	
	/** Accept Pre-Book Job */
	public static final String ACCEPT_PRE_BOOKED_JOB = PREFIX + "acceptPreBookedJob";
	
	/** Clear the Job History */
	public static final String CLEAR_JOB_HISTORY = PREFIX + "clearJobHistory";
	
	/** Get the points for displaying the heatmap */ 
	public static final String HEATMAP_POINTS = PREFIX + "heatMap";
	
	/** Get the points for displaying the driver pickup routes */
	public static final String PICKUP_ROUTES = PREFIX + "pickupRoutes";
	
	/** A request to the System Ping Service */
	public static final String SYSTEM_PING = PREFIX + "systemPing";
	
	/** A request to the Service Types POST Service */
	public static final String SERVICE_TYPES_POST = PREFIX + "serviceTypesPost";
	
	/** A request to the Upload Request Service */
	public static final String UPLOAD_REQUEST = PREFIX + "uploadRequest";
	
	/** A request to the Upload Complete Service */
	public static final String UPLOAD_COMPLETE = PREFIX + "uploadComplete";
	
	/** A request to upload to S3 */
	public static final String UPLOAD_TO_S3 = PREFIX + "uploadToS3";
	
	/** A response from the Upload Request Service */
	public static final String UPLOAD_REQUEST_COMPLETED = PREFIX + "uploadRequestCompleted";
	
	/** A response from the Upload Complete Service */
	public static final String UPLOAD_COMPLETE_COMPLETED = PREFIX + "uploadCompleteCompleted";
	
	/** Upload to S3 completed */
	public static final String UPLOAD_TO_S3_COMPLETED = PREFIX + "uploadToS3Completed";
	
	/** Address Search */
	public static final String ADDRESS_SEARCH = PREFIX + "addressSearch";
	
	/** Job Quote */
	public static final String JOB_QUOTE = PREFIX + "jobQuote";
	
	
	/** Job Destination */
	public static final String JOB_DESTINATION = PREFIX + "jobDestination";
	
	/** Peak Time Changed */
	public static final String PEAK_TIME_CHANGED = PREFIX + "peakTimeChanged";
	
	/** Upcoming Peak Time */
	public static final String UPCOMING_PEAK_TIME = PREFIX + "upcomingPeakTime";
	
	/** Unallocated Priority Info Changed */
	public static final String PRIORITY_INFO_CHANGED = PREFIX + "priorityInfoChanged";
	
	/** Get driver stats */
	public static final String GET_STATS = PREFIX + "getStats";
	
	/** Get the fastpay link */
	public static final String FASTPAY_LINK = PREFIX + "fastPayLink";
	
	/** Turn Hailo jobs on. */
	public static final String HAILO_JOBS_ON = PREFIX + "hailoJobsOn";
	
	/** Turn Hailo jobs off. */
	public static final String HAILO_JOBS_OFF = PREFIX + "hailoJobsOff";

	/** Get the priority status */
	public static final String HAILO_PRIORITY_STATUS = PREFIX + "priorityStatus";
	
	/** Get SIE */
	public static final String GET_SIE = PREFIX + "getSie";
	
	/** Attempt a migration. */
	public static final String MIGRATION = PREFIX + "migration";
	
	/** Retrieve car makes.*/
	public static final String CAR_MAKE = PREFIX + "carMake";
	
	/** Retrieve car models for a car make.*/
	public static final String CAR_MODEL = PREFIX + "carModel";
	
	/** mytaxi update. */
	public static final String MYTAXI_UPDATE = PREFIX + "mytaxiUpdate";
	
	/** The API reported an invalid api token. */
	public static final String INVALID_API_TOKEN = PREFIX + "invalidApiToken";
	
}
