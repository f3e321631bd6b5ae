/*
 * Part of the server stand-in (a stand-in for the app's messaging server, not the real one): the
 * long GET that MessageReceiverService holds open, streaming one JSON message a line; the PUTs of
 * acks and disconnects; the server time; and the control path through which a run or a test queues
 * pushes, job offers and pre-bookings.
 */
package com.renmelia.standin.server;

import com.renmelia.standin.server.StandInServer.Call;
import com.renmelia.standin.server.State.City;
import com.renmelia.standin.server.State.Driver;
import com.renmelia.standin.server.State.Job;
import com.renmelia.standin.server.State.Prebook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

final class Hms {

    /** An empty line well within the app's 30 s read timeout keeps the stream open. */
    private static final long KEEP_ALIVE_SECONDS = 10;
    /** Wakes a waiting stream so that it sees it was replaced or closed; never sent. */
    private static final String WAKE = new String("wake");

    private final State state;
    /** Driver id to the number of its latest stream; an older stream ends when it sees a newer one. */
    private final Map<String, Integer> streams = new HashMap<>();

    Hms(State state) {
        this.state = state;
    }

    void handle(Call call) throws Exception {
        if (!"/messaging/bridge-token".equals(call.path)) {
            call.send(404, "text/plain", new byte[0]);
            return;
        }
        if ("time".equals(call.param("status"))) {
            call.send(200, "text/plain", String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Driver driver;
        synchronized (state) {
            driver = state.driverByToken(call.param("apiToken"));
        }
        if (driver == null || !driver.id.equals(call.param("userId"))) {
            call.json(403, new JSONObject().put("status", false).put("code", 201).put("message", "unknown apiToken or userId"));
        } else if ("PUT".equals(call.method)) {
            answerPut(call, driver);
        } else {
            stream(call, driver.id);
        }
    }

    /** An ack of a message the stream carried, or the app's disconnect, which ends its stream. */
    private void answerPut(Call call, Driver driver) throws Exception {
        JSONObject message = new JSONObject(call.text());
        synchronized (state) {
            if ("ack".equals(message.optString("t"))) {
                state.acks.computeIfAbsent(driver.id, k -> new ArrayList<>()).add(message.optString("id"));
            } else if ("disconnect".equals(message.optString("t"))) {
                streams.merge(driver.id, 1, Integer::sum);
                state.queue(driver.id).offer(WAKE);
            }
        }
        call.send(200, "text/plain", new byte[0]);
    }

    private void stream(Call call, String driverId) throws IOException, InterruptedException {
        int number;
        LinkedBlockingDeque<String> queue;
        synchronized (state) {
            number = streams.merge(driverId, 1, Integer::sum);
            queue = state.queue(driverId);
            queue.offer(WAKE);
        }
        OutputStream out = call.stream("text/plain; charset=utf-8");
        try {
            while (true) {
                String line = queue.pollFirst(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
                synchronized (state) {
                    if (streams.get(driverId) != number) {
                        if (line != null && line != WAKE) {
                            queue.offerFirst(line);
                        }
                        return;
                    }
                }
                if (line == WAKE) {
                    continue;
                }
                try {
                    // One message a chunk.
                    out.write(((line == null ? "" : line) + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException gone) {
                    if (line != null) {
                        queue.offerFirst(line);
                    }
                    return;
                }
            }
        } finally {
            try {
                out.close();
            } catch (IOException gone) {
                // the app has already closed the stream
            }
        }
    }

    void closeStreams() {
        synchronized (state) {
            for (String driverId : state.queues.keySet()) {
                streams.merge(driverId, 1, Integer::sum);
                state.queue(driverId).offer(WAKE);
            }
        }
    }

    /** Queues the message; one without a "p" object is the payload itself. Call with the state locked. */
    String push(String driverId, JSONObject message) throws Exception {
        if (!state.drivers.containsKey(driverId)) {
            throw new IllegalArgumentException("no driver " + driverId);
        }
        if (message.optJSONObject("p") == null) {
            message = new JSONObject().put("p", message);
        }
        if (!message.has("id")) {
            message.put("id", UUID.randomUUID().toString());
        }
        apply(message.getJSONObject("p"));
        state.queue(driverId).offer(message.toString());
        if (StandInServer.verbose) {
            System.out.println("[standin] push to " + driverId + ": " + message);
        }
        return message.getString("id");
    }

    /** What a push means for the job it names: a scrub or cancel ends it, a tip change sets its tip. */
    private void apply(JSONObject payload) {
        Job job = state.job(payload.optString("orderId", payload.optString("order")));
        String type = payload.optString("type");
        if (job == null || job.ended()) {
            return;
        }
        if (type.endsWith("-scrub")) {
            job.state = "system-scrub".equals(type) ? "system-cancel" : "customer-scrub";
            job.endedAt = System.currentTimeMillis() / 1000;
        } else if ("offer-cancelled".equals(type) && "offered".equals(job.state)) {
            job.state = "cancelled";
        } else if ("changetip".equals(type)) {
            job.autoTip = payload.optInt("autoTip");
        }
    }

    /**
     * Offers a job to a driver, as the dispatcher does, and queues the offer onto the driver's
     * stream. Parameters: driver, pickup_lat, pickup_lon, pickup (address), and optionally dest_lat,
     * dest_lon, dest, customer, phone, payment (card or cash), eta (minutes), expires (seconds),
     * meter_type, fixed_fare, auto_tip, and type=checkin for a pay-with-app check-in, which starts as
     * a job with the passenger on board. Call with the state locked; returns the order id.
     */
    String offer(Function<String, String> param) throws Exception {
        Driver driver = state.drivers.get(param.apply("driver"));
        if (driver == null || param.apply("pickup_lat") == null || param.apply("pickup_lon") == null) {
            throw new IllegalArgumentException("an offer needs a known driver, pickup_lat and pickup_lon");
        }
        City city = state.cities.get(driver.city);
        long now = System.currentTimeMillis() / 1000;
        double lat = Double.parseDouble(param.apply("pickup_lat"));
        double lon = Double.parseDouble(param.apply("pickup_lon"));
        boolean checkin = "checkin".equals(param.apply("type"));
        Job job = new Job(state.newId("O"), driver.id, city.code);
        job.pickup = State.place(lat, lon, or(param.apply("pickup"), String.format("%.5f, %.5f", lat, lon)));
        if (param.apply("dest_lat") != null && param.apply("dest_lon") != null) {
            job.destination = State.place(Double.parseDouble(param.apply("dest_lat")),
                    Double.parseDouble(param.apply("dest_lon")), or(param.apply("dest"), ""));
        }
        job.customer = or(param.apply("customer"), "Passenger");
        job.phone = or(param.apply("phone"), "+440000000000");
        job.paymentType = or(param.apply("payment"), "card");
        job.meterType = param.apply("meter_type");
        job.fixedFare = param.apply("fixed_fare") == null ? 0 : Double.parseDouble(param.apply("fixed_fare"));
        job.autoTip = param.apply("auto_tip") == null ? 0 : Integer.parseInt(param.apply("auto_tip"));
        job.checkin = checkin;
        job.offeredAt = now;
        job.expiresAt = now + (param.apply("expires") == null ? 30 : Long.parseLong(param.apply("expires")));
        // From where the driver last said it was, at 20 km/h.
        double km = driver.hasLocation() ? State.km(driver.lastLat, driver.lastLon, lat, lon) : 0;
        int eta = param.apply("eta") != null ? Integer.parseInt(param.apply("eta")) : (int) Math.max(1, Math.round(km * 3));
        JSONObject payload = new JSONObject().put("type", checkin ? "checkin" : "offer-notification")
                .put("orderId", job.orderId).put("ll", lat + "," + lon).put("expiration", job.expiresAt * 1000)
                .put("promETA", eta).put("pu", new JSONArray().put(job.pickup.getString("address")))
                .put("mf", city.config.getJSONObject("job").getJSONObject("hailo").optDouble("min_unverified_fare", 0))
                .put("name", job.customer).put("phone", job.phone).put("autoTip", job.autoTip);
        if (driver.hasLocation()) {
            payload.put("m", String.valueOf(Math.round(km * 1000)));
        }
        if (job.destination != null) {
            payload.put("de", new JSONArray().put(job.destination.getString("address"))).put("coordinate",
                    job.destination.getDouble("latitude") + "," + job.destination.getDouble("longitude"));
        }
        if (job.fixedFare > 0) {
            payload.put("ff", new JSONObject().put("f", job.fixedFare));
        }
        if (checkin) {
            job.jobId = job.orderId;
            job.state = "driver-pob";
            job.acceptedAt = now;
            job.pobAt = now;
        }
        state.jobs.put(job.orderId, job);
        push(driver.id, payload);
        return job.orderId;
    }

    /**
     * The control path: POST /control/push?driver=ID with a message as the body; POST /control/offer
     * (see offer); POST /control/prebook with city, pickup_lat, pickup_lon, pickup, dest_lat,
     * dest_lon, dest, in_minutes, fare, fare_type, passengers, airport, status (URGENT), priority
     * (true); POST /control/ended (see
     * ended); POST /control/peak with city, start, end (epoch seconds); GET /control/driver?driver=ID.
     */
    void control(Call call) throws Exception {
        JSONObject answer;
        synchronized (state) {
            try {
                switch (call.path) {
                    case "/control/push":
                        answer = new JSONObject().put("id", push(call.param("driver"), new JSONObject(call.text())));
                        break;
                    case "/control/offer":
                        answer = new JSONObject().put("order", offer(call::param));
                        break;
                    case "/control/ended":
                        answer = new JSONObject().put("job", ended(call));
                        break;
                    case "/control/prebook":
                        answer = new JSONObject().put("id", prebook(call));
                        break;
                    case "/control/peak":
                        answer = new JSONObject().put("peaks", peak(call.param("city"), (long) call.number("start"), (long) call.number("end")));
                        break;
                    case "/control/driver":
                        answer = driver(call.param("driver"));
                        break;
                    default:
                        call.send(404, "text/plain", new byte[0]);
                        return;
                }
            } catch (IllegalArgumentException e) {
                call.json(400, new JSONObject().put("message", e.getMessage()));
                return;
            }
        }
        call.json(200, answer);
    }

    private String prebook(Call call) throws Exception {
        City city = state.cities.get(call.param("city"));
        if (city == null || call.param("pickup_lat") == null || call.param("dest_lat") == null) {
            throw new IllegalArgumentException("a pre-booking needs a known city, pickup_lat/lon and dest_lat/lon");
        }
        long time = System.currentTimeMillis() / 1000 + (long) (call.number("in_minutes") * 60);
        Prebook prebook = state.addPrebook(city, call.number("pickup_lat"), call.number("pickup_lon"), or(call.param("pickup"), ""),
                "true".equals(call.param("airport")), call.number("dest_lat"), call.number("dest_lon"),
                or(call.param("dest"), ""), time, call.number("fare"), or(call.param("fare_type"), "metered"),
                Math.max(1, (int) call.number("passengers")));
        prebook.status = or(call.param("status"), prebook.status);
        prebook.priority = "true".equals(call.param("priority"));
        return prebook.id;
    }

    /**
     * A job the driver ended in the past, for its history and stats: driver, at (when it was
     * accepted, epoch seconds), pickup and dest (names of the city's places), fare and tip (in the
     * city's major units), payment (card, cash, account), state (driver-clear, the default, or a
     * driver-scrub or customer-scrub, which have no fare and no drop-off), type (hailo, the default,
     * or fastpay).
     */
    private String ended(Call call) throws Exception {
        Driver driver = state.drivers.get(call.param("driver"));
        if (driver == null || call.param("at") == null || call.param("pickup") == null) {
            throw new IllegalArgumentException("an ended job needs a known driver, at and pickup");
        }
        City city = state.cities.get(driver.city);
        Job job = new Job(state.newId("O"), driver.id, city.code);
        job.jobId = state.newId("J");
        job.state = or(call.param("state"), "driver-clear");
        job.customer = "Passenger";
        job.paymentType = or(call.param("payment"), "card");
        job.jobType = or(call.param("type"), job.jobType);
        job.offeredAt = job.acceptedAt = job.pobAt = (long) call.number("at");
        job.endedAt = job.acceptedAt + 20 * 60;
        job.pickup = place(city, call.param("pickup"));
        job.destination = call.param("dest") == null ? null : place(city, call.param("dest"));
        if (!job.state.endsWith("scrub")) {
            job.dropoff = job.destination;
            job.fareCents = (int) Math.round(call.number("fare") * city.multiplier());
            job.tipCents = (int) Math.round(call.number("tip") * city.multiplier());
            job.settledAt = job.endedAt;
            job.paymentId = state.newId("P");
        }
        state.jobs.put(job.orderId, job);
        return job.jobId;
    }

    private static JSONObject place(City city, String name) throws Exception {
        JSONObject place = city.place(name);
        return State.place(place.getDouble("lat"), place.getDouble("lon"), place.getString("name"));
    }

    /** Adds a peak period (epoch seconds) to the city's priority configuration; returns how many it has. */
    int peak(String cityCode, long start, long end) {
        City city = state.cities.get(cityCode);
        if (city == null || start <= 0 || end <= start) {
            throw new IllegalArgumentException("a peak needs a known city and start < end (epoch seconds)");
        }
        city.peaks.add(new long[] {start, end});
        return city.peaks.size();
    }

    /** What the server holds about a driver, for a look by hand. */
    private JSONObject driver(String driverId) throws Exception {
        Driver driver = state.drivers.get(driverId);
        if (driver == null) {
            throw new IllegalArgumentException("no driver " + driverId);
        }
        JSONArray jobs = new JSONArray();
        for (Job job : state.jobs.values()) {
            if (job.driverId.equals(driverId)) {
                jobs.put(new JSONObject().put("order", job.orderId).put("job", job.jobId == null ? JSONObject.NULL : job.jobId)
                        .put("state", job.state).put("fare_cents", job.fareCents));
            }
        }
        return new JSONObject().put("id", driver.id).put("name", driver.name()).put("city", driver.city)
                .put("shift", driver.shiftId == null ? JSONObject.NULL : driver.shiftId).put("jobs", jobs)
                .put("points", state.points.getOrDefault(driverId, Collections.emptyList()).size())
                .put("acks", state.acks.getOrDefault(driverId, Collections.emptyList()).size())
                .put("queued", state.queue(driverId).size()).put("profile", new JSONObject(driver.profile));
    }

    private static String or(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }
}
