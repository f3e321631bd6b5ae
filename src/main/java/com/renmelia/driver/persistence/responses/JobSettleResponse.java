/*
 * Parses the reply to settling a job into a status, a payment id and two configuration objects
 * taken from the payload. The configs are final and set only through the constructor, so create
 * builds them first and then fills status and paymentId through setters. The Parcel constructor
 * reads the four values back in the order writeToParcel writes them, with each config nested as a
 * Parcelable.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class JobSettleResponse implements Parcelable
{
    private String status;
    private String paymentId;
    private final PriorityDriversConfig priorityDriversConfig;
    private final GoingHomeConfig goingHomeConfig;

    private JobSettleResponse(PriorityDriversConfig priorityDriversConfig, GoingHomeConfig goingHomeConfig)
    {
        this.priorityDriversConfig = priorityDriversConfig;
        this.goingHomeConfig = goingHomeConfig;
    }

    private JobSettleResponse (Parcel p)
    {
        status = p.readString();
        paymentId = p.readString();
        // Class loaders are supplied so the nested Parcelables can be resolved. The read order
        // must match writeToParcel.
        priorityDriversConfig = p.readParcelable(PriorityDriversConfig.class.getClassLoader());
        goingHomeConfig = p.readParcelable(GoingHomeConfig.class.getClassLoader());
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        dest.writeString(status);
        dest.writeString(paymentId);
        dest.writeParcelable(priorityDriversConfig, flags);
        dest.writeParcelable(goingHomeConfig, flags);
    }

    public static final Parcelable.Creator<JobSettleResponse> CREATOR = new Parcelable.Creator<JobSettleResponse>()
    {
        @Override
        public JobSettleResponse createFromParcel (Parcel in)
        {
            return new JobSettleResponse(in);
        }

        @Override
        public JobSettleResponse[] newArray (int size)
        {
            return new JobSettleResponse[size];
        }
    };

    /**
     * Returns null when root has no payload object. serverTimeDeltaSeconds is passed unchanged to
     * PriorityDriversConfig.create together with payload.priority, which is null when absent.
     * GoingHomeConfig.create receives the whole payload.
     */
    public static JobSettleResponse create(JSONObject root, long serverTimeDeltaSeconds)
    {
        JobSettleResponse jobSettleResponse = null;
        JSONObject payload = root
            .optJSONObject("payload");

        if (payload != null)
        {
            jobSettleResponse =
                new JobSettleResponse(PriorityDriversConfig.create(
                    payload != null ? payload.optJSONObject("priority") : null, serverTimeDeltaSeconds),
                    GoingHomeConfig.create(payload));
            // optString gives an empty string, not null, when status or paymentid is missing. The
            // JSON key for the payment id is paymentid, all in lower case.
            jobSettleResponse.setStatus(payload.optString("status"));
            jobSettleResponse.setPaymentId(payload.optString("paymentid"));
        }

        return jobSettleResponse;
    }

    @Override
    public int describeContents ()
    {
        return 0;
    }

    public void setStatus(final String status)
    {
        this.status = status;
    }

    public String getStatus()
    {
        return status;
    }

    public void setPaymentId(final String paymentId)
    {
        this.paymentId = paymentId;
    }

    public String getPaymentId()
    {
        return paymentId;
    }
    
    public PriorityDriversConfig getPriorityDriversConfig()
    {
        return priorityDriversConfig;
    }

    public GoingHomeConfig getGoingHomeConfig()
    {
        return goingHomeConfig;
    }
}
