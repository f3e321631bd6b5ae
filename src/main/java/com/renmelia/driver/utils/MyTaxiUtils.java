package com.renmelia.driver.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.ui.dialogs.GenericDialogFragment;
import com.renmelia.utils.Log;

/**
 * Sends intents to an external service in the package named below and interprets migration status
 * strings.
 */
public class MyTaxiUtils {

    private static final String TAG = MyTaxiUtils.class.getSimpleName();

    /**
     * Sends the sync event only if the driver is migrated and on shift.
     * 
     * @param context
     */
    public static void sendSyncIntent(HailoDriverApplication context) {
        sendSyncIntent(context, false);
    }
    
    /**
	 * Sends the sync event only if the driver is migrated and on shift,
	 * unless forced.
	 * 
	 * @param context
	 * @param forced Send the event regardless of the driver state
	 */
	public static void sendSyncIntent(HailoDriverApplication context, boolean forced) {
		Driver driver = context.getCache().getDriver();

		// Forced skips both checks. Otherwise a null driver makes isDriverMigrated false, so
		// isOnShift is only called on a non-null driver.
		if (forced || (isDriverMigrated(context) && driver.isOnShift())) {
			Intent intent = new Intent("taxi.android.driver.action.SYNC");
			appendLoginInfo(context, intent);
			send(context, intent);
		} else {
			Log.i(TAG, "Ignoring attempt to send sync event for null, non migrated driver or offshift");
		}
	}

	/**
	 * Sends a sync event marking the driver as not free.
	 * 
	 * @param context
	 */
	public static void sendSyncForJobOffer(HailoDriverApplication context) {
		Intent intent = new Intent("taxi.android.driver.action.SYNC");
		appendLoginInfo(context, intent);
		// This is put after appendLoginInfo, so it overwrites the FREE value computed there and
		// always reports busy.
		intent.putExtra("taxi.android.driver.extra.FREE", false);
		send(context, intent);
	}
	
	/**
	 * Checks if the current driver is migrated from the cache.
	 * @param context
	 * @return
	 */
	public static boolean isDriverMigrated(HailoDriverApplication context) {
		Driver driver = context.getCache().getDriver();
		// A missing driver counts as not migrated.
		return ((driver != null) && driver.isMigrated(context));
	}

	/**
	 * Sends the logout event only if the driver is migrated.
	 *
	 * @param context
	 */
	public static void sendLogoutIntent(HailoDriverApplication context) {
		// Unlike sync, logout needs only migration, not an on-shift driver.
		if (!isDriverMigrated(context)) {
			Log.i(TAG, "Ignoring logout event for null or non migrated driver");
		} else {
			Intent intent = new Intent("taxi.android.driver.action.LOGOUT");
			appendLoginInfo(context, intent);
			send(context, intent);
		}
	}

	/**
	 * Sends the check response event.
	 * @param context
	 */
	public static void sendCheckResponse(HailoDriverApplication context) {
		// Sent with no migration or shift check.
		Intent intent = new Intent("taxi.android.driver.action.CHECK_RESPONSE");
        appendLoginInfo(context, intent);
        send(context, intent);
	}
    
    /**
     * Appends the driver's login info to the intent.
     * 
     * @param context
     * @param intent
     */
    private static void appendLoginInfo(HailoDriverApplication context, Intent intent) {
    	Driver driver = context.getCache().getDriver();
        String driverLicense = null;

        if (driver != null) {
        	// The profile value under the shift start server key is sent as CAR. It stays null
        	// when no driver is cached.
        	driverLicense = driver.getProfileItem(driver.getShiftStartServerKey()).getValue(); 
        }

    	// USER is always put, as null when there is no driver.
    	intent.putExtra("taxi.android.driver.extra.USER", (driver != null) ? driver.getPhoneNumber() : null);
        // TOKEN is attached only for an on-shift, migrated driver. Otherwise the extra is absent
        // rather than null.
        if (driver != null && driver.isOnShift() && isDriverMigrated(context)) {
        	intent.putExtra("taxi.android.driver.extra.TOKEN", com.renmelia.utils.MyTaxiUtils.encryptToken(context.getPreferences().getApiToken()));
        }
    	intent.putExtra("taxi.android.driver.extra.CAR", driverLicense);

        // Busy/Free
        intent.putExtra("taxi.android.driver.extra.FREE", (driver != null && driver.isOnShift() && android.text.TextUtils.isEmpty(context.getPreferences().getAutoRejectOffersReason()) == true));
    }

    /**
     * Sends the intent to the MyTaxi migration service, if it can be handled.
     * @param context
     * @param intent
     */
    private static void send(HailoDriverApplication context, Intent intent) {
    	// set target service explicitly
    	intent.setComponent(new ComponentName("taxi.android.driver", "com.mytaxi.driver.feature.migration.service.MigrationService"));
    	// The explicit component targets one service. startService runs only when the package
    	// manager resolves it, so nothing starts if the other app is not installed.
    	if (canServiceIntentBeHandled(context, intent)) {
    		Log.i(TAG, "Sending " + com.renmelia.utils.MyTaxiUtils.getIntentAsString(intent));
    		context.startService(intent); 
    	}
    	else{
    		Log.i(TAG, "MyTaxi service doesn't exist. " +
    				"Unable to send " + com.renmelia.utils.MyTaxiUtils.getIntentAsString(intent));
    	}
    }
    
