/*
 * Translates integer error codes into decisions and Android string resource ids: whether the code
 * should end the server session, whether it is a temporary connectivity or server failure, and
 * which title and message resources describe it. All three methods are static and keep no state,
 * so callers may use them in any order. A caller can check the two predicates to pick a course of
 * action and then fetch header and body resources for a dialog. Header lookup falls back to a
 * caller-supplied default, while description lookup logs an unknown code and falls back to a
 * generic client error.
 */
package com.renmelia.driver.constants;

import com.renmelia.driver.R;
import com.renmelia.utils.Log;

/**
 * Maps error codes to string resources.
 */
public class ErrorCodes extends com.renmelia.constants.ErrorCodes {

	/** logging tag */
	private static final String TAG = ErrorCodes.class.getSimpleName();

	/**
	 * Decide if this error code means that we log the user out server.
	 * 
	 * @param errorCode
	 *            the error code to check
	 * @return if we should log the user out
	 */
	public static boolean shouldLogUserOutServer(int errorCode) {
		// Exactly three codes trigger a server logout, and each also has its own message in
		// getErrorDescriptionResource: 201 gives the session expired text, 1351 the already signed
		// in text, and 1002 the invalid driver text it shares with 1304. The same code can
		// therefore both log the driver out and explain why.
		return 201 == errorCode
				|| 1351 == errorCode
				|| 1002 == errorCode;
	}
	
	/**
	 * Decides if the error code is temporary and indicates an issue with
	 * connectivity or the server.
	 *  
	 * @param error The error code to check.
	 * @return true if the error is a temporary connectivity or server error.
	 */
	public static boolean temporaryConnectivityOrServerError(int error) {
		// The negative codes -1 and -2 are the client side connectivity and server errors, and 11
		// maps to the generic something went wrong message. Any other value, including 0, returns
		// false.
		return error == -1 || error == -2 || error == 11;
	}
	
	/**
	 * Get the title string resource for an error.
	 * 
	 * @param errorCode
	 *            error code
	 * @param def
	 *            resource returned when the code has no specific header
	 * @return header
	 */
	public static int getErrorHeaderResource(int errorCode, int def) {
		// Only six codes have a dedicated header, and each of them also has its own body in
		// getErrorDescriptionResource, so a dialog built from both stays paired. For example, 5510
		// gives the GPS off header together with the body asking to enable GPS for prebooks.
		switch (errorCode) {
		case 1052:
			return R.string.documents_expired;
		case 4400:
			return R.string.tpep_shifton_error_dialog_header;
		case 4402:
			return R.string.tpep_alloc_error_dialog_header;
		case 4404:
			return R.string.tpep_shifton_error_no_ehails_dialog_header;
		case 5510:
			return R.string.your_gps_is_off;
		case 5511:
			return R.string.outside_of_sector;
		}
		// Any other code, for example 201, returns def unchanged, so the caller chooses the
		// generic title.
		return def;
	}

