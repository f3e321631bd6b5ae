/*
 * Parcelable holder for a single status string, which is its only value written to and read from a
 * Parcel.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class JobFareResponse implements Parcelable
{
    private String status;

    private JobFareResponse()
    {
        // Empty.
    }

    private JobFareResponse (Parcel p)
    {
        status = p.readString();
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        dest.writeString(status);
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel. createFromParcel delegates to the
     * private Parcel constructor, which reads back the one string that writeToParcel wrote.
     */
    public static final Parcelable.Creator<JobFareResponse> CREATOR = new Parcelable.Creator<JobFareResponse>()
    {
        @Override
        public JobFareResponse createFromParcel (Parcel in)
        {
            return new JobFareResponse(in);
        }

        @Override
        public JobFareResponse[] newArray (int size)
        {
            return new JobFareResponse[size];
        }
    };

    @Override
    public int describeContents ()
    {
        return 0;
    }
}
