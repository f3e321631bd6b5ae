/*
 * Registers a DebugInterface take-photo callback while the screen is in the foreground and removes
 * it on pause, so the callback is only set between onResume and onPause.
 */
package com.renmelia.driver.activities.debug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.renmelia.driver.R;
import com.renmelia.driver.debug.DebugInterface;

@SuppressLint({"SdCardPath"})
public class DebugGalleryActivity
        extends Activity
{
    private static final String TAG = DebugGalleryActivity.class.getSimpleName();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_gallery_activity);
    }

    public void onResume()
    {
        super.onResume();

        // Set again on every resume because onPause removes it.
        DebugInterface.setTakePhotoCallback(new DebugGalleryActivity.TakePhotoCallback()
        {
        });
    }

    public void onPause()
    {
        super.onPause();

        DebugInterface.removeTakePhotoCallback();
    }

    public static abstract interface TakePhotoCallback {
    }
}
