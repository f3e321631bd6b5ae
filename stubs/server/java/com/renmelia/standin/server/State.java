/*
 * Part of the server stand-in (a stand-in for the app's backend and the outside web services, not
 * the real servers): everything it knows, kept in memory. Seeded from stubs/server/data.json, then
 * changed only by the requests it gets and by its control path.
 */
package com.renmelia.standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

final class State {

    final JSONObject data;
    final Map<String, City> cities = new LinkedHashMap<>();
    final Map<String, Driver> drivers = new LinkedHashMap<>();
    /** API token to driver id. */
    final Map<String, String> tokens = new LinkedHashMap<>();
    final Map<String, Shift> shifts = new LinkedHashMap<>();
    /** Keyed by order id; a job gets its job id on accept and is found by either. */
    final Map<String, Job> jobs = new LinkedHashMap<>();
    final Map<String, Prebook> prebooks = new LinkedHashMap<>();
    /** Phone number to the last code sent to it by SMS. */
    final Map<String, String> smsCodes = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    /** Stored files: S3 objects under "bucket/key", uploaded images under their id. */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Driver id to the points it sent, each {shift, job, time, lat, lon, accuracy, ...}. */
    final Map<String, List<JSONObject>> points = new LinkedHashMap<>();
    /** Everything sent that the stand-in only keeps: survey answers, feedback, reports, events... */
    final Map<String, List<JSONObject>> records = new LinkedHashMap<>();
    /** Driver id to the message ids its app acknowledged. */
    final Map<String, List<String>> acks = new LinkedHashMap<>();
    /** The oldest app version that may sign in or start a shift, and where a newer one is, or null. */
    JSONObject upgrade;
    /** Driver id to the messages waiting for its stream. */
    final Map<String, LinkedBlockingDeque<String>> queues = new LinkedHashMap<>();

    private final AtomicInteger ids = new AtomicInteger(100);
    private final SecureRandom random = new SecureRandom();