    /**
     * Sends the check intent to the MyTaxi migration service, if it can be handled.
     * @param context
     */
    public static void sendCheck(HailoDriverApplication context) {
    	// Unlike send, this carries no login extras because appendLoginInfo is not called.
    	Intent intent = new Intent("taxi.android.driver.action.CHECK");
    	// set target service explicitly
    	intent.setComponent(new ComponentName("taxi.android.driver", "com.mytaxi.driver.feature.migration.service.MigrationService"));
    	if (canServiceIntentBeHandled(context, intent)) {
    		Log.i(TAG, "Sending check intent " + com.renmelia.utils.MyTaxiUtils.getIntentAsString(intent));
    		context.startService(intent); 
    	}
    	else{
    		Log.i(TAG, "MyTaxi is not installed, unable to check credentials."); 
    	}
    }
    
    /**
     * Determines if mytaxi is installed on the device
     * 
     * @return true if mytaxi is installed
     */
    public static boolean isMyTaxiInstalled(HailoDriverApplication context) {
    	// Same package as the service component targeted by send and sendCheck.
    	return MiscUtils.isPackageInstalled(context, "taxi.android.driver");
    }
    
    /**
     * Launches Google Play to install mytaxi
     */
    public static void installMyTaxi(HailoDriverApplication context) {
    	MiscUtils.openUrl(context, "market://details?id=taxi.android.driver");
    }
    
    /**
     * Launches mytaxi
     */
    public static void launchMyTaxi(HailoDriverApplication context) {
    	MiscUtils.launchApplication(context, "taxi.android.driver");
    }

	private static boolean canServiceIntentBeHandled(HailoDriverApplication context, Intent intent) {
		// True when at least one service resolves for the intent.
		return context.getPackageManager().queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER).size() > 0;
	}
    
    public static boolean isDriverMigratable(HailoDriverApplication context, String migrationStatus) {
    	context.getPreferences();
    	// Only "soft" and "hard" count as migratable. Null or any other value returns false.
    	return ("soft".equals(migrationStatus) || "hard".equals(migrationStatus));
    }
    
    public static boolean isDriverMigrated(HailoDriverApplication context, String migrationStatus) {
    	context.getPreferences();
    	// Exact, case-sensitive match. A null status returns false.
    	return ("migrated".equals(migrationStatus));
    }
    
    public static boolean isDriverTerminated(HailoDriverApplication context, String migrationStatus) {
    	context.getPreferences();
    	// Exact, case-sensitive match. A null status returns false.
    	return ("terminated".equals(migrationStatus));
    }

	/**
	 * Shows a generic Hailo failed dialog, consistent with the MyTaxi
	 * migration app.
	 *
	 * @param connectivityError True if the failure could be due to connectivity
	 *                          issues, false if not.
	 * @param errorMessageConnectivity The message to display if it's likely a
	 *                                 connectivity error.
	 * @param errorMessageServer The message to display if it's likely a
	 *                                 server error.
	 * @param topButtonText The text to display for the top button
	 * @param middleButton2Text The text to display for the middle button
	 * @param bottomButtonText The text to display for the bottom button
	 * @param topButtonOnClickListener The on click listener for the top button,
	 *                                 or null to hide the top button.
	 * @param middleButton2OnClickListener The on click listener for the middle
	 *                                     button, or null to hide it.
	 * @param bottomButtonOnClickListener The on click listener for the bottom
	 *                                    button, or null to hide it.
	 */
	public static void showFailedDialog(
			final Context context,
			final FragmentManager fm,
			boolean connectivityError,
			int errorMessageConnectivity,
			int errorMessageServer,
			int topButtonText,
			int middleButton2Text,
			int bottomButtonText,
			final View.OnClickListener topButtonOnClickListener,
			final View.OnClickListener middleButton2OnClickListener,
			final View.OnClickListener bottomButtonOnClickListener) {

		// Hailo failed dialog
		GenericDialogFragment.Builder builder = new GenericDialogFragment.Builder();
		// connectivityError chooses the title, body and top image together.
		builder.withTitle((connectivityError ? R.string.whoops_exclamation : R.string.transfer_failed_dots));
		builder.withBody((connectivityError ? errorMessageConnectivity : errorMessageServer));
		builder.withCancelable(false);
		builder.withTopImage((connectivityError ? R.drawable.failure_retry : R.drawable.failure_perm));
		builder.withTopBackgroundColorResId(R.color.failed_background);
		builder.withVerticalButtons(true);

		// Button specs
		GenericDialogFragment.ButtonSpec.Builder middleButton2Builder = new GenericDialogFragment.ButtonSpec.Builder();
		middleButton2Builder.withLabel(middleButton2Text);
		middleButton2Builder.withColor(context.getResources().getColor(R.color.mid_grey));
		middleButton2Builder.withClickListener(middleButton2OnClickListener);
		// All three specs are built, but only those with a non-null listener are added below.
		GenericDialogFragment.ButtonSpec.Builder topButtonBuilder = new GenericDialogFragment.ButtonSpec.Builder();
		topButtonBuilder.withLabel(topButtonText);
		topButtonBuilder.withColor(context.getResources().getColor(R.color.hailo_yellow));
		topButtonBuilder.withClickListener(topButtonOnClickListener);
		GenericDialogFragment.ButtonSpec.Builder bottomButtonBuilder = new GenericDialogFragment.ButtonSpec.Builder();
		bottomButtonBuilder.withLabel(bottomButtonText);
		bottomButtonBuilder.withColor(context.getResources().getColor(R.color.danger_red));
		bottomButtonBuilder.withClickListener(bottomButtonOnClickListener);

		// Add buttons
		if (topButtonOnClickListener != null) {
			builder.addButton(topButtonBuilder.build());
		}
		if (middleButton2OnClickListener != null) {
			builder.addButton(middleButton2Builder.build());
		}
		if (bottomButtonOnClickListener != null) {
			builder.addButton(bottomButtonBuilder.build());
		}
		builder.build().show(fm, "failed_mytaxi_dialog");
	}

}
