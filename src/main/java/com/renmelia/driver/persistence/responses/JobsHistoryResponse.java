/*
 * Holds a list of HistoricJob entries parsed from a JSON array under payload, and parcels them as
 * a count followed by each job.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.model.job.HistoricJob;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobsHistoryResponse implements Parcelable
{
    /**
     * The list starts empty, so every construction path, including the Parcel one, adds to a list
     * that already exists.
     */
    private ArrayList<HistoricJob> jobs = new ArrayList<HistoricJob>();

    private JobsHistoryResponse()
    {
        // Empty.
    }

    /**
     * Reads the count first, then exactly that many jobs, which mirrors writeToParcel. A count of
     * 0 leaves the list empty.
     */
    private JobsHistoryResponse (Parcel p)
    {
        int size = p.readInt();

        for (int i = 0; i < size; i++)
        {
            jobs.add((HistoricJob) p.readParcelable(HistoricJob.class.getClassLoader()));
        }
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        dest.writeInt(jobs.size());
        for (HistoricJob job : jobs)
        {
            // writeParcelable records each job's class name, so readParcelable can recreate the
            // job.
            dest.writeParcelable(job, 0);
        }
    }

    /**
     * Returns the internal list itself, so any change the caller makes alters this response.
     */
    public List<HistoricJob> getJobs()
    {
        return jobs;
    }

    /**
     * A missing or non-array payload yields an empty list, not null. Each element is cast to
     * JSONObject, so every element must be a JSON object.
     */
    public static JobsHistoryResponse create(JSONObject root) throws Exception
    {
        JobsHistoryResponse jobsHistoryResponse = new JobsHistoryResponse();

        JSONArray payload = root.optJSONArray("payload");

        if (payload != null)
        {
            for (int i = 0; i < payload.length(); i++)
            {
                jobsHistoryResponse.jobs.add(HistoricJob.create(((JSONObject)payload.get(i))));
            }
        }

        return jobsHistoryResponse;
    }

    public static final Parcelable.Creator<JobsHistoryResponse> CREATOR = new Parcelable.Creator<JobsHistoryResponse>()
    {
        @Override
        public JobsHistoryResponse createFromParcel (Parcel in)
        {
            return new JobsHistoryResponse(in);
        }

        @Override
        public JobsHistoryResponse[] newArray (int size)
        {
            return new JobsHistoryResponse[size];
        }
    };

    @Override
    public int describeContents ()
    {
        return 0;
    }
}
