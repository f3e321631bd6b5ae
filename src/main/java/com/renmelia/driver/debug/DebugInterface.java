/*
 * Process-wide static holder for one debug photo callback and three debug switches that start out
 * false. Setting a callback replaces the single shared reference, and removing it sets that
 * reference to null.
 */
package com.renmelia.driver.debug;

import com.renmelia.driver.activities.debug.DebugGalleryActivity;

public class DebugInterface
{
	private static final String TAG = DebugInterface.class.getSimpleName();

	private static DebugGalleryActivity.TakePhotoCallback takePhotoCallback;

	private static boolean shouldSkipEventPopups = false;
	private static boolean shouldUseMockPhoto = false;
	private static boolean isAutoTestModeEnabled = false;

	public static void setTakePhotoCallback(DebugGalleryActivity.TakePhotoCallback callback)
	{
		takePhotoCallback = callback;
	}

	public static void removeTakePhotoCallback()
	{
		takePhotoCallback = null;
	}
}