    State(Path dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        JSONArray cityArray = data.getJSONArray("cities");
        for (int i = 0; i < cityArray.length(); i++) {
            City city = new City(cityArray.getJSONObject(i));
            cities.put(city.code, city);
        }
        JSONArray driverArray = data.getJSONArray("drivers");
        for (int i = 0; i < driverArray.length(); i++) {
            JSONObject d = driverArray.getJSONObject(i);
            Driver driver = new Driver(d.getString("id"), d.getString("phone"), d.getString("password"),
                    d.optString("email"), d.getString("city"));
            driver.verificationState = d.optString("verification_state", driver.verificationState);
            JSONObject profile = d.optJSONObject("profile");
            for (String key : keys(profile)) {
                driver.profile.put(key, profile.getString(key));
            }
            driver.dedicated = d.optBoolean("dedicated");
            JSONArray licences = d.optJSONArray("licences");
            for (int j = 0; licences != null && j < licences.length(); j++) {
                driver.licences.add(licences.getString(j));
            }
            JSONArray types = d.optJSONArray("service_types");
            for (int j = 0; types != null && j < types.length(); j++) {
                driver.serviceTypes.add(types.getString(j));
            }
            drivers.put(driver.id, driver);
        }
        JSONArray seeds = data.optJSONArray("prebookings");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; seeds != null && i < seeds.length(); i++) {
            JSONObject seed = seeds.getJSONObject(i);
            City city = cities.get(seed.getString("city"));
            JSONObject pickup = city.place(seed.getString("pickup"));
            JSONObject destination = city.place(seed.getString("destination"));
            addPrebook(city, pickup.getDouble("lat"), pickup.getDouble("lon"), pickup.getString("name"),
                    pickup.optBoolean("airport"), destination.getDouble("lat"), destination.getDouble("lon"),
                    destination.getString("name"), now + seed.getLong("in_minutes") * 60,
                    seed.optDouble("fare", 0), seed.optString("fare_type", "metered"), seed.optInt("passengers", 1));
        }
    }

    String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    String newSecret(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder secret = new StringBuilder();
        for (int i = 0; i < length; i++) {
            secret.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return secret.toString();
    }

    String newSmsCode(String phone) {
        String code = String.format("%03d", random.nextInt(1000));
        smsCodes.put(digits(phone), code);
        return code;
    }

    String issueToken(Driver driver) {
        String token = newSecret(32).toLowerCase();
        tokens.put(token, driver.id);
        return token;
    }

    Driver driverByToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : drivers.get(id);
    }

    /** Matches a phone given with or without the country code, or an email address. */
    Driver driverByLogin(String phoneOrEmail) {
        String given = digits(phoneOrEmail).replaceFirst("^0+", "");
        for (Driver driver : drivers.values()) {
            if (driver.email.equalsIgnoreCase(phoneOrEmail.trim())) {
                return driver;
            }
            String phone = digits(driver.phone);
            if (given.length() >= 9 && (phone.equals(given) || phone.endsWith(given))) {
                return driver;
            }
        }
        return null;
    }

    Job job(String jobOrOrderId) {
        if (jobOrOrderId == null) {
            return null;
        }
        Job job = jobs.get(jobOrOrderId);
        if (job == null) {
            for (Job j : jobs.values()) {
                if (jobOrOrderId.equals(j.jobId)) {
                    return j;
                }
            }
        }
        return job;
    }

    Prebook addPrebook(City city, double pLat, double pLon, String pAddress, boolean airport, double dLat,
            double dLon, String dAddress, long pickupTimeSec, double fare, String fareType, int passengers) throws JSONException {
        Prebook prebook = new Prebook(newId("PB"), city.code);
        prebook.pickup = place(pLat, pLon, pAddress).put("airport", airport).put("time", pickupTimeSec);
        prebook.destination = place(dLat, dLon, dAddress);
        prebook.fare = fare;
        prebook.fareType = fareType;
        prebook.passengers = passengers;
        prebooks.put(prebook.id, prebook);
        return prebook;
    }

    void record(String kind, JSONObject what) throws JSONException {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(what.put("at", System.currentTimeMillis()));
    }

    LinkedBlockingDeque<String> queue(String driverId) {
        return queues.computeIfAbsent(driverId, k -> new LinkedBlockingDeque<>());
    }

    static JSONObject place(double lat, double lon, String address) throws JSONException {
        return new JSONObject().put("latitude", lat).put("longitude", lon).put("address", address);
    }

    static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    static Iterable<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        if (object != null) {
            object.keys().forEachRemaining(keys::add);
        }
        return keys;
    }

    /** Great-circle distance in kilometres. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A city of the seed data: its configuration as the app reads it, plus what the server needs. */
    static final class City {
        final String code;
        final String name;
        final JSONObject seed;
        final JSONObject config;
        /** Peak periods set through the control path, {start, end} in epoch seconds. */
        final List<long[]> peaks = new ArrayList<>();

        City(JSONObject seed) throws JSONException {
            this.seed = seed;
            this.config = seed.getJSONObject("config");
            JSONObject location = config.getJSONObject("location");
            this.code = location.getString("code");
            this.name = location.getString("name");
        }

        double multiplier() throws JSONException {
            return config.getJSONObject("currency").optDouble("multiplier", 1);
        }

        JSONObject tariff() throws JSONException {
            return seed.getJSONObject("tariff");
        }

        /** The fare of a trip of the given length and duration, in the city's major units. */
        double fare(double km, double minutes) throws JSONException {
            JSONObject t = tariff();
            double fare = t.getDouble("base") + t.getDouble("per_km") * km + t.getDouble("per_minute") * minutes;
            return Math.round(fare * 100) / 100.0;
        }

        JSONObject bounds() throws JSONException {
            return config.getJSONObject("location").getJSONObject("bounds");
        }

        JSONObject place(String name) throws JSONException {
            JSONArray places = seed.optJSONArray("places");
            for (int i = 0; places != null && i < places.length(); i++) {
                if (places.getJSONObject(i).getString("name").equalsIgnoreCase(name)) {
                    return places.getJSONObject(i);
                }
            }
            throw new IllegalArgumentException("no place " + name + " in " + code);
        }
    }

    static final class Driver {
        final String id;
        String phone;
        String password;
        String email;
        String city;
        final Map<String, String> profile = new LinkedHashMap<>();
        final Set<String> serviceTypes = new LinkedHashSet<>();
        /** Licence flows (ids in the profile flow's license_list) that the driver holds. */
        final Set<String> licences = new LinkedHashSet<>();
        /** Profile keys changed by the driver that wait for checks (verification and licence fields). */
        final Set<String> pending = new LinkedHashSet<>();
        boolean dedicated;
        String registrationState = "completed";
        String verificationState = "OK";
        String shiftId;
        double lastLat;
        double lastLon;
        long historyClearedAt;

        Driver(String id, String phone, String password, String email, String city) {
            this.id = id;
            this.phone = phone;
            this.password = password;
            this.email = email;
            this.city = city;
        }

        String name() {
            return (profile.getOrDefault("first_name", "") + " " + profile.getOrDefault("last_name", "")).trim();
        }

        boolean hasLocation() {
            return lastLat != 0 || lastLon != 0;
        }
    }

    static final class Shift {
        final String id;
        final String driverId;
        final long started;
        long ended;

        Shift(String id, String driverId, long started) {
            this.id = id;
            this.driverId = driverId;
            this.started = started;
        }
    }

    /** An order offered to a driver and, once accepted, the job it became. Times in seconds. */
    static final class Job {
        final String orderId;
        String jobId;
        final String driverId;
        final String city;
        String state = "offered";
        JSONObject pickup;
        JSONObject destination;
        JSONObject dropoff;
        String customer;
        String phone;
        String paymentType;
        String meterType;
        double fixedFare;
        boolean prebook;
        boolean checkin;
        int autoTip;
        long offeredAt;
        long expiresAt;
        long acceptedAt;
        long pobAt;
        long endedAt;
        long settledAt;
        int fareCents;
        int tipCents;
        String paymentId;
        String settledPaymentType;
        String jobType = "hailo";

        Job(String orderId, String driverId, String city) {
            this.orderId = orderId;
            this.driverId = driverId;
            this.city = city;
        }

        boolean ended() {
            return settledAt > 0 || state.endsWith("scrub") || "system-cancel".equals(state);
        }
    }

    static final class Prebook {
        final String id;
        final String city;
        String status = "OPEN";
        String driverId;
        JSONObject pickup;
        JSONObject destination;
        double fare;
        String fareType;
        int passengers;
        boolean priority;

        Prebook(String id, String city) {
            this.id = id;
            this.city = city;
        }

        /** Open to any driver: OPEN, or URGENT (open, and listed first). */
        boolean open() {
            return "OPEN".equals(status) || "URGENT".equals(status);
        }
    }

    /** Temporary upload credentials handed out by /upload/request. */
    static final class Upload {
        final String id;
        final String driverId;
        final String service;
        final String folder;
        final String accessKeyId;
        final String secretKey;
        final String sessionToken;
        final long expires;

        Upload(String id, String driverId, String service, String folder, String accessKeyId, String secretKey,
                String sessionToken, long expires) {
            this.id = id;
            this.driverId = driverId;
            this.service = service;
            this.folder = folder;
            this.accessKeyId = accessKeyId;
            this.secretKey = secretKey;
            this.sessionToken = sessionToken;
            this.expires = expires;
        }
    }
}
