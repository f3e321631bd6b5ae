/*
 * Base receiver for broadcasts that end a blocking task. It first dismisses the activity's working
 * dialog, then calls success with the parcelable result when the error extra is 0, or calls error
 * otherwise.
 */
package com.renmelia.driver.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

public abstract class BlockingTaskReceiver<T extends Parcelable> extends BroadcastReceiver {

    private FragmentActivity activity;

    public BlockingTaskReceiver(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DialogUtils.removeWorkingDialog(activity);

        // The default of -1 means a broadcast without an error extra is treated as a failure.
        int error = intent.getIntExtra("broadcast_error_key", -1);
        if (error == 0) {
            T result = intent.getParcelableExtra("broadcast_object_key");
            success(result);
        } else {
            error(error);
        }
    }

    /**
     * Called when the broadcast carries a non-zero or missing error code.
     *
     * @param error The error code
     */
    public abstract void error(int error);

    public abstract void success(T result);
}
