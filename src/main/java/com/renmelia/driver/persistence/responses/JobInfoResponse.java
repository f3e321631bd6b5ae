/*
 * Reads job fields out of a JSON reply and keeps them for the caller, with Parcel support. create
 * returns an instance only when the root reports a true status. The Parcel constructor and
 * writeToParcel handle the five fields in the same order.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class JobInfoResponse implements Parcelable
{
    private String lastState;
    private int autotip;
    private String responseJobId;
    private double meter;
    private String meterType;

    private JobInfoResponse()
    {
        // Empty.
    }

    /**
     * Reads in the same order writeToParcel writes: lastState, autotip, responseJobId, meter,
     * meterType.
     */
    private JobInfoResponse (Parcel p)
    {
        lastState = p.readString();
        autotip = p.readInt();
        responseJobId = p.readString();
        meter = p.readDouble();
        meterType = p.readString();
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        dest.writeString(lastState);
        dest.writeInt(autotip);
        dest.writeString(responseJobId);
        dest.writeDouble(meter);
        dest.writeString(meterType);
    }

    /**
     * Returns null for a null root and for a status that is missing or false. Otherwise payload
     * and payload.job must both exist, because getJSONObject throws JSONException when either is
     * missing.
     */
    public static JobInfoResponse create(JSONObject root) throws Exception
    {
        if (root == null)
        {
            return null;
        }

        boolean status = root.optBoolean("status");
        if (status)
        {
            JobInfoResponse j = new JobInfoResponse();

            JSONObject job = root.getJSONObject("payload").getJSONObject("job");

            // The opt getters fall back instead of throwing: missing strings become empty, a
            // missing autotip becomes 0, and a missing meter becomes NaN.
            j.lastState = job.optString("last_state");
            j.autotip = job.optInt("autotip");
            j.responseJobId = job.optString("id");
            j.meter = job.optDouble("meter");
            j.meterType = job.optString("meter_type");

            return j;
        }

        return null;
    }

    public static final Parcelable.Creator<JobInfoResponse> CREATOR = new Parcelable.Creator<JobInfoResponse>()
    {
        @Override
        public JobInfoResponse createFromParcel (Parcel in)
        {
            return new JobInfoResponse(in);
        }

        @Override
        public JobInfoResponse[] newArray (int size)
        {
            return new JobInfoResponse[size];
        }
    };

    @Override
    public int describeContents ()
    {
        return 0;
    }

    public String getLastState()
    {
        return lastState;
    }

    public int getAutotip()
    {
        return autotip;
    }

    public String getResponseJobId()
    {
        return responseJobId;
    }

    public double getMeter()
    {
        return meter;
    }

    public String getMeterType()
    {
        return meterType;
    }
}
