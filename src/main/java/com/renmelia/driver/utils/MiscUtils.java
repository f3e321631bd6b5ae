package com.renmelia.driver.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MiscUtils extends com.renmelia.utils.MiscUtils {

	@SuppressWarnings("unused")
	private static final String TAG = MiscUtils.class.getSimpleName();
	
	/**
	 * Gets the displayable string representing the version.
	 * 
	 * @param context The context
	 * @param releaseType The release type (0 for dev, 1 for staging)
	 * @return The string representing the version
	 */
	public static String getVersionForDisplaying(Context context, int releaseType) {
		// Release types other than 0 and 1 return the bare version with no suffix. For type 0 the
		// result is the version, a space, then the dev label.
		String rval = getVersion(context);
		switch (releaseType) {
		case 0:
			rval += " " + context.getString(R.string.dev);
			break;
		case 1:
			rval += " " + context.getString(R.string.staging);
			break;
		default:
			break;
		}
		return rval;
	}
	
	/**
	 * Gets the feedback header for sending with feedback messages.
	 * 
	 * @param context The application
	 * @param migrationFeedback Append the mytaxi migration marker
	 * @return The feedback header
	 */
	public static String getFeedbackHeader(HailoDriverApplication context, boolean migrationFeedback) {
		Driver driver = context.getCache().getDriver();
		String serviceType = "";
		
		if (driver != null) {
			serviceType = driver.getProfileItem("service_type").getValue();
		}
		
		// An empty service type is reported as "regular". This includes the case where no driver
		// is cached.
		if (serviceType.length() == 0) {
			serviceType = "regular";
		}
		
		// Every field ends with a newline. The migration marker, when requested, is the last line
		// and has no trailing newline. A missing driver is shown as "unknown", and a missing
		// driver or job as "none".
		return "Version: android " + MiscUtils.getVersion(context) + "\n" +
				"Locale: " + I18nManager.getCity().getCityName() + "\n" +
				"Device: " + getDeviceType() + "\n" +
				"OS: " + Build.VERSION.SDK_INT + "\n" +
				"Device language " + Locale.getDefault().getDisplayName(Locale.US) + "\n" +
				"DeviceId: " + context.getPreferences().getDeviceId() + "\n" +
				"Baseband version: " + Build.getRadioVersion() + "\n" +
				"Build Number: " + Build.ID + "\n" +
				"Kernel Version: " + System.getProperty("os.version") + "\n" +
				"Driver: " + ((driver == null) ? "unknown" : (driver.getDriverId() + " " + driver.getName())) + "\n" +
				"Driver app type: " + "D2" + "\n" +
				"Service Type: " + serviceType + "\n" +
				"Current job: " + ((driver == null || driver.getCurrentJob() == null) ? "none" : driver.getCurrentJob().getJobId()) + "\n" +
                "IsOffering: " + context.getPreferences().isOfferingJob() + "\n" +
				((migrationFeedback) ? "mytaxi_migration: Yes" : "");
		
	}
	
	/**
	 * Gets the image path name from a given image URI.
	 * 
	 * @param imageUri The image URI
	 * @return The path name
	 */
	public static String getImagePath(HailoDriverApplication context, Uri imageUri) {
		// A null URI returns null without querying the resolver.
		String rval = null;
		
		if (imageUri != null) {
			
			String[] projection = { MediaStore.Images.Media.DATA };
	
			// A null cursor, or a query with no rows, leaves the path null. The finally block
			// closes the cursor even if getColumnIndexOrThrow throws because the data column is
			// absent.
			Cursor cursor = context.getContentResolver().query(imageUri, projection, null, null, null);
			try {
				if (cursor != null) {
					
					int column_index = cursor
			                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			        if (cursor.moveToFirst()) {
			        	rval = cursor.getString(column_index);
			        }
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return rval;
	}
	
	/**
	 * Converts a local time (seconds since Jan 1 1970) to a server time (seconds
	 * since Jan 1 1970).
	 * 
	 * @param localTime The local time (seconds since Jan 1 1970)
	 * @return The server time (seconds since Jan 1 1970)
	 */
	public static long convertLocalToServerTime(HailoDriverApplication context, long localTime) {
		return convertLocalToServerTime(localTime, context.getPreferences().getServerTimeDeltaSeconds());
	}
	
	/**
	 * Converts a local time (seconds since Jan 1 1970) to a server time (seconds
	 * since Jan 1 1970).
	 * 
	 * @param localTime The local time (seconds since Jan 1 1970)
	 * @param serverTimeDeltaSeconds The server time delta in seconds
	 * @return The server time (seconds since Jan 1 1970)
	 */
	public static long convertLocalToServerTime(long localTime, long serverTimeDeltaSeconds) {
		// The delta is local minus server time. For example, local 1000 with a delta of 30 gives
		// server 970.
		return localTime - serverTimeDeltaSeconds;
	}
	
	/**
	 * Converts a server time (seconds since Jan 1 1970) to a local time (seconds 
	 * since Jan 1 1970).
	 * 
	 * @param serverTime The server time (seconds since Jan 1 1970) 
	 * @return The local time (seconds since Jan 1 1970)
	 */
	public static long convertServerToLocalTime(HailoDriverApplication context, long serverTime) {
		// This is the inverse of convertLocalToServerTime, so server 970 with a delta of 30 gives
		// local 1000 again.
		return serverTime + context.getPreferences().getServerTimeDeltaSeconds();
	}
	
	public static String getNetworkName(Context context) {
        TelephonyManager tm = (TelephonyManager) 
                context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }
	
	/**
	 * Writes a map to a {@link Parcel}, preceded by its size (-1 for a null map).
	 * @param out
	 * @param map
	 */
	public static void writeMapToParcelable(Parcel out, Map<String, String> map) {
		// The count goes first so the reader knows how many pairs follow. -1 keeps a null map
		// distinct from an empty one (0). Each pair is written as key, then value.
		out.writeInt(map != null ? map.size() : -1);
		if (map != null) {
			for (String key : map.keySet()) {
				out.writeString(key);
				out.writeString(map.get(key));
			}
		}
	}
	
	public static Map<String, String> readMapFromParcelable(Parcel in) {
		Map<String, String> map = null;
		// A count of -1 yields null and 0 yields an empty map. The loop never runs for a negative
		// count, so the null map is not touched.
		int count = in.readInt();
		
		if (count >= 0) {
			map = new HashMap<String, String>();
		}
		
        for (int i=0; i<count; i++) {
        	// Arguments are evaluated left to right, so the key is read before the value, matching
        	// the write order.
        	map.put(in.readString(), in.readString());
        }
        
        return map;
	}
	
	/**
	 * Gets additional debug headers to send with API calls. The returned map
	 * is empty.
	 * 
	 * @return The debug headers
	 */
	public static Map<String, String> getDebugHeaders() {
		Map<String, String> debugHeaders = new HashMap<String, String>();
				
		return debugHeaders;
	}

	/**
	 * Starts an activity to open Google Play.
	 * 
	 * @param context
	 */
	public static void openGooglePlayForUpgrade(Context context) {
		// Start activity
		try {
			// The store app URI is tried first. If no activity handles it,
			// ActivityNotFoundException switches to the web page.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.renmelia.driver"));
			context.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			// Fall back to the web page
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.renmelia.driver"));
			context.startActivity(intent);

		}
	}
	
	public static boolean isWazeInstalled(Context context) {
		// Only resolves the URI against activities in the default category. Nothing is launched,
		// so the result depends only on whether some app handles this scheme.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?q=London"));
		return context.getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY) != null;
	}
}
