/*
 * Represents a past job record (creation time, money amounts, pickup, destination and dropoff
 * places, last state) built from server JSON by create and passed between Android components as a
 * Parcel. create turns the server's payment_type and job_type strings into small integer codes,
 * and getType combines the two codes into a JobType on each call. Coordinates default to 0.0 when
 * absent, and the hasPickupLatLng and hasDropoffLatLng checks treat that pair as no location.
 * Cancellation is read from the last_state string.
 */
package com.renmelia.driver.model.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class HistoricJob implements Parcelable {

    /**
     * Delegates to the private Parcel constructor, which must read fields in the same order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<HistoricJob> CREATOR = new Parcelable.Creator<HistoricJob>() {

        @Override
        public HistoricJob createFromParcel(Parcel source) {
            return new HistoricJob(source);
        }

        @Override
        public HistoricJob[] newArray(int size) {
            return new HistoricJob[size];
        }

    };
    private long created;
    private double tip;
    private double fare;
    private double charge;
    private String id;
    private int paymentType;
    private String lastState;
    private String customer;
    private String pickup;
    private double pickup_latitude;
    private double pickup_longitude;
    private String destination;
    private double destination_latitude;
    private double destination_longitude;
    private String dropoff;
    private double dropoff_latitude;
    private double dropoff_longitude;
    private boolean isFixedFare;
    private int jobType;

    /**
     * Private so that instances come only from create or from a Parcel.
     */
    private HistoricJob() {
        // Don't construct
    }

    private HistoricJob(Parcel source) {
        created = source.readLong();
        tip = source.readDouble();
        fare = source.readDouble();
        charge = source.readDouble();
        id = source.readString();
        paymentType = source.readInt();
        lastState = source.readString();
        customer = source.readString();
        pickup = source.readString();
        pickup_latitude = source.readDouble();
        pickup_longitude = source.readDouble();
        destination = source.readString();
        destination_latitude = source.readDouble();
        destination_longitude = source.readDouble();
        dropoff = source.readString();
        dropoff_latitude = source.readDouble();
        dropoff_longitude = source.readDouble();
        isFixedFare = source.readByte() == 1;
        jobType = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(created);
        dest.writeDouble(tip);
        dest.writeDouble(fare);
        dest.writeDouble(charge);
        dest.writeString(id);
        dest.writeInt(paymentType);
        dest.writeString(lastState);
        dest.writeString(customer);
        dest.writeString(pickup);
        dest.writeDouble(pickup_latitude);
        dest.writeDouble(pickup_longitude);
        dest.writeString(destination);
        dest.writeDouble(destination_latitude);
        dest.writeDouble(destination_longitude);
        dest.writeString(dropoff);
        dest.writeDouble(dropoff_latitude);
        dest.writeDouble(dropoff_longitude);
        dest.writeByte((byte) (isFixedFare ? 1 : 0));
        dest.writeInt(jobType);
    }

    public long getCreated() {
        return this.created;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Computed from the stored codes on each call rather than kept as a field, so the Parcel
     * carries only the two integers.
     */
    public JobType getType() {
        return JobType.forJobAndPayment(jobType, paymentType);
    }

    /**
     * Maps a null or zero-length pickup to "" so callers always get a non-null string.
     */
    public String getPickup() {
        return pickup != null && pickup.length() != 0 ? pickup
                : "";
    }

    /**
     * Uses (0, 0) as the marker for a missing position, matching the 0.0 defaults in create; a
     * real point at exactly 0,0 therefore also reports false.
     */
    public boolean hasPickupLatLng() {
        return pickup_latitude != 0.0d || pickup_longitude != 0.0d;
    }

    public LatLng getPickupLatLng() {
        return new LatLng(pickup_latitude, pickup_longitude);
    }

    public double getCharge() {
        return this.charge;
    }

    public String getDropoff() {
        return this.dropoff;
    }

    public boolean hasDropoffLatLng() {
        return dropoff_latitude != 0.0d || dropoff_longitude != 0.0d;
    }

    public LatLng getDropoffLatLng() {
        return new LatLng(dropoff_latitude, dropoff_longitude);
    }

    /**
     * create reads these three with optDouble and no default, so if the JSON lacked any of tip,
     * fare or charge that amount is NaN and so is the sum.
     */
    public double getMoney() {
        return tip + fare + charge;
    }

    public boolean isFixedFare() {
        return isFixedFare;
    }

    /**
     * A null json throws NullPointerException at the first read. Each key is read on its own, so
     * missing keys give defaults instead of errors: coordinates 0.0, fixed_fare false, and the
     * payment and job codes 1.
     */
    public static HistoricJob create(JSONObject json) {
        HistoricJob job = new HistoricJob();
        job.created = json.optLong("created");
        job.tip = json.optDouble("tip");
        job.fare = json.optDouble("fare");
        job.charge = json.optDouble("charge");
        job.id = json.optString("id");
        job.paymentType = getPaymentType(json);
        job.lastState = json.optString("last_state");
        job.customer = json.optString("customer");
        job.pickup = json.optString("pickup_location");
        job.pickup_latitude = json.optDouble("pickup_latitude", 0.0);
        job.pickup_longitude = json.optDouble("pickup_longitude", 0.0);
        job.destination = json.optString("destination");
        job.destination_latitude = json.optDouble("destination_latitude", 0.0);
        job.destination_longitude = json.optDouble("destination_longitude", 0.0);
        job.dropoff = json.optString("dropoff_location");
        job.dropoff_latitude = json.optDouble("dropoff_latitude", 0.0);
        job.dropoff_longitude = json.optDouble("dropoff_longitude", 0.0);
        job.isFixedFare = json.optBoolean("fixed_fare", false);
        job.jobType = getJobType(json);

        return job;
    }

    /**
     * Codes: card 3, account 2, cancellationCharge 4; any other value, and a missing key (which
     * defaults to "cash"), gives 1. For example "account" yields 2, which forJobAndPayment later
     * reports as HAILO_CARD.
     */
    private static int getPaymentType(JSONObject json) {
        String paymentTypeString = json.optString("payment_type", "cash");
        final int paymentType;
        if ("card".equals(paymentTypeString)) {
            paymentType = 3;
        } else if ("account".equals(paymentTypeString)) {
            paymentType = 2;
        } else if ("cancellationCharge".equals(paymentTypeString)) {
            paymentType = 4;
        } else {
            paymentType = 1;
        }
        return paymentType;
    }

    /**
     * Only "fastpay" yields 2; every other value, including a missing key defaulting to "hailo",
     * yields 1.
     */
    private static int getJobType(JSONObject json) {
        String jobTypeString = json.optString("job_type", "hailo");
        final int jobType;
        if ("fastpay".equals(jobTypeString)) {
            jobType = 2;
        } else {
            jobType = 1;
        }
        return jobType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Both checks compare exact strings, so any other last_state, including a missing one, counts
     * as not cancelled.
     */
    public boolean canceledByDriver() {
        return "driver-scrub".equals(lastState);
    }

    public boolean canceledByCustomer() {
        return "customer-scrub".equals(lastState);
    }

    public boolean canceled() {
        return canceledByDriver() || canceledByCustomer();
    }

    public enum JobType {
        HAILO_CASH, HAILO_CARD, FASTPAY, CANCELLATION_CHARGE;

        /**
         * The job code is tested first, so a fastpay job is FASTPAY whatever its payment code.
         * Otherwise card (3) and account (2) both give HAILO_CARD, cash (1) gives HAILO_CASH, 4
         * gives CANCELLATION_CHARGE, and any unknown code falls back to HAILO_CASH. Example:
         * jobType 1 with paymentType 4 passes the first four tests and becomes
         * CANCELLATION_CHARGE.
         */
        public static JobType forJobAndPayment(int jobType, int paymentType) {
            final JobType type;
            if (jobType == 2) {
                type = FASTPAY;
            } else if (paymentType == 3) {
                type = HAILO_CARD;
            } else if (paymentType == 2) {
                type = HAILO_CARD;
            } else if (paymentType == 1) {
                type = HAILO_CASH;
            } else if (paymentType == 4) {
                type = CANCELLATION_CHARGE;
            } else {
                type = HAILO_CASH;
            }
            return type;
        }
    }

}