	/**
	 * Get the string resource for a given error code.
	 * 
	 * @param errorCode the error code.
	 * @return the string resource for the error.
	 */
	public static int getErrorDescriptionResource(int errorCode) {
		int message;
		// Every case assigns message and breaks, and the default also assigns, so message is
		// always set before the return. Stacked cases such as 1301 to 1303 share one resource.
		switch (errorCode) {
		case 11:
			message = R.string.error_something_went_wrong;
			break;
		case 5:
			message = R.string.error_permision_denied;
			break;

		case 201:
			message = R.string.error_session_expired;
			break;
		case 1367:
			message = R.string.account_suspended_contact_support;
			break;
		case 1305:
			message = R.string.error_driver_not_logged_in;
			break;
		case 1351:
			message = R.string.error_driver_already_signed_in;
			break;
		case 3306:
			message = R.string.error_phone_number_already_in_use;
			break;
		case 3307:
			message = R.string.error_invalid_phone_number;
			break;
		case 3308:
			message = R.string.error_phone_number_already_updated;
			break;

		case 3303:
			message = R.string.invalid_code;
			break;
		case 1002:
		case 1304:
			message = R.string.error_invalid_driver;
			break;
		case 1301:
		case 1302:
		case 1303:
			message = R.string.error_wrong_phone_password;
			break;

		case 1017:
			message = R.string.error_vehicle_not_identified;
			break;
		case 1102:
			message = R.string.error_invalid_job_argument;
			break;
		case 1113:
			message = R.string.error_job_already_accepted;
			break;
		case 1114:
			message = R.string.error_job_expired;
			break;
		case 1101:
			message = R.string.error_missing_job_argument;
			break;
		case 1126:
			message = R.string.error_missing_reason_argument;
			break;
		case 1135:
			message = R.string.unable_to_set_the_fixed_fare;
			break;
			
			//Client side errors
		case -2:
			// Negative codes are raised on the client rather than sent by the server. These are
			// the same -1 and -2 that temporaryConnectivityOrServerError treats as temporary.
			message = R.string.error_server;
			break;
		case -1:
			message = R.string.error_connectivity;
			break;
			
		case 1007:
			message = R.string.error_invalid_license;
			break;

		case 1011:
			message = R.string.error_wrong_license;
			break;

		case 5011:
			message = R.string.app_upgrade_needed;
			break;
		case 1600:
			message = R.string.error_missing_paymentid_argument;
			break;
		case 1601:
			message = R.string.error_invalid_paymentid_argument;
			break;
		case 1602:
			message = R.string.error_payment_already_rebated;
			break;
		case 1603:
			message = R.string.error_can_rebate_only_card_payment;
			break;
		case 3302:
			message = R.string.error_unknown_mobile;
			break;

		case 1018:
			message = R.string.invalid_vehicle_reg_no;
			break;

		case 1312:
			message = R.string.password_is_too_short;
			break;

		case 1022:
			message = R.string.lon_pa_please_contact_your_driver_centre;
			break;

		case 5502:
			message = R.string.unable_to_accept_prebook_job_already_taken;
			break;

		case 5501:
			message = R.string.unable_to_accept_prebook_job_no_access;
			break;

		case 5510:
			message = R.string.to_accept_prebooks_enable_gps;
			break;

		case 5511:
			message = R.string.you_cannot_accept_prebook_outside_sector;
			break;

		case 5506:
			message = R.string.unable_to_accept_prebook_job_too_close;
			break;

		case 5507:
			message = R.string.unable_to_confirm_job_expired;
			break;

		case 5508:
			message = R.string.unable_to_confirm_job_cancelled;
			break;
			
		case 1356:
			message = R.string.error_invalid_current_password;
			break;
			
		case 4400:
			message = R.string.tpep_shifton_error_dialog_body;
			break;
		case 4402:
			message = R.string.tpep_alloc_error_dialog_body;
			break;
		case 4404:
			message = R.string.tpep_shifton_error_no_ehails_dialog_body;
			break;
		case 1052:
			message = R.string.your_documents_have_expired_renew;
			break;

			// profile error codes
		case 2508:
			message = R.string.profile_error_code_2508;
			break;

		case 2509:
			message = R.string.profile_error_code_2509;
			break;

		case 2510:
			message = R.string.profile_error_code_2510;
			break;

		case 2511:
			message = R.string.profile_error_code_2511;
			break;

		case 2512:
			message = R.string.profile_error_code_2512;
			break;

		case 2513:
			message = R.string.profile_error_code_2513;
			break;

		case 2514:
			message = R.string.profile_error_code_2514;
			break;

		case 2515:
			message = R.string.profile_error_code_2515;
			break;

		case 2516:
			message = R.string.profile_error_code_2516;
			break;

		case 2517:
			message = R.string.profile_error_code_2517;
			break;

		case 2518:
			message = R.string.profile_error_code_2518;
			break;

		case 2519:
			message = R.string.profile_error_code_2519;
			break;

		case 2520:
			message = R.string.profile_error_code_2520;
			break;

		case 2521:
			message = R.string.profile_error_code_2521;
			break;

		case 2522:
			message = R.string.profile_error_code_2522;
			break;

		case 2523:
			message = R.string.profile_error_code_2523;
			break;

		case 2524:
			message = R.string.profile_error_code_2524;
			break;

		case 2525:
			message = R.string.profile_error_code_2525;
			break;

		case 2526:
			message = R.string.profile_error_code_2526;
			break;

		case 2527:
			message = R.string.profile_error_code_2527;
			break;

		case 2528:
			message = R.string.profile_error_code_2528;
			break;

		case 2529:
			message = R.string.profile_error_code_2529;
			break;

		case 2530:
			message = R.string.profile_error_code_2530;
			break;

		case 2531:
			message = R.string.profile_error_code_2531;
			break;

		case 2532:
			message = R.string.profile_error_code_2532;
			break;

		case 2533:
			message = R.string.profile_error_code_2533;
			break;

		case 2534:
			message = R.string.profile_error_code_2534;
			break;

		case 2535:
			message = R.string.profile_error_code_2535;
			break;

		case 2536:
			message = R.string.profile_error_code_2536;
			break;

		case 2537:
			message = R.string.profile_error_code_2537;
			break;

		case 2538:
			message = R.string.profile_error_code_2538;
			break;

		case 2539:
			message = R.string.profile_error_code_2539;
			break;

		case 2540:
			message = R.string.profile_error_code_2540;
			break;
		default:
			// unknown code: log it and fall back to a generic client error
			Log.logStack(TAG, "Received unexpected error code:" + errorCode);
			// The unexpected code is logged under TAG together with its value so a missing mapping
			// can be traced, and the generic client error string is returned in its place.
			message = R.string.error_client;
			break;
		}
		return message;
	}
}
