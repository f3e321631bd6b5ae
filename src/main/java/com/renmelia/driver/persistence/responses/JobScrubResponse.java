/*
 * Wraps a Survey built from the payload.survey object of a JSON reply, and parcels it as a nested
 * Parcelable. setJobId lets a caller attach a job id to the wrapped survey after parsing.
 */
package com.renmelia.driver.persistence.responses;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.model.survey.Survey;

import org.json.JSONObject;

public class JobScrubResponse implements Parcelable
{
    private Survey survey;

    private JobScrubResponse()
    {
        // Empty.
    }

    private JobScrubResponse (Parcel in)
    {
        // The Survey class loader is passed so that the nested Parcelable can be resolved when
        // reading.
        survey = in.readParcelable(Survey.class.getClassLoader());
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        dest.writeParcelable(survey, flags);
    }

    /**
     * Returns null when root has no payload object. Otherwise the survey is whatever Survey.create
     * returns for payload.survey, and that argument is null when the key is missing.
     */
    public static JobScrubResponse create (Context context, JSONObject root)
    {
        JSONObject payload = root.optJSONObject("payload");

        if (payload == null)
        {
            return null;
        }

        JobScrubResponse jobScrubResponse = new JobScrubResponse();


        jobScrubResponse.survey = Survey.create(context, payload.optJSONObject("survey"));

        return jobScrubResponse;
    }

    public static final Parcelable.Creator<JobScrubResponse> CREATOR = new Parcelable.Creator<JobScrubResponse>()
    {
        @Override
        public JobScrubResponse createFromParcel (Parcel in)
        {
            return new JobScrubResponse(in);
        }

        @Override
        public JobScrubResponse[] newArray (int size)
        {
            return new JobScrubResponse[size];
        }
    };

    @Override
    public int describeContents ()
    {
        return 0;
    }

    public Survey getSurvey()
    {
        return survey;
    }

    /**
     * Does nothing when no survey is held. Otherwise it sets the id on the held survey.
     */
    public void setJobId(String jobId)
    {
        if (survey != null)
        {
            survey.setJobId(jobId);
        }
    }
}
