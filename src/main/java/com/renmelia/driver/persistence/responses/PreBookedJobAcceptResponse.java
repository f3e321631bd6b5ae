/*
 * Holds the status and reminder returned when a pre-booked job is accepted. create builds it from
 * a server JSON reply, and the Parcelable methods carry it between Android components. The parcel
 * constructor reads the fields in the same order that writeToParcel writes them.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.model.job.PreBookedJobStatus;

import org.json.JSONObject;

public class PreBookedJobAcceptResponse implements Parcelable
{
    private PreBookedJobStatus status;
    private int reminder;

    private PreBookedJobAcceptResponse(PreBookedJobStatus status, int reminder)
    {
        this.status = status;
        this.reminder = reminder;
    }

    private PreBookedJobAcceptResponse(Parcel p)
    {
        // Reads the status name first and then the reminder, matching writeToParcel. Changing
        // either order without the other garbles the object.
        this(PreBookedJobStatus.createFrom(p.readString()), p.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(status.name());
        dest.writeInt(reminder);
    }

    public static final Parcelable.Creator<PreBookedJobAcceptResponse> CREATOR = new Parcelable.Creator<PreBookedJobAcceptResponse>()
    {
        @Override
        public PreBookedJobAcceptResponse createFromParcel(Parcel source)
        {
            return new PreBookedJobAcceptResponse(source);
        }

        @Override
        public PreBookedJobAcceptResponse[] newArray(int size)
        {
            return new PreBookedJobAcceptResponse[size];
        }
    };

    public static PreBookedJobAcceptResponse create(JSONObject root)
    {
        JSONObject payload = root.optJSONObject("payload");
        if (payload == null)
        {
            // A reply without a payload object yields null rather than an empty response, so
            // callers must check for it.
            return null;
        }
        PreBookedJobStatus status = PreBookedJobStatus.createFrom(payload.optString("status"));
        // A missing reminder becomes 0.
        int reminder = payload.optInt("reminder");
        return new PreBookedJobAcceptResponse(status, reminder);
    }

    public PreBookedJobStatus getStatus()
    {
        return status;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public int getReminder()
    {
        return reminder;
    }
}
