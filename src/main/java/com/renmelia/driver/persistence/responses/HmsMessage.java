/*
 * Models one message received over a server push channel, most often a job offer, and the driver's
 * response to it. create parses the raw JSON envelope, whose "id" names the message and whose "p"
 * object carries short-keyed fields, into the package-private fields; ackJsonString and
 * disconnectJsonString build outgoing control messages. accept and reject turn an offer into a job
 * acceptance or a scheduled decline task, and expirationInSeconds bounds how long it stays on
 * screen. getFastPayHms and createFastPayHms keep only the fast pay fields in a compact JSON form,
 * while Parcel transfer is handed to HmsMessageParcelablePlease.
 */
package com.renmelia.driver.persistence.responses;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.JobAssistant;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.DeclineJobTask;
import com.renmelia.driver.utils.JobUtils;
import com.renmelia.driver.utils.LocationUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.driver.utils.SystemEventUtils;
import com.renmelia.driver.utils.TextUtils;
import com.renmelia.utils.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HmsMessage implements Parcelable {

    public static final Parcelable.Creator<HmsMessage> CREATOR = new Parcelable.Creator<HmsMessage>() {

        @Override
        public HmsMessage createFromParcel(Parcel source) {
            // The private constructor stamps createdAtMillis with the current time before
            // HmsMessageParcelablePlease.readFromParcel fills the instance from the parcel.
            final HmsMessage target = new HmsMessage();
            HmsMessageParcelablePlease.readFromParcel(target, source);
            return target;
        }

        @Override
        public HmsMessage[] newArray(int size) {
            return new HmsMessage[size];
        }
    };
    private static final String TAG = HmsMessage.class.getSimpleName();
    // A human readable message to display on the driver's screen
    String displayMessage;
    /**
     * Coordinates start at Double.MIN_VALUE rather than 0 and keep that value when "ll" or
     * "coordinate" is absent or cannot be parsed.
     */
    double pickupLatitude = Double.MIN_VALUE;
    double pickupLongitude = Double.MIN_VALUE;
    double destinationLatitude = Double.MIN_VALUE;
    double destinationLongitude = Double.MIN_VALUE;
    double distance;
    double fare;
    String id;
    String orderId;
    /**
     * Stays Long.MAX_VALUE unless the payload carries an "ext" field.
     */
    long exclusiveMillis = Long.MAX_VALUE;
    String type;
    long expiration;
    String driverId;
    int promisedEta;
    String journeyInfo;
    boolean goingHomeJob;
    boolean hailoForBusiness;
    boolean repeatedOffer;
    boolean preBookingOffer;
    double minFare;
    /**
     * Both address lists start empty and are never null, so create and toString add to and read
     * them without checks.
     */
    List<String> pickupAddressStrings = new LinkedList<String>();
    List<String> destinationAddressStrings = new LinkedList<String>();
    String phone;
    String name;
    int tipPercentage;
    double credit;
    boolean wasAllocatedToAnotherDriver;
    boolean isGrantingPriority;
    double fastPayFare;
    String time;
    boolean isAirportRide;
    boolean success;
    String customerName;
    int countPassengers;
    long processedAtMillis;
    boolean wasDelayed;
    double h4bBookingFee;
    boolean wasDisplayed;
    /**
     * Set to the current time by the private constructor, while processedAtMillis is only set
     * through its setter.
     */
    long createdAtMillis;

    private HmsMessage() {
        this.createdAtMillis = System.currentTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        HmsMessageParcelablePlease.writeToParcel(this, dest, flags);
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getPickupLatitude() {
        return pickupLatitude;
    }

    public void setPickupLatitude(double pickupLatitude) {
        this.pickupLatitude = pickupLatitude;
    }

    public double getPickupLongitude() {
        return pickupLongitude;
    }

    public boolean isPreBookingOffer() {
        return preBookingOffer;
    }

    public void setPreBookingOffer(boolean preBookingOffer) {
        this.preBookingOffer = preBookingOffer;
    }

    public void setPickupLongitude(double pickupLongitude) {
        this.pickupLongitude = pickupLongitude;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public void setJourneyInfo(String journeyInfo) {
        this.journeyInfo = journeyInfo;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public int getPromisedEta() {
        return promisedEta;
    }

    public void setPromisedEta(int eta) {
        this.promisedEta = eta;
    }

    public double getDestinationLatitude() {
        return destinationLatitude;
    }

    public void setDestinationLatitude(double lat) {
        this.destinationLatitude = lat;
    }

    public double getDestinationLongitude() {
        return destinationLongitude;
    }

    public void setDestinationLongitude(double lon) {
        this.destinationLongitude = lon;
    }

    public void setExclusiveMillis(long exclusiveMillis) {
        this.exclusiveMillis = exclusiveMillis;
    }

    public void setFare(double fare) {
        this.fare = fare;
    }

    public double getFare() {
        return this.fare;
    }

    public void setRepeatedOffer(boolean repeatedOffer) {
        this.repeatedOffer = repeatedOffer;
    }

    public void setGoingHomeJob(boolean goingHome) {
        this.goingHomeJob = goingHome;
    }

    public boolean isGoingHomeJob() {
        return goingHomeJob;
    }

    public void setMinFare(double minFare) {
        this.minFare = minFare;
    }

    public boolean isHailoForBusiness() {
        return hailoForBusiness;
    }

    public void setHailoForBusiness(boolean hailoForBusiness) {
        this.hailoForBusiness = hailoForBusiness;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public int getTipPercentage() {
        return tipPercentage;
    }

    public double getCredit() {
        return credit;
    }

    public boolean wasAllocatedToAnotherDriver() {
        return wasAllocatedToAnotherDriver;
    }

    public List<String> getDestinationAddressStrings() {
        return destinationAddressStrings;
    }

    public List<String> getPickupAddressStrings() {
        return pickupAddressStrings;
    }

    public boolean isGrantingPriority() {
        return isGrantingPriority;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isAirportRide() {
        return isAirportRide;
    }

    public boolean isSuccess() {
        return success;
    }

    public double getFastPayFare() {
        return fastPayFare;
    }

    public String getCustomerName() {
        return customerName;
    }

    public int getPassengersCount() {
        return countPassengers;
    }

    /**
     * A count of zero, which is also what optInt gives when "pax" is absent, counts as no
     * passenger count.
     */
    public boolean hasPassengersCount() {
        return getPassengersCount() > 0;
    }

    public void setPassengersCount(int passengers) {
        this.countPassengers = passengers;
    }

    public void setProcessedAtMillis(long processedAtMillis) {
        this.processedAtMillis = processedAtMillis;
    }

    public long getProcessedAtMillis() {
        return processedAtMillis;
    }

    public boolean isWasDelayed() {
        return wasDelayed;
    }

    public void setWasDelayed(boolean wasDelayed) {
        this.wasDelayed = wasDelayed;
    }

    public boolean isWasDisplayed() {
        return wasDisplayed;
    }

    public void setWasDisplayed(boolean wasDisplayed) {
        this.wasDisplayed = wasDisplayed;
    }

    public double getH4bBookingFee() {
        return h4bBookingFee;
    }

    public void setH4bBookingFee(double h4bBookingFee) {
        this.h4bBookingFee = h4bBookingFee;
    }

    /**
     * create stores -1 when "h4bBFee" is absent, so both absence and a zero fee read as no fee.
     */
    public boolean hasH4bBookingFee() {
        return this.h4bBookingFee > 0;
    }

    @Override
    public String toString() {
        StringBuilder hmsDescription = new StringBuilder();
        // StringBuilder appends null fields as the text "null".
        hmsDescription.append("HMS: ").append(id)
                .append(" type:").append(type)
                .append(" orderId:").append(orderId)
                .append(" driverId:").append(driverId)
                .append(" expiration:").append(expiration)
                .append(" promisedEta:").append(promisedEta)
                .append(" pax:").append(countPassengers);
        hmsDescription.append(" destination:");
        // Several address lines are joined with single spaces.
        if (destinationAddressStrings.isEmpty()) {
            hmsDescription.append("none");
        } else {
            for (String dest : destinationAddressStrings) {
                hmsDescription.append(" ").append(dest);
            }
        }
        hmsDescription.append(" pickup:");
        if (pickupAddressStrings.isEmpty()) {
            hmsDescription.append("NONE");
        } else {
            for (String pickup : pickupAddressStrings) {
                hmsDescription.append(" ").append(pickup);
            }
        }
        hmsDescription.append(" fare: ").append(fare)
                .append(" goingHome:").append(goingHomeJob)
                .append(" hailoForBusiness:").append(hailoForBusiness)
                .append(" phone:").append(phone)
                .append(" name:").append(name)
                .append(" tipPercentage:").append(tipPercentage)
                .append(" credit:").append(credit);
        hmsDescription.append(" allocated to another driver:").append(wasAllocatedToAnotherDriver);
        hmsDescription.append(" grants priority:").append(isGrantingPriority);
        hmsDescription.append(" prebook offer:").append(preBookingOffer);
        hmsDescription.append(" time:").append(time);
        hmsDescription.append(" airport:").append(isAirportRide);
        hmsDescription.append(" customer name:").append(customerName);
        hmsDescription.append(" fast pay fare:").append(fastPayFare);
        hmsDescription.append(" success:").append(success);
        hmsDescription.append(" createdAt:").append(createdAtMillis);
        hmsDescription.append(" processedAt:").append(processedAtMillis);
        hmsDescription.append(" wasDisplayed:").append(wasDisplayed);
        hmsDescription.append(" h4bBookingFee:").append(h4bBookingFee);
        return hmsDescription.toString();
    }

    /**
     * Acknowledges this message by echoing its id with type "ack" and ttl -1; because the map is a
     * HashMap, key order in the output is unspecified.
     */
    public String ackJsonString() {
        HashMap<String, Object> ackMap = new HashMap<String, Object>();
        ackMap.put("t", "ack");
        ackMap.put("ttl", -1);
        ackMap.put("id", this.id);
        JSONObject ackObj = new JSONObject(ackMap);
        return ackObj.toString();
    }

    /**
     * Not tied to a received message, so a fresh random UUID serves as the id.
     */
    public static String disconnectJsonString() {
        HashMap<String, Object> ackMap = new HashMap<String, Object>();
        ackMap.put("t", "disconnect");
        ackMap.put("ttl", -1);
        ackMap.put("id", UUID.randomUUID().toString());
        JSONObject ackObj = new JSONObject(ackMap);
        return ackObj.toString();
    }

    /**
     * Throws JSONException when the text is not JSON or lacks an object "p"; most other fields use
     * opt getters and fall back to empty strings, false, 0 or the stated defaults instead of
     * failing.
     */
    public static HmsMessage create(String json) throws JSONException {
        HmsMessage hms = new HmsMessage();
        final JSONObject root = new JSONObject(json);
        JSONObject payload = root.getJSONObject("p");

        hms.setId(root.optString("id"));
        hms.setType(payload.optString("type"));
        // Reads "orderId" and falls back to "order"; if both are absent the result is an empty
        // string, not null.
        hms.setOrderId(payload.optString("orderId", payload.optString("order")));
        hms.setDriverId(payload.optString("driverId"));
        hms.setJourneyInfo(payload.optString("journeyInfo"));
        hms.setRepeatedOffer(payload.optBoolean("rp"));
        hms.setGoingHomeJob(payload.optBoolean("jmw"));
        hms.setHailoForBusiness(payload.optBoolean("h4b"));
        hms.setPreBookingOffer(payload.optBoolean("pb"));
        hms.setTime(payload.optString("time"));

        // Parse the distance from the payload
        String distance = payload.optString("m");
        // "m" is tried first and passed to convertToCityDistance with false, and "dt" is the
        // fallback passed with true; the last argument is true when the city's distance display
        // unit is 0. For example, an "m" of " 1.5 " is trimmed to "1.5" before the decimal check.
        if (distance != null && (distance = distance.trim()).length() > 0 && TextUtils.isDecimal(distance)) {
            hms.setDistance(LocationUtils.convertToCityDistance(Double.valueOf(distance), false, I18nManager.getCity().getDistanceDisplayUnit() == 0));
        } else {
            distance = payload.optString("dt");
            // This path has no decimal check, so a non-numeric "dt" makes Double.valueOf throw,
            // the exception is swallowed and the distance stays 0.
            if (distance != null && (distance = distance.trim()).length() > 0) {
                try {
                    hms.setDistance(LocationUtils.convertToCityDistance(Double.valueOf(distance), true, I18nManager.getCity().getDistanceDisplayUnit() == 0));
                } catch (Exception e) {
                    // ignore invalid values of distance.
                }
            }
        }

        // "ll" is "latitude,longitude", so "51.5,-0.12" sets 51.5 and -0.12; text that does not
        // split into exactly two parts is ignored, and bad numbers are only logged.
        final String location = payload.optString("ll");
        if (location.length() > 0) {
            final String[] ll = location.split(",");
            if (ll.length == 2) {
                try {
                    hms.setPickupLatitude(Double.parseDouble(ll[0]));
                    hms.setPickupLongitude(Double.parseDouble(ll[1]));
                } catch (NumberFormatException e) {
                    Log.i(TAG, "Invalid pickup location " + location);
                }
            }
        }
        hms.setExpiration(payload.optLong("expiration"));
        // has() is checked first so that an absent "ext" keeps the Long.MAX_VALUE default instead
        // of becoming 0 through optLong.
        if (payload.has("ext")) {
            hms.setExclusiveMillis(payload.optLong("ext"));
        }
        hms.setPromisedEta(payload.optInt("promETA"));

        JSONArray pickupJson = payload.optJSONArray("pu");
        if (null != pickupJson) {
            for (int i = 0; i < pickupJson.length(); ++i) {
                hms.pickupAddressStrings.add(pickupJson.getString(i));
            }
        }

        JSONArray destinationJson = payload.optJSONArray("de");
        if (null != destinationJson) {
            for (int i = 0; i < destinationJson.length(); ++i) {
                hms.destinationAddressStrings.add(destinationJson.getString(i));
            }
        }

        // Parse the destination
        if (payload.optString("d").length() > 0) {
            // The single "d" string is used only when "de" gave no entries, so the list form wins;
            // "st" is treated the same way against "pu" below.
            if (hms.destinationAddressStrings.isEmpty()) {
                hms.destinationAddressStrings.add(payload.optString("d"));
            }
        }

        // Parse the pickup address.
        if (payload.optString("st").length() > 0) {
            if (hms.pickupAddressStrings.isEmpty()) {
                hms.pickupAddressStrings.add(payload.optString("st"));
            }
        }

        // Destination coordinates are comma separated lat, long and optionally an address,
        // which is used for display if the HMS contains no destination address list.
        if (payload.has("coordinate")) {
            // The address part is appended only when "de" was absent, not when it was empty, so it
            // can follow a "d" string added above. For example, "51.5,-0.12,High Street" sets the
            // two coordinates and, with no "de", adds "High Street"; fewer than two parts or bad
            // numbers are caught and logged.
            String coord = payload.getString("coordinate");
            String[] parts = coord.split(",");
            try {
                hms.setDestinationLatitude(Double.parseDouble(parts[0]));
                hms.setDestinationLongitude(Double.parseDouble(parts[1]));
                if (parts.length > 2 && destinationJson == null) {
                    hms.destinationAddressStrings.add(parts[2]);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to parsed the HMS coordinates", e);
            }
        }
        if (payload.has("ff")) {
            // getJSONObject throws if "ff" exists but is not an object, failing the whole create;
            // inside it, an absent "f" gives -1, and without "ff" the fare stays 0.
            JSONObject fixedFare = payload.getJSONObject("ff");
            hms.setFare(fixedFare.optDouble("f", -1));
        }
        // -1 is stored when "mf" is absent.
        hms.setMinFare(payload.optDouble("mf", -1));
        String tppString = payload.optString("tpp");
        if (null != tppString && tppString.length() > 0) {
            // "tpp" holds a JSON object encoded as a string, so it is parsed a second time, and
            // invalid text there makes create throw.
            JSONObject tppJson = new JSONObject(tppString);
            hms.setDisplayMessage(tppJson.optString("display"));
        }

        hms.phone = payload.optString("phone");
        hms.name = payload.optString("name");
        hms.tipPercentage = payload.optInt("autoTip");

        // Convert the credit from sub units to super units.
        hms.credit = payload.optInt("credit_value") / I18nManager.getCity().getSuperUnitMultiplier();

        hms.wasAllocatedToAnotherDriver = payload.optBoolean("allocated", false);
        hms.isGrantingPriority = payload.optBoolean("pr", false);

        JSONObject bannerJson = payload.optJSONObject("banner");
        if (null != bannerJson) {
            // Only a banner whose type is exactly "airport" sets the flag; without a banner it
            // stays false.
            hms.isAirportRide = "airport".equals(bannerJson.optString("type"));
        }

        // Fastpay specific HMS fields.
        hms.customerName = payload.optString("cn");
        // optDouble returns NaN when "f" is absent, so messages without fast pay data carry a NaN
        // fastPayFare.
        hms.fastPayFare = payload.optDouble("f");
        hms.success = payload.optBoolean("s", false);
        hms.setPassengersCount(payload.optInt("pax"));
        // -1 marks an absent fee, which hasH4bBookingFee reads as no fee.
        hms.setH4bBookingFee(payload.optDouble("h4bBFee", -1));
        return hms;
    }

    /**
     * Pack a fastpay HMS into a JSON string.
     */
    public String getFastPayHms() {
        // org.json's put throws for a NaN double, so a NaN fastPayFare logs the error and the
        // output keeps only the fields written before it; a null customerName leaves that key out.
        JSONObject root = new JSONObject();
        try {
            root.put("fastpay_customer_name", this.customerName);
            root.put("fastpay_fare", this.fastPayFare);
            root.put("fastpay_success", this.success);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create the fast pay hms " + toString(), e);
        }
        return root.toString();
    }

    /**
     * Create a fastpay HMS from a JSON string packed by {@link #getFastPayHms()}.
     */
    public static HmsMessage createFastPayHms(final String data) {
        HmsMessage hmsMessage = null;
        // Null or empty data returns null.
        if (android.text.TextUtils.isEmpty(data)) {
            return hmsMessage;
        }

        hmsMessage = new HmsMessage();
        try {
            final JSONObject root = new JSONObject(data);
            hmsMessage.customerName = root.optString("fastpay_customer_name");
            // Absent keys fall back to an empty name, a NaN fare and false.
            hmsMessage.fastPayFare = root.optDouble("fastpay_fare");
            hmsMessage.success = root.optBoolean("fastpay_success");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to restore fast pay hms " + data, e);
            // Malformed data yields null rather than a partly filled object.
            hmsMessage = null;
        }

        return hmsMessage;
    }

    /**
     * Returns the number of seconds before the HMS expires, capped at 90 seconds and bumped up to
     * 15.
     *
     * @return number of seconds an HMS lives on screen
     */
    public int expirationInSeconds(HailoDriverApplication app) {
        // The milliseconds left until expiration are truncated to whole seconds and passed through
        // MiscUtils.convertServerToLocalTime, then clamped to the range 15 to 90. For example, a
        // converted value of 200 gives 90, 40 stays 40, and -5, an offer already past its expiry,
        // gives 15.
        final long expirySeconds = MiscUtils.convertServerToLocalTime(app, TimeUnit.MILLISECONDS.toSeconds(getExpiration() - System.currentTimeMillis()));
        return (int) Math.max(Math.min(expirySeconds, 90), 15);
    }

    /**
     * Mark the job as accepted, using the callback to notify others
     */
    public void accept(HailoDriverApplication app, final JobAcceptedCallback jobAcceptedCallback) {
        SystemEventUtils.sendJobOfferDelayedEvent(app, this, "accepted");
        // The time passed to acceptJob is now in epoch seconds plus the promised ETA converted
        // from minutes, so a promisedEta of 5 adds 300 seconds; the "accepted" event is sent
        // before acceptance starts.
        new JobAssistant(app).acceptJob(jobAcceptedCallback, getOrderId(), TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + TimeUnit.MINUTES.toSeconds(getPromisedEta()), preBookingOffer, false);
    }

    /**
     * Mark the job as rejected, notifying the backend
     */
    public void reject(HailoDriverApplication app) {
        // Increase the number of rejected jobs
        app.getCache().getDriver().incrementRejectedJobs(app);

        // use the last known location
        final Location location = app.getHailoLocationClient().getLastLocation();
        // The decline task receives the last known latitude, longitude and accuracy as strings, or
        // null for all three when no location is known, together with the current time and the
        // city's short name.
        MixPanelUtils.incrementNumberOfDeclines(app);
        TransactionManagerService.scheduleNonBlockingTask(new DeclineJobTask(app, getOrderId(),
                        false,
                        location != null ? String.valueOf(location.getLatitude()) : null,
                        location != null ? String.valueOf(location.getLongitude()) : null,
                        location != null ? String.valueOf(location.getAccuracy()) : null,
                        System.currentTimeMillis(),
                        I18nManager.getCity().getCityNameShort(),
                        null
                ), app
        );
        // Runs only after the decline task is scheduled, and the "rejected" event is sent last.
        JobUtils.onHailoJobsOn(app);
        SystemEventUtils.sendJobOfferDelayedEvent(app, this, "rejected");
    }

    public long getCreatedAtMillis() {
        return createdAtMillis;
    }

    /**
     * Passed to accept and handed on to JobAssistant.acceptJob, which reports either success or
     * failure through it, the failure carrying an int.
     */
    public interface JobAcceptedCallback {

        /**
         * The job was accepted.
         */
        void jobAccepted();

        /**
         * The job was not accepted, with a cause.
         */
        void jobNotAccepted(int errorMessage);
    }
}
