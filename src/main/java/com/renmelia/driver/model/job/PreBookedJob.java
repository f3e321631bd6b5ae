/*
 * Holds one pre-booked job (pickup and destination locations, fare, status, reminder offset,
 * requested service types and ride details) and converts it between the live object, a JSON string
 * (toJson and fromJson) and an Android Parcel. Parcel conversion goes through
 * PreBookedJobParcelablePlease, which reads and writes the package-private fields directly in a
 * fixed order. Reminder timing is derived from the pickup time in milliseconds, the reminder
 * offset in seconds and a server clock delta that callers supply. Pickup date text compares the
 * pickup's calendar day with today and tomorrow in the default time zone. accept starts a
 * background task that carries the driver's last known position.
 */
package com.renmelia.driver.model.job;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.services.blocking_tasks.AcceptPreBookedJobTask;
import com.renmelia.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class PreBookedJob implements Parcelable {

    private static final String JSON_PICKUP_KEY = "pickup";
    private static final String JSON_DESTINATION_KEY = "destination";
    private static final String JSON_JOB_STATUS_KEY = "jobStatus";
    private static final String JSON_FARE_KEY = "fare";
    private static final String JSON_JOB_ID_KEY = "jobId";
    private static final String JSON_REMINDER_KEY = "reminderSec";
    private static final String JSON_WAS_REMINDER_KEY = "wasReminderDisplayed";
    private static final String JSON_REQUESTED_ST = "requestedSt";
    private static final String JSON_PASSENGERS_KEY = "passengers";
    private static final String JSON_ACCESSIBLE_KEY = "accessible";
    private static final String JSON_MUST_ACTIVATE_KEY = "must_activate";
    private static final String JSON_FLIGHT_NO = "flightNo";
    private static final String JSON_FLIGHT_NO_URL = "flightNoUrl";
    private static final String JSON_GRANTS_PRIORITY_KEY = "grantsPriority";


    /**
     * Fields are package-private so PreBookedJobParcelablePlease in this package can read and
     * assign them directly; adding a field means adding it to both of that class's methods in the
     * same position.
     */
    PreBookedJobLocation pickup;
    PreBookedJobLocation destination;
    String jobId;
    PreBookedJobFare fare;
    PreBookedJobStatus status;
    /**
     * Seconds before pickup at which the reminder falls due; getReminderTimeFromNowInMilis
     * converts it to milliseconds and subtracts it from the time left until pickup.
     */
    long reminderSec;
    boolean wasReminderDisplayed;
    /**
     * Insertion-ordered, so getOriginalServiceType returns the first type that was added or read
     * from the JSON array.
     */
    LinkedHashSet<String> requestedServiceTypes;
    int passengers;
    boolean accessible;
    boolean mustActivate;
    /**
     * Stored trimmed of surrounding whitespace by the public constructor; parcel and setter paths
     * are not trimmed here.
     */
    String flightNo;
    String flightNoUrl;
    boolean grantsPriority;

    /**
     * Used only by CREATOR: it leaves every field unset until
     * PreBookedJobParcelablePlease.readFromParcel fills them.
     */
    @SuppressWarnings("unused")
    private PreBookedJob() { // Parcelable
    }

    public PreBookedJob(String jobId, PreBookedJobLocation pickup, PreBookedJobLocation destination,
                        PreBookedJobFare fare, PreBookedJobStatus status, long reminderSec,
                        LinkedHashSet<String> requestedServiceTypes, int passengers, boolean accessible,
                        boolean mustActivate, String flightNo, String flightNoUrl, boolean grantsPriority) {
        this.jobId = jobId;
        this.pickup = pickup;
        this.destination = destination;
        this.fare = fare;
        this.status = status;
        this.reminderSec = reminderSec;
        // Always false on construction, so fromJson has to restore the saved flag after calling
        // this constructor.
        this.wasReminderDisplayed = false;
        this.requestedServiceTypes = requestedServiceTypes;
        this.passengers = passengers;
        this.accessible = accessible;
        this.mustActivate = mustActivate;
        // A null flight number stays null; any other value has leading and trailing whitespace
        // removed.
        this.flightNo = flightNo == null ? null : flightNo.trim();
        this.flightNoUrl = flightNoUrl;
        this.grantsPriority = grantsPriority;
    }

    /**
     * Serializes the object to json string.
     *
     * @return PreBookedJob as a json string.
     * @throws org.json.JSONException
     */
    public String toJson() throws JSONException {
        JSONObject jobJSON = new JSONObject();
        jobJSON.put(JSON_JOB_ID_KEY, this.jobId);
        // status, pickup, destination and fare must be non-null here, or serialization fails with
        // a NullPointerException.
        jobJSON.put(JSON_JOB_STATUS_KEY, this.status.toString());
        // Nested objects are stored as JSON strings rather than nested objects, which is why
        // fromJson reads them back with getString.
        jobJSON.put(JSON_PICKUP_KEY, this.pickup.toJson());
        jobJSON.put(JSON_DESTINATION_KEY, this.destination.toJson());
        jobJSON.put(JSON_FARE_KEY, this.fare.toJson());
        jobJSON.put(JSON_REMINDER_KEY, this.reminderSec);
        jobJSON.put(JSON_WAS_REMINDER_KEY, this.wasReminderDisplayed);
        JSONArray requestedStJson = new JSONArray();
        // A null set and an empty set both produce an empty array, so fromJson reads either back
        // as an empty set.
        if (requestedServiceTypes != null && requestedServiceTypes.size() > 0) {
            for (String st : requestedServiceTypes)
                requestedStJson.put(st);
        }
        jobJSON.put(JSON_REQUESTED_ST, requestedStJson);
        jobJSON.put(JSON_PASSENGERS_KEY, this.passengers);
        jobJSON.put(JSON_ACCESSIBLE_KEY, this.accessible);
        jobJSON.put(JSON_MUST_ACTIVATE_KEY, this.mustActivate);
        // org.json drops a key whose value is null, so a missing flight number is simply absent
        // and fromJson's null default restores it.
        jobJSON.put(JSON_FLIGHT_NO, this.flightNo);
        jobJSON.put(JSON_FLIGHT_NO_URL, this.flightNoUrl);
        jobJSON.put(JSON_GRANTS_PRIORITY_KEY, this.grantsPriority);
        return jobJSON.toString();
    }

    /**
     * Deserializes the object from json string.
     *
     * @param jobJson - string representing the PreBookedJob
     * @return PreBookedJob object.
     * @throws JSONException
     */
    public static PreBookedJob fromJson(String jobJson) throws JSONException {
        JSONObject jobJSON = new JSONObject(jobJson);
        // jobId, pickup, destination, fare, status and reminder are required; if any is absent,
        // getString or getInt throws JSONException.
        String jobId = jobJSON.getString(JSON_JOB_ID_KEY);
        PreBookedJobLocation pickup = PreBookedJobLocation.fromJson(jobJSON.getString(JSON_PICKUP_KEY));
        PreBookedJobLocation destination = PreBookedJobLocation.fromJson(jobJSON.getString(JSON_DESTINATION_KEY));
        PreBookedJobFare fare = PreBookedJobFare.fromJson(jobJSON.getString(JSON_FARE_KEY));
        // Status text is matched case-insensitively; unrecognised text becomes UNKNOWN instead of
        // failing.
        PreBookedJobStatus status = PreBookedJobStatus.createFrom(jobJSON.getString(JSON_JOB_STATUS_KEY));
        int reminder = jobJSON.getInt(JSON_REMINDER_KEY);
        LinkedHashSet<String> requestedServiceTypes = new LinkedHashSet<String>();
        // optJSONArray returns null when the key is absent, leaving an empty set; the set also
        // drops duplicate entries.
        JSONArray requestedStJson = jobJSON.optJSONArray(JSON_REQUESTED_ST);
        if (requestedStJson != null) {
            for (int i = 0; i < requestedStJson.length(); i++) {
                requestedServiceTypes.add(requestedStJson.getString(i));
            }
        }
        // Passenger count defaults to 0 when absent; the flags below default to false and the
        // flight fields to null.
        int passengers = jobJSON.optInt(JSON_PASSENGERS_KEY);
        boolean accessible = jobJSON.optBoolean(JSON_ACCESSIBLE_KEY, false);
        boolean mustActivate = jobJSON.optBoolean(JSON_MUST_ACTIVATE_KEY, false);
        String flightNo = jobJSON.optString(JSON_FLIGHT_NO, null);
        String flightNoUrl = jobJSON.optString(JSON_FLIGHT_NO_URL, null);
        boolean grantsPriority = jobJSON.optBoolean(JSON_GRANTS_PRIORITY_KEY, false);

        PreBookedJob preBooked = new PreBookedJob(jobId, pickup, destination, fare, status, reminder,
                requestedServiceTypes, passengers, accessible, mustActivate, flightNo, flightNoUrl,
                grantsPriority);
        // Set after construction because the constructor always resets it to false.
        preBooked.wasReminderDisplayed = jobJSON.optBoolean(JSON_WAS_REMINDER_KEY, false);
        return preBooked;
    }

    public PreBookedJobLocation getPickup() {
        return pickup;
    }

    public void setPickup(PreBookedJobLocation pickup) {
        this.pickup = pickup;
    }

    public PreBookedJobLocation getDestination() {
        return destination;
    }

    public void setDestination(PreBookedJobLocation destination) {
        this.destination = destination;
    }

    public String getJobId() {
        return jobId;
    }

    public void setFare(PreBookedJobFare fare) {
        this.fare = fare;
    }

    public boolean hasFixedFare() {
        // True only when the fare type is exactly "fixed"; fare must be non-null.
        return this.fare.isFixedPrice();
    }

    public double getFixedFareValue() {
        // Returns 0 for any fare that is not fixed, so a zero result alone does not show whether a
        // fixed fare exists.
        return hasFixedFare() ? this.fare.getValue() : 0D;
    }

    /**
     * Accepts the job
     *
     * @param app HailoDriverApplication context
     */
    public void accept(HailoDriverApplication app) {
        // The last known position is read once at call time; if none is available, latitude,
        // longitude and accuracy are all passed as null.
        Location l = app.getHailoLocationClient().getLastLocation();
        new AcceptPreBookedJobTask(app, BroadcastActions.ACCEPT_PRE_BOOKED_JOB, this,
                l != null ? String.valueOf(l.getLatitude()) : null,
                l != null ? String.valueOf(l.getLongitude()) : null,
                l != null ? String.valueOf(l.getAccuracy()) : null).execute();
    }

    public long getReminderTimeFromNowInMilis(long serverDeltaSec) {
        // Example: pickup 30 minutes ahead (1,800,000 ms), reminderSec 600 and delta 0 give
        // 1,800,000 − 600,000 = 1,200,000 ms; the result turns negative once the reminder moment
        // has passed.
        return pickupTimeFromNowInMilis(serverDeltaSec) - TimeUnit.SECONDS.toMillis(reminderSec);
    }

    private long pickupTimeFromNowInMilis(long serverDeltaSec) {
        // The server delta in seconds is added as milliseconds, so a delta of 5 moves the computed
        // pickup 5,000 ms further away from now.
        return pickup.getTime() - System.currentTimeMillis()
                + TimeUnit.SECONDS.toMillis(serverDeltaSec);
    }

    public boolean isAfterReminderTime(long serverDeltaSec) {
        // Exactly zero also counts as reached, so the reminder is due at the instant itself.
        return getReminderTimeFromNowInMilis(serverDeltaSec) <= 0L;
    }

    public PreBookedJobStatus getStatus() {
        return status;
    }

    public void setWasReminderDisplayed(boolean wasDisplayed) {
        this.wasReminderDisplayed = wasDisplayed;
    }

    public boolean wasReminderDisplayed() {
        return wasReminderDisplayed;
    }

    @Override
    public String toString() {
        return "PreBookedJob{" +
                "jobId=" + jobId +
                ",status=" + status +
                ",pickup=" + pickup +
                ",destination=" + destination +
                ",fare=" + fare +
                ",reminderSec=" + reminderSec +
                " wasReminderDisplayed=" + wasReminderDisplayed +
                " passengers=" + passengers +
                " accessible=" + accessible +
                " must activate=" + mustActivate +
                " flightNo=" + flightNo +
                " flightNoUrl=" + flightNoUrl +
                " grantsPriority=" + grantsPriority +
                '}';
    }

    public void setStatus(PreBookedJobStatus status) {
        this.status = status;
    }

    public void setReminderSec(long reminderSec) {
        this.reminderSec = reminderSec;
    }

    public void setRequestedServiceTypes(LinkedHashSet<String> requestedServiceTypes) {
        this.requestedServiceTypes = requestedServiceTypes;
    }

    public String getOriginalServiceType() {
        // Expects a non-null set; an empty set gives null, otherwise the first element in
        // insertion order.
        return requestedServiceTypes.size() == 0 ? null : requestedServiceTypes.iterator().next();
    }

    public int getPassengers() {
        return passengers;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    public boolean isMustActivate() {
        return mustActivate;
    }

    public void setMustActivate(boolean mustActivate) {
        this.mustActivate = mustActivate;
    }

    /**
     * @param context application or Activity context.
     * @return pickup date and time formatted as string. It will return one of "Today at %time%", "Tomorrow at %time%", "%pickup_date at %time%".
     */
    public String getFormattedPickupTimeString(Context context) {
        String timeString = getFormattedPickupTime(context);

        Calendar pickupCal = Calendar.getInstance();
        pickupCal.setTimeInMillis(pickup.getTime());

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Cloned so that moving tomorrow forward does not change now.
        Calendar tomorrow = (Calendar) now.clone();
        // Adding to DAY_OF_YEAR rolls into the next year, e.g. 31 December becomes 1 January,
        // which is why the checks below compare YEAR as well.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);

        // Any pickup moment on today's calendar day, earlier or later than now, gives the today
        // text.
        if (pickupCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && pickupCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return context.getString(R.string.today_at_time, timeString);
        } else if (pickupCal.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) && pickupCal.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) {
            return context.getString(R.string.tomorrow_at_time, timeString);
        } else {
            // Every other day, past dates included, uses the shorter year-less date together with
            // the time.
            return context.getString(R.string.date_at_time, DateTimeUtils.getFullDateWithoutYearShorter(pickup.getTime()), timeString);
        }
    }

    public String getFormattedPickupTime(Context context) {
        return DateTimeUtils.getShortTime(context, pickup.getTime());
    }

    /**
     * @param context application or Activity context.
     * @return pickup date formatted as string. It will return one of "Today", "Tomorrow", "%pickup_date".
     */
    public String getFormattedPickupDate(Context context) {
        Calendar pickupCal = Calendar.getInstance();
        pickupCal.setTimeInMillis(pickup.getTime());

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // Same today/tomorrow logic as getFormattedPickupTimeString, but without the time part.
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);

        if (pickupCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && pickupCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return context.getString(R.string.today);
        } else if (pickupCal.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) && pickupCal.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) {
            return context.getString(R.string.tomorrow);
        } else {
            // Uses the full year-less date format, not the shorter one used in the combined
            // date-and-time string.
            return DateTimeUtils.getFullDateWithoutYear(pickup.getTime());
        }
    }

    public boolean isGrantsPriority() {
        return grantsPriority;
    }

    public void setGrantsPriority(boolean grantsPriority) {
        this.grantsPriority = grantsPriority;
    }

    //DO NOT DELETE
    public static final Creator<PreBookedJob> CREATOR = new Creator<PreBookedJob>() {
        public PreBookedJob createFromParcel(Parcel source) {
            // The private constructor gives an empty object, and the helper then fills its fields
            // in the order writeToParcel wrote them.
            PreBookedJob target = new PreBookedJob();
            PreBookedJobParcelablePlease.readFromParcel(target, source);
            return target;
        }

        public PreBookedJob[] newArray(int size) {
            return new PreBookedJob[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Delegates so that the write order lives in the same helper as the read order.
        PreBookedJobParcelablePlease.writeToParcel(this, dest, flags);
    }
}
