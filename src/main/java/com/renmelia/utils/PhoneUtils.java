package com.renmelia.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

public class PhoneUtils {

    private static final String TAG = PhoneUtils.class.getSimpleName();

    /**
     * Opens the dialler with the number filled in, so the driver places the call with one more
     * tap and no call permission is needed.
     */
    public static void callPhone(FragmentActivity activity, String phoneNumber) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No application can dial " + phoneNumber, e);
        }
    }
}
