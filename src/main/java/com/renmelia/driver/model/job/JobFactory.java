package com.renmelia.driver.model.job;

import android.database.Cursor;

import com.renmelia.utils.Log;

import org.json.JSONException;

public class JobFactory {

    private static final String TAG = JobFactory.class.getSimpleName();

    private JobFactory() {
    }

    /**
     * Creates a hailo job from a database cursor
     *
     * @param crsr The Cursor
     * @return The newly created HailoJob
     */
    public static HailoJob createHailoJob(Cursor crsr) {
        HailoJob hailoJob = null;

        try {
            // The job is stored as JSON in the "params" column. On a parse failure this logs and
            // returns null, so callers must handle null.
            hailoJob = HailoJob.fromJson(crsr.getString(crsr.getColumnIndex("params")));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to load the job");
        }

        return hailoJob;
    }




}
