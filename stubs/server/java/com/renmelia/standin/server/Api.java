/*
 * Part of the server stand-in (a stand-in for the app's backend, not the real server): the API paths
 * the app's tasks call under its API endpoint. Each answer is the JSON that the app's response class
 * for the path parses, computed from the request and the in-memory State. Failures carry the codes
 * that com.renmelia.driver.constants.ErrorCodes knows: {"status": false, "code": N, "message": ...}.
 */
package com.renmelia.standin.server;

import com.renmelia.standin.server.StandInServer.Call;
import com.renmelia.standin.server.State.City;
import com.renmelia.standin.server.State.Driver;
import com.renmelia.standin.server.State.Job;
import com.renmelia.standin.server.State.Prebook;
import com.renmelia.standin.server.State.Shift;
import com.renmelia.standin.server.State.Upload;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Routes each call by path to one handler. Every handler reads and changes the shared State, and
 * handle holds the lock on it for the whole answer, so handlers run one at a time. A handler
 * refuses by throwing Failure, and changes it made before the throw are kept, since nothing is
 * rolled back.
 */
final class Api {

    /** Parameters every request carries, or that name the request itself rather than a value to keep. */
    private static final Set<String> COMMON = new TreeSet<>(Arrays.asList("api_token", "version", "appType", "city",
            "hob", "driver", "device", "timestamp", "sensed_timestamp", "latitude", "longitude", "accuracy",
            "sensed_latitude", "sensed_longitude", "sensed_accuracy", "os", "device_type", "appVersion", "carrier",
            "config_hash", "code"));

    /**
     * Handlers reach it only through handle, which synchronizes on it while answer runs.
     */
    private final State state;

    Api(State state) {
        this.state = state;
    }

    /** An answer with an error code the app knows. */
    static final class Failure extends Exception {
        /**
         * Sent as the answer's "code"; the Exception message becomes its "message".
         */
        final int code;
        /** Further fields of the answer, or null. */
        JSONObject fields;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    void handle(Call call) throws Exception {
        // Drops the first three characters, meant to be "/v1", and then any trailing slashes, so
        // "/v1/job/info/" becomes "/job/info" and matches the same case as "/v1/job/info".
        String path = call.path.substring("/v1".length()).replaceAll("/+$", "");
        JSONObject answer;
        // A successful answer is written after the lock is released, while a Failure's answer is
        // written with it still held. Exceptions other than Failure, such as a JSONException from
        // a malformed parameter, leave handle unchanged.
        synchronized (state) {
            try {
                answer = answer(path, call);
            } catch (Failure failure) {
                // The upgrade fields that checkVersion attaches become the body, and status, code
                // and message are then put over them.
                JSONObject body = failure.fields == null ? new JSONObject() : failure.fields;
                call.json(400, body.put("status", false).put("code", failure.code).put("message", failure.getMessage()));
                return;
            }
        }
        // Null comes only from answer's default case, so an unknown path gets 404 with code 11
        // instead of the 400 that a Failure gets.
        if (answer == null) {
            call.json(404, new JSONObject().put("status", false).put("code", 11).put("message", "no such path " + path));
        } else {
            call.json(200, answer);
        }
    }

    private JSONObject answer(String path, Call call) throws Exception {
        // Only /driver/profile looks at the HTTP method: PUT updates the profile and any other
        // method reads it. Cases using auth fail with 201 when no issued token was sent, while
        // cases using optionalAuth also accept calls from no driver.
        switch (path) {
            case "/driver/login": return login(call);
            case "/driver/profile": return "PUT".equals(call.method) ? updateProfile(call) : ok(profile(auth(call)));
            case "/driver/flows": return flow(call);
            case "/driver/password": return changePassword(call);
            case "/driver/registerphone": return registerPhone(call);
            case "/driver/confirmphone": return confirmPhone(call);
            case "/driver/sendcode": return sendCode(call);
            case "/driver/resetpassword": return resetPassword(call);
            case "/driver/new": return newDriver(call);
            case "/driver/migrate": return migrate(call);
            case "/driver/logout": return logout(call);
            // history lists only jobs accepted after this time, but stats and priority still count
            // earlier jobs.
            case "/driver/clearhistory": auth(call).historyClearedAt = now(); return ok(new JSONObject());
            case "/driver/stats": return ok(stats(auth(call)));
            case "/driver/servicetypes": return serviceTypes(call);
            case "/shift/start": return shiftStart(call);
            case "/shift/end": return shiftEnd(call);
            case "/job/accept": return accept(call);
            case "/job/decline": return decline(call);
            case "/job/info": return jobInfo(call);
            // Both steps are repeatable: a job already in the target state is reported unchanged
            // rather than refused.
            case "/job/arrived": return advance(call, "driver-arrived", "driver-accept");
            case "/job/pob": return advance(call, "driver-pob", "driver-accept", "driver-arrived");
            case "/job/destination": return destination(call);
            case "/job/quote": return quote(call);
            case "/job/end": return end(call);
            case "/job/settle": return settle(call);
            case "/job/scrubbed": return scrub(call);
            case "/job/pblist": return prebookList(call);
            case "/job/pbaccept": return prebookAccept(call);
            case "/job/pbaccepted": return prebooksAccepted(call);
            case "/job/history": return history(call);
            case "/payment/receipt": return receipt(call);
            case "/fastpay/sms": return fastPay(call);
            case "/point/batch": return points(call);
            case "/heatmap/data": return heatmap(call);
            case "/priority/status": return ok(priority(auth(call)));
            case "/experiment/readallvariants": return experiments(call);
            case "/experiment/ack": return keep("experiment-ack", call, optionalAuth(call));
            case "/system/event": return keep("event", call, optionalAuth(call));
            case "/system/ping": return ok(new JSONObject().put("time", now()));
            case "/survey/response": return keep("survey", call, auth(call));
            case "/feedback/give": return keep("feedback", call, optionalAuth(call));
            case "/bug/report": return keep("bug", call, optionalAuth(call));
            case "/crash/report": return keep("crash", call, optionalAuth(call));
            case "/upload/request": return uploadRequest(call);
            case "/upload/complete": return uploadComplete(call);
            case "/city/list": return cities();
            case "/pwh/accept": return checkinAccept(call);
            default: return null;
        }
    }

    // ---- drivers and accounts

    private JSONObject login(Call call) throws Exception {
        // The version is checked before any credentials, so an outdated app gets 5011 even with a
        // wrong password.
        checkVersion(call);
        String login = call.param("email");
        Driver driver;
        if (login != null) {
            driver = state.driverByLogin(login);
            if (driver == null) {
                throw new Failure(1301, "no driver with that phone or email");
            }
            // A missing password parameter compares unequal and also gives 1303.
            if (!driver.password.equals(call.param("password"))) {
                throw new Failure(1303, "wrong password");
            }
        } else {
            // Without an "email" parameter, login works with an api_token the server issued
            // before.
            driver = optionalAuth(call);
            if (driver == null) {
                throw new Failure(1303, "no phone, password or known token");
            }
        }
        // The location is stored before a shift starts, so the new shift and the answer see this
        // call's position.
        locate(driver, call);
        // shift=1 opens a shift only when none is open, and an open one is reused as it is.
        if ("1".equals(call.param("shift")) && driver.shiftId == null) {
            startShift(driver, call);
        }
        // When no shift is open, "shift" is the empty string and "shiftstart" is 0.
        JSONObject payload = new JSONObject().put("driver", driver.id).put("name", driver.name())
                .put("email", driver.email).put("shift", driver.shiftId == null ? "" : driver.shiftId)
                .put("shiftstart", driver.shiftId == null ? 0 : state.shifts.get(driver.shiftId).started)
                .put("profile", profile(driver)).put("priority", priority(driver))
                .put("going_home", goingHome(driver));
        cityConfig(payload, city(driver), call);
        // Each login issues a new token without removing older ones. It sits at the top level,
        // beside "payload" rather than inside it.
        return ok(payload).put("api_token", state.issueToken(driver));
    }

    private JSONObject profile(Driver driver) throws Exception {
        // Profile entries are put after phone and email, so a profile key named "phone" or "email"
        // would replace them.
        JSONObject items = new JSONObject().put("phone", driver.phone).put("email", driver.email);
        for (String key : driver.profile.keySet()) {
            items.put(key, driver.profile.get(key));
        }
        // A profile-flow field counts as missing when its key has no value or an empty one.
        JSONObject flow = state.data.getJSONObject("flows").getJSONObject("profile");
        JSONArray missing = new JSONArray();
        for (String key : fieldKeys(flow)) {
            if (!items.has(key) || items.getString(key).isEmpty()) {
                missing.put(key);
            }
        }
        JSONObject pending = new JSONObject();
        for (String key : driver.pending) {
            // A pending key with no value yet is reported with the empty string, since optString
            // gives "".
            pending.put(key, items.optString(key));
        }
        // The stored flow is copied through its JSON text so the puts below never change
        // state.data. config_hash covers only the stored flow, before these additions.
        return new JSONObject(flow.toString()).put("profile", items)
                .put("registration_state", driver.registrationState)
                .put("verificationState", driver.verificationState).put("isDedicated", driver.dedicated)
                .put("missing", missing).put("pending", pending).put("licenses", licences(driver))
                .put("vehicle", new JSONObject().put("photo_field", "vehicle_photo"))
                .put("service_types", serviceTypeList(driver)).put("config_hash", State.hash(flow.toString()));
    }

    private JSONObject updateProfile(Call call) throws Exception {
        Driver driver = auth(call);
        // "fields" is a JSON object in text form; without it nothing changes and every list in the
        // answer is empty.
        JSONObject fields = new JSONObject(call.param("fields") == null ? "{}" : call.param("fields"));
        // fieldKeys gives a new list, so adding the licence keys changes nothing stored. dateKeys
        // also reaches fields of flows nested in the verify flow's sections, but verifyKeys does
        // not.
        List<String> verifyKeys = fieldKeys(state.data.getJSONObject("flows").getJSONObject("verify"));
        List<String> dateKeys = fieldKeys(state.data.getJSONObject("flows").getJSONObject("verify"), "date");
        for (JSONObject licence : licenceFlows().values()) {
            verifyKeys.addAll(fieldKeys(licence));
        }
        JSONArray updated = new JSONArray();
        JSONArray ignored = new JSONArray();
        JSONArray pending = new JSONArray();
        JSONObject failed = new JSONObject();
        for (String key : State.keys(fields)) {
            String value = fields.getString(key);
            // Phone and driver id cannot be set here, and an empty value is ignored, so this call
            // cannot clear a field.
            if (key.equals("phone") || key.equals("driver") || value.isEmpty()) {
                ignored.put(key);
                continue;
            }
            // A document's date (its expiry) in the past is refused: 1052, documents expired.
            if (dateKeys.contains(key) && Long.parseLong(value) < now()) {
                failed.put(key, new JSONObject().put("code", 1052));
                continue;
            }
            // driver.email is what profile and login report as the email, so it is kept in step
            // with the profile entry.
            if (key.equals("email")) {
                driver.email = value;
            }
            driver.profile.put(key, value);
            // A field that needs checks is stored at once, but it marks the whole driver PENDING
            // and joins driver.pending, which licences and profile read.
            if (verifyKeys.contains(key)) {
                driver.verificationState = "PENDING";
                driver.pending.add(key);
                pending.put(key);
            } else {
                updated.put(key);
            }
        }
        // The key of the pending list is "PENDING" in capitals, unlike the other keys.
        return ok(new JSONObject().put("updated", updated).put("ignored", ignored).put("PENDING", pending)
                .put("failed_codes", failed).put("licenses", licences(driver)));
    }

    /** The licence flows of the profile flow's license_list section, by licence id. */
    private Map<String, JSONObject> licenceFlows() throws Exception {
        // The map keeps the order of the config sections. A licence id that appears twice keeps
        // the later flow under the first one's place.
        Map<String, JSONObject> flows = new LinkedHashMap<>();
        JSONArray sections = state.data.getJSONObject("flows").getJSONObject("profile").getJSONArray("config");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray licences = sections.getJSONObject(i).optJSONArray("flows");
            for (int j = 0; licences != null && j < licences.length(); j++) {
                flows.put(licences.getJSONObject(j).getString("id"), licences.getJSONObject(j));
            }
        }
        return flows;
    }

    /** The driver's licences: MISSING while a field of its flow is empty, PENDING while a changed one waits for checks, else OK. */
    private JSONArray licences(Driver driver) throws Exception {
        Map<String, JSONObject> flows = licenceFlows();
        JSONArray licences = new JSONArray();
        for (String id : driver.licences) {
            String verification = "OK";
            // MISSING stops the scan, and PENDING does not. If field a is pending and a later
            // field b is empty, the licence is MISSING.
            for (String key : fieldKeys(flows.get(id))) {
                if (driver.profile.getOrDefault(key, "").isEmpty()) {
                    verification = "MISSING";
                    break;
                } else if (driver.pending.contains(key)) {
                    verification = "PENDING";
                }
            }
            licences.put(new JSONObject().put("license_id", id).put("license_name", flows.get(id).getString("name"))
                    .put("verificationState", verification).put("vehicleType", "car"));
        }
        return licences;
    }

    private JSONObject flow(Call call) throws Exception {
        String name = call.param("flow");
        JSONObject flows = state.data.getJSONObject("flows");
        if (name == null || !flows.has(name)) {
            throw new Failure(11, "no flow " + name);
        }
        // The flow is copied so the regulatory area and city lists put below never change the
        // stored flows.
        JSONObject flow = new JSONObject(flows.getJSONObject(name).toString());
        // The area comes from regulatory_area, then city, and only when neither names a known city
        // from the caller's location through cityAt.
        String area = call.param("regulatory_area") != null ? call.param("regulatory_area") : call.param("city");
        City city = state.cities.containsKey(area) ? state.cities.get(area) : cityAt(call);
        flow.put("regulatory_area", new JSONObject().put("code", city.code).put("name", city.name)
                .put("terms", city.seed.optString("terms")));
        JSONArray sections = flow.getJSONArray("config");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray fields = sections.getJSONObject(i).getJSONArray("fields");
            for (int j = 0; j < fields.length(); j++) {
                // Each field whose server key is "hob" gets every city as a choice, one {key:
                // code, value: name} per city in the state's order.
                if ("hob".equals(fields.getJSONObject(j).getString("server_key"))) {
                    JSONArray params = new JSONArray();
                    for (City c : state.cities.values()) {
                        params.put(new JSONObject().put("key", c.code).put("value", c.name));
                    }
                    fields.getJSONObject(j).put("params", params);
                }
            }
        }
        // The hash covers the finished copy, so it changes whenever the regulatory area or the
        // list of cities does.
        return ok(flow.put("config_hash", State.hash(flow.toString())));
    }

    /** The city whose bounds hold the location sent (5000: none does), or the first city when none was sent. */
    private City cityAt(Call call) throws Exception {
        double lat = call.number("latitude");
        double lon = call.number("longitude");
        // A position of exactly 0,0 counts as not sent, but a lat of 0 with a lon of 5 is checked
        // against the bounds.
        if (lat == 0 && lon == 0) {
            return state.cities.values().iterator().next();
        }
        // Cities are tried in order and the first whose bounds hold the point wins, so with
        // overlapping bounds the earlier city is chosen.
        for (City city : state.cities.values()) {
            JSONObject b = city.bounds();
            if (lat >= b.getDouble("min_lat") && lat <= b.getDouble("max_lat") && lon >= b.getDouble("min_lon")
                    && lon <= b.getDouble("max_lon")) {
                return city;
            }
        }
        throw new Failure(5000, "no city at " + lat + "," + lon);
    }

    private JSONObject changePassword(Call call) throws Exception {
        Driver driver = auth(call);
        // The current password is checked before the new one, so a wrong current password gives
        // 1356 even when the new one is too short.
        if (!driver.password.equals(call.param("current"))) {
            throw new Failure(1356, "the current password is wrong");
        }
        driver.password = checkedPassword(call.param("password"));
        // Only the token of this call is replaced; other tokens issued to the driver stay valid.
        state.tokens.remove(usedToken(call));
        return ok(new JSONObject()).put("api_token", state.issueToken(driver));
    }

    private JSONObject registerPhone(Call call) throws Exception {
        String phone = checkedPhone(call.param("phone"));
        Driver owner = call.param("driver") == null ? null : state.drivers.get(call.param("driver"));
        Driver holder = state.driverByLogin(phone);
        // "driver" names the caller's own account. Its own number gives 3308, anyone else's gives
        // 3306, and only a free number gets a code. The number is stored later, by confirmPhone.
        if (holder != null && holder == owner) {
            throw new Failure(3308, "the phone number is already this driver's");
        }
        if (holder != null) {
            throw new Failure(3306, "the phone number is in use");
        }
        sms(phone);
        return ok(new JSONObject().put("phone", phone));
    }

    private JSONObject confirmPhone(Call call) throws Exception {
        String phone = checkedPhone(call.param("phone"));
        // The code is not removed here, so newDriver can check the same code again when
        // registration follows.
        checkCode(phone, call.param("code"));
        // "owner" attaches the number to that driver; without it the driver already holding the
        // number is logged in. With neither, "driver" is "" and no token is issued, as during
        // registration.
        Driver driver = call.param("owner") == null ? state.driverByLogin(phone) : state.drivers.get(call.param("owner"));
        JSONObject answer = ok(new JSONObject().put("result", new JSONObject().put("driver", driver == null ? "" : driver.id)));
        if (driver != null) {
            driver.phone = phone;
            answer.put("api_token", state.issueToken(driver));
        }
        return answer;
    }

    private JSONObject sendCode(Call call) throws Exception {
        String phone = checkedPhone(call.param("phone"));
        // Codes go only to numbers a driver already has; registerPhone covers new numbers.
        if (state.driverByLogin(phone) == null) {
            throw new Failure(3302, "no driver has that phone number");
        }
        sms(phone);
        return ok(new JSONObject().put("phone", phone));
    }

    private JSONObject resetPassword(Call call) throws Exception {
        String phone = checkedPhone(call.param("phone"));
        // The driver is looked up before the code is checked, so an unknown number gives 3302, not
        // 3303.
        Driver driver = state.driverByLogin(phone);
        if (driver == null) {
            throw new Failure(3302, "no driver has that phone number");
        }
        checkCode(phone, call.param("code"));
        driver.password = checkedPassword(call.param("password"));
        // Removing the code after use means the same code cannot reset the password a second time.
        state.smsCodes.remove(State.digits(phone));
        return ok(new JSONObject().put("driver", driver.id));
    }

    private JSONObject newDriver(Call call) throws Exception {
        String phone = checkedPhone(call.param("phone"));
        // The code is checked before the duplicate test, so a wrong code gives 3303 even for a
        // number in use.
        checkCode(phone, call.param("code"));
        if (state.driverByLogin(phone) != null) {
            throw new Failure(1372, "a driver with that phone number exists");
        }
        String password = checkedPassword(call.param("password"));
        // The city comes from hob, else city, and must name a known city, or the answer is code
        // 11.
        String cityCode = call.param("hob") != null ? call.param("hob") : call.param("city");
        if (!state.cities.containsKey(cityCode)) {
            throw new Failure(11, "no city " + cityCode);
        }
        String email = call.param("email") == null ? "" : call.param("email");
        Driver driver = new Driver(state.newId("3"), phone, password, email, cityCode);
        // Every sent parameter outside COMMON, phone and password, email included, becomes a
        // profile field, so the registration form's fields reach profile.
        for (String key : call.params.keySet()) {
            if (!COMMON.contains(key) && !key.equals("phone") && !key.equals("password") && call.param(key) != null) {
                driver.profile.put(key, call.param(key));
            }
        }
        // Registered drivers are "completed" (the app lets in only those); verification comes after.
        driver.verificationState = "MISSING";
        // The city's first offered service type is taken, so registration needs a city with at
        // least one service type.
        driver.serviceTypes.add(serviceTypeList(driver).getJSONObject(0).getString("id"));
        state.drivers.put(driver.id, driver);
        state.smsCodes.remove(State.digits(phone));
        return ok(new JSONObject().put("driver", driver.id).put("failed_array", new JSONArray()));
    }

    private JSONObject migrate(Call call) throws Exception {
        Driver driver = auth(call);
        // The check is on manufacturer and model, but the profile takes the values of
        // manufacturer_name and model_name.
        if (call.param("manufacturer") == null || call.param("model") == null) {
            throw new Failure(1017, "no vehicle given");
        }
        String status = driver.profile.getOrDefault("migration", "");
        if ("migrated".equals(status)) {
            throw new Failure(3322, "the driver already has an account in the partner app");
        }
        if (!"soft".equals(status) && !"hard".equals(status)) {
            throw new Failure(3321, "the driver is not being migrated");
        }
        // Without names (the car already in the profile) the profile keeps its make and model.
        if (call.param("manufacturer_name") != null && call.param("model_name") != null) {
            driver.profile.put("manufacturer", call.param("manufacturer_name"));
            driver.profile.put("model", call.param("model_name"));
        }
        // Without migrate=1 the status stays soft or hard, so the call can repeat. With it the
        // status becomes migrated and a later call gives 3322.
        driver.profile.put("migration", "1".equals(call.param("migrate")) ? "migrated" : status);
        return ok(new JSONObject()).put("migration", driver.profile.get("migration"));
    }

    private JSONObject logout(Call call) throws Exception {
        Driver driver = auth(call);
        // An open shift ends now before the token goes, and other tokens of the driver stay valid.
        endShift(driver, now());
        state.tokens.remove(usedToken(call));
        return ok(new JSONObject());
    }

    private JSONObject serviceTypes(Call call) throws Exception {
        Driver driver = auth(call);
        List<String> known = new ArrayList<>();
        JSONArray types = serviceTypeList(driver);
        for (int i = 0; i < types.length(); i++) {
            known.add(types.getJSONObject(i).getString("id"));
        }
        List<String> chosen = new ArrayList<>();
        // A missing parameter becomes the text "null". Ids are trimmed, so "a, b" works, and ids
        // the city does not offer are dropped without error.
        for (String type : String.valueOf(call.param("service_types")).split(",")) {
            if (known.contains(type.trim())) {
                chosen.add(type.trim());
            }
        }
        // When none is left the driver's choice is unchanged, because the clearing below is not
        // reached.
        if (chosen.isEmpty()) {
            throw new Failure(11, "none of the service types is offered in the city");
        }
        driver.serviceTypes.clear();
        driver.serviceTypes.addAll(chosen);
        // The first chosen type also goes to the profile as service_type.
        driver.profile.put("service_type", chosen.get(0));
        return ok(new JSONObject().put("service_types", serviceTypeList(driver)));
    }

    private JSONObject cities() throws Exception {
        JSONObject cities = new JSONObject();
        for (City city : state.cities.values()) {
            cities.put(city.code, city.name);
        }
        return ok(new JSONObject().put("cities", cities));
    }

    // ---- shifts

    private JSONObject shiftStart(Call call) throws Exception {
        // As in login, the version is checked before the token.
        checkVersion(call);
        Driver driver = auth(call);
        // An open shift is reused, so starting twice returns the same shift and start time.
        if (driver.shiftId == null) {
            startShift(driver, call);
        }
        Shift shift = state.shifts.get(driver.shiftId);
        JSONObject payload = new JSONObject().put("shift", shift.id).put("started", shift.started)
                .put("migration", driver.profile.getOrDefault("migration", ""))
                .put("manufacturer", driver.profile.getOrDefault("manufacturer", ""))
                .put("model", driver.profile.getOrDefault("model", ""))
                .put("service_types", serviceTypeList(driver)).put("priority", priority(driver))
                .put("going_home", goingHome(driver));
        cityConfig(payload, city(driver), call);
        // The app stores the api_token of this answer, so it carries the one in use.
        return ok(payload).put("api_token", usedToken(call));
    }

    private void startShift(Driver driver, Call call) throws Exception {
        Shift shift = new Shift(state.newId("S"), driver.id, now());
        // Only the fields of the onshift flow that the call sends are copied into the profile;
        // others are left as they are.
        for (String key : fieldKeys(state.data.getJSONObject("flows").getJSONObject("onshift"))) {
            if (call.param(key) != null) {
                driver.profile.put(key, call.param(key));
            }
        }
        state.shifts.put(shift.id, shift);
        driver.shiftId = shift.id;
    }

    private JSONObject shiftEnd(Call call) throws Exception {
        Driver driver = auth(call);
        Shift shift = state.shifts.get(call.param("shift"));
        // A shift of another driver gives the same 1102 as an unknown one.
        if (shift == null || !shift.driverId.equals(driver.id)) {
            throw new Failure(1102, "no such shift of this driver");
        }
        // Only the open shift is ended. Naming an older shift returns its times unchanged.
        if (shift.id.equals(driver.shiftId)) {
            endShift(driver, call.param("timestamp") == null ? now() : (long) call.number("timestamp"));
        }
        return ok(new JSONObject().put("shift", shift.id).put("started", shift.started).put("ended", shift.ended));
    }

    private void endShift(Driver driver, long at) {
        if (driver.shiftId != null) {
            Shift shift = state.shifts.get(driver.shiftId);
            // An end before the start is raised to the start: a shift started at 1000 and ended at
            // 900 gets ended = 1000.
            shift.ended = Math.max(at, shift.started);
            driver.shiftId = null;
        }
    }

    // ---- jobs

    private JSONObject accept(Call call) throws Exception {
        Driver driver = auth(call);
        String order = call.param("order");
        if (order == null) {
            throw new Failure(1101, "no order given");
        }
        // A pre-booking's job is stored under its order id, so a job found here on the pb path
        // means it was already started.
        Job job = state.jobs.get(order);
        if ("true".equals(call.param("pb"))) {
            Prebook prebook = state.prebooks.get(order);
            if (prebook == null) {
                throw new Failure(1102, "no pre-booking " + order);
            }
            if (!driver.id.equals(prebook.driverId)) {
                // An open pre-booking that must start now is accepted and started at once.
                if (!"true".equals(call.param("activate")) || !prebook.open()) {
                    throw new Failure(5501, "the pre-booking is not this driver's");
                }
                // The pre-booking is given to this driver before the 1113 check below, and that
                // change stays if the check fails.
                prebook.driverId = driver.id;
            }
            if (job != null) {
                throw new Failure(1113, "the pre-booking was already started");
            }
            job = new Job(order, driver.id, prebook.city);
            job.pickup = new JSONObject(prebook.pickup.toString());
            job.destination = prebook.destination;
            job.prebook = true;
            job.paymentType = "card";
            job.customer = "Pre-booked passenger";
            // A fare counts as fixed only when the fare type is "fixed"; otherwise meter prices by
            // tariff.
            job.fixedFare = "fixed".equals(prebook.fareType) ? prebook.fare : 0;
            job.offeredAt = now();
            prebook.status = "ACTIVATED";
            state.jobs.put(order, job);
        } else {
            // A normal offer must exist, be made to this driver and still be "offered". An
            // accepted one gives 1113, and a declined or expired one gives 1114.
            if (job == null || !job.driverId.equals(driver.id)) {
                throw new Failure(1102, "no order " + order + " for this driver");
            }
            if (!"offered".equals(job.state)) {
                throw job.acceptedAt > 0 ? new Failure(1113, "already accepted") : new Failure(1114, "the offer is " + job.state);
            }
            if (now() > job.expiresAt) {
                // Expiry is only found out when a late accept comes. The state stays "expired"
                // even though a Failure follows, since nothing is undone.
                job.state = "expired";
                throw new Failure(1114, "the offer expired");
            }
        }
        // A job id is given only on accept, and ownJob refuses jobs without one, so offers cannot
        // be used with the job paths.
        job.jobId = state.newId("J");
        job.state = "driver-accept";
        job.acceptedAt = now();
        City city = state.cities.get(job.city);
        // min_fare and max_unverified_fare come from the city's job.hailo config, 0 and 50 when
        // the keys are not set.
        JSONObject hailo = city.config.getJSONObject("job").getJSONObject("hailo");
        JSONObject payload = new JSONObject().put("order", job.orderId).put("job", job.jobId)
                .put("phone", job.phone == null ? "" : job.phone).put("customer_name", job.customer)
                .put("payment_type", job.paymentType).put("min_fare", hailo.optDouble("min_unverified_fare", 0))
                .put("max_unverified_fare", hailo.optDouble("max_unverified_fare", 50)).put("credit_value", 0)
                .put("pickup", job.pickup)
                .put("fare_info", new JSONObject().put("base", city.tariff().getDouble("base"))
                        .put("perkm", city.tariff().getDouble("per_km")))
                .put("meter_type", meterType(job)).put("quote_on_job", true)
                .put("pbtime", job.prebook ? job.pickup.getLong("time") : 0);
        if (job.destination != null) {
            payload.put("destination", job.destination);
        }
        return ok(payload);
    }

    private JSONObject decline(Call call) throws Exception {
        Driver driver = auth(call);
        Job job = state.jobs.get(call.param("order"));
        if (job == null || !job.driverId.equals(driver.id)) {
            throw new Failure(1102, "no order " + call.param("order") + " for this driver");
        }
        // Only an offer is changed to declined; an accepted or ended job just reports its state.
        // The decline is recorded in every case.
        if ("offered".equals(job.state)) {
            job.state = "declined";
        }
        keep("decline", call, driver);
        return ok(new JSONObject().put("order", job.orderId).put("last_state", job.state));
    }

    private JSONObject jobInfo(Call call) throws Exception {
        Driver driver = auth(call);
        Job job = ownJob(driver, call.param("job"));
        return ok(new JSONObject().put("job", new JSONObject().put("id", job.jobId).put("last_state", job.state)
                .put("autotip", job.autoTip).put("meter", meter(job, driver)).put("meter_type", meterType(job))));
    }

    private static String meterType(Job job) {
        // Jobs without a meter type report "unknown_job_type".
        return job.meterType == null ? "unknown_job_type" : job.meterType;
    }

    /**
     * The fare so far: the settled fare, a fixed fare, or the city's tariff for the distance from the
     * pickup to the drop-off (or to where the driver last said it was) and the time since the pickup.
     */
    private double meter(Job job, Driver driver) throws Exception {
        City city = state.cities.get(job.city);
        if (job.settledAt > 0) {
            // The settled fare is kept in minor units: with a multiplier of 100, 1250 becomes
            // 12.5.
            return job.fareCents / city.multiplier();
        }
        if (job.fixedFare > 0) {
            return job.fixedFare;
        }
        if (job.pobAt == 0) {
            // Before the passenger is on board, the fare for 0 km and 0 minutes is shown.
            return city.fare(0, 0);
        }
        double km = 0;
        if (job.dropoff != null) {
            km = State.km(job.pickup.getDouble("latitude"), job.pickup.getDouble("longitude"),
                    job.dropoff.getDouble("latitude"), job.dropoff.getDouble("longitude"));
        } else if (driver.hasLocation()) {
            // The distance runs in a straight line from the pickup to the drop-off or, before the
            // end, to the driver's last known point. With neither it is 0.
            km = State.km(job.pickup.getDouble("latitude"), job.pickup.getDouble("longitude"), driver.lastLat, driver.lastLon);
        }
        // Times are in seconds: pobAt 1000 and endedAt 1600 price 10 minutes.
        long until = job.endedAt > 0 ? job.endedAt : now();
        return city.fare(km, (until - job.pobAt) / 60.0);
    }

    private JSONObject advance(Call call, String next, String... from) throws Exception {
        Driver driver = auth(call);
        Job job = ownJob(driver, call.param("job"));
        // A job already in the target state passes unchanged, and only the pob step records when
        // the passenger got on.
        if (!job.state.equals(next)) {
            if (!Arrays.asList(from).contains(job.state)) {
                throw new Failure(1102, "the job is " + job.state);
            }
            job.state = next;
            if ("driver-pob".equals(next)) {
                job.pobAt = now();
            }
        }
        return ok(new JSONObject().put("job", job.jobId).put("last_state", job.state));
    }

    private JSONObject destination(Call call) throws Exception {
        Driver driver = auth(call);
        // Only a job that is accepted, arrived or with the passenger on board can change its
        // destination.
        Job job = activeJob(driver, call.param("job"));
        String address = call.param("location_address");
        job.destination = State.place(call.number("latitude"), call.number("longitude"), address == null ? "" : address);
        if (call.param("fare") != null) {
            // A fare sent with the destination becomes the fixed fare that meter returns from then
            // on.
            job.fixedFare = call.number("fare");
        }
        return ok(new JSONObject().put("job", job.jobId).put("destination", job.destination).put("fare", job.fixedFare));
    }

    private JSONObject quote(Call call) throws Exception {
        Driver driver = auth(call);
        Job job = activeJob(driver, call.param("job"));
        // The distance runs from the pickup to the point sent: 10 km is priced with 10 / 25 * 60 =
        // 24 minutes.
        double km = State.km(job.pickup.getDouble("latitude"), job.pickup.getDouble("longitude"),
                call.number("latitude"), call.number("longitude"));
        // Priced at an average town speed of 25 km/h.
        return ok(new JSONObject().put("fare", state.cities.get(job.city).fare(km, km / 25 * 60)));
    }

    private JSONObject end(Call call) throws Exception {
        Driver driver = auth(call);
        Job job = ownJob(driver, call.param("job"));
        // A second end returns the same result. The end itself needs the passenger on board.
        if (!"driver-payment".equals(job.state)) {
            if (!"driver-pob".equals(job.state)) {
                throw new Failure(1102, "the job is " + job.state);
            }
            String address = call.param("location_address");
            // auth has already stored this call's location through locate, so the drop-off is the
            // position sent with the end when there is one.
            job.dropoff = State.place(driver.lastLat, driver.lastLon, address == null ? "" : address);
            // A sent timestamp is in seconds and replaces the server's time as the end.
            job.endedAt = call.param("timestamp") == null ? now() : (long) call.number("timestamp");
            job.state = "driver-payment";
        }
        return ok(new JSONObject().put("job", job.jobId).put("last_state", job.state).put("meter", meter(job, driver)));
    }

    private JSONObject settle(Call call) throws Exception {
        Driver driver = auth(call);
        Job job = ownJob(driver, call.param("job"));
        // A job is settled once; later calls skip this block and return the same payment.
        if (job.settledAt == 0) {
            // Settling straight from pob is allowed; the job then gets an end time here and no
            // drop-off.
            if (!"driver-payment".equals(job.state) && !"driver-pob".equals(job.state)) {
                throw new Failure(1102, "the job is " + job.state);
            }
            if (call.param("fare") == null) {
                throw new Failure(1135, "no fare given");
            }
            if (job.endedAt == 0) {
                job.endedAt = now();
            }
            // fare and tip are in minor units and cut to whole numbers; a missing tip gives 0 if
            // number returns 0 for absent parameters.
            job.fareCents = (int) call.number("fare");
            job.tipCents = (int) call.number("tip");
            job.settledPaymentType = call.param("payment_type");
            job.paymentId = state.newId("P");
            job.settledAt = now();
            job.state = "driver-clear";
            Prebook prebook = state.prebooks.get(job.orderId);
            if (job.prebook && prebook != null) {
                prebook.status = "COMPLETED";
            }
        }
        // The status follows the booked payment type, so a card job reads "paid" whatever type was
        // settled.
        return ok(new JSONObject().put("status", "card".equals(job.paymentType) ? "paid" : "settled")
                .put("paymentid", job.paymentId).put("priority", priority(driver)).put("going_home", goingHome(driver)));
    }

    private JSONObject scrub(Call call) throws Exception {
        Driver driver = auth(call);
        Prebook prebook = state.prebooks.get(call.param("job"));
        // The job parameter may name a pre-booking, and one with no job yet is given back rather
        // than scrubbed.
        if (prebook != null && state.job(prebook.id) == null) {
            // A pre-booking not started yet: the driver gives it up and it is open to others again.
            if (!driver.id.equals(prebook.driverId)) {
                throw new Failure(1102, "the pre-booking is not this driver's");
            }
            prebook.driverId = null;
            prebook.status = "OPEN";
            // This returns keep's answer, an empty payload, unlike the job answer below.
            return keep("scrub", call, driver);
        }
        Job job = ownJob(driver, call.param("job"));
        // An ended job keeps its state and end time; the scrub is still recorded.
        if (!job.ended()) {
            job.state = "driver-scrub";
            job.endedAt = now();
        }
        keep("scrub", call, driver);
        return ok(new JSONObject().put("job", job.jobId).put("last_state", job.state)
                .put("survey", state.data.optJSONObject("scrub_survey")));
    }

    private JSONObject checkinAccept(Call call) throws Exception {
        Driver driver = auth(call);
        Job job = ownJob(driver, call.param("job"));
        if (!job.checkin) {
            throw new Failure(1102, "the job is no check-in");
        }
        keep("checkin-ack", call, driver);
        return ok(new JSONObject().put("job", job.jobId).put("last_state", job.state));
    }

    private Job ownJob(Driver driver, String id) throws Failure {
        if (id == null) {
            throw new Failure(1101, "no job given");
        }
        // A job without a job id is an offer that was never accepted, and is refused like an
        // unknown one.
        Job job = state.job(id);
        if (job == null || job.jobId == null || !job.driverId.equals(driver.id)) {
            throw new Failure(1102, "no job " + id + " of this driver");
        }
        return job;
    }

    private Job activeJob(Driver driver, String id) throws Failure {
        Job job = ownJob(driver, id);
        // Only the three running states pass; offered, ended and settled jobs give 1102.
        if (!Arrays.asList("driver-accept", "driver-arrived", "driver-pob").contains(job.state)) {
            throw new Failure(1102, "the job is " + job.state);
        }
        return job;
    }

    private JSONObject history(Call call) throws Exception {
        Driver driver = auth(call);
        // start and end are in seconds and compared with the accept time; both bounds are
        // inclusive.
        long start = call.param("start") == null ? 0 : (long) call.number("start");
        long end = call.param("end") == null ? Long.MAX_VALUE : (long) call.number("end");
        int num = call.param("num") == null ? 20 : (int) call.number("num");
        int page = (int) call.number("page");
        List<Job> ended = new ArrayList<>();
        for (Job job : state.jobs.values()) {
            // Jobs accepted at or before a history clear are left out for good.
            if (job.driverId.equals(driver.id) && job.jobId != null && job.ended()
                    && job.acceptedAt > driver.historyClearedAt && job.acceptedAt >= start && job.acceptedAt <= end) {
                ended.add(job);
            }
        }
        // Newest accepted first.
        ended.sort(Comparator.comparingLong((Job job) -> job.acceptedAt).reversed());
        JSONArray payload = new JSONArray();
        // Pages start at 0. With 45 jobs and num 20, page 2 is jobs 40 to 44 and page 3 is empty,
        // since both ends are capped at the list size.
        for (Job job : ended.subList(Math.min(ended.size(), page * num), Math.min(ended.size(), (page + 1) * num))) {
            double multiplier = state.cities.get(job.city).multiplier();
            // A card job shows its booked type; others show the settled type once there is one.
            String paymentType = "card".equals(job.paymentType) || job.settledPaymentType == null
                    ? job.paymentType : job.settledPaymentType;
            JSONObject entry = new JSONObject().put("id", job.jobId).put("created", job.acceptedAt)
                    .put("fare", job.fareCents / multiplier).put("tip", job.tipCents / multiplier).put("charge", 0)
                    .put("payment_type", paymentType).put("last_state", job.state).put("customer", job.customer)
                    .put("fixed_fare", job.fixedFare > 0).put("job_type", job.jobType);
            put(entry, "pickup_location", "pickup_latitude", "pickup_longitude", job.pickup);
            put(entry, "destination", "destination_latitude", "destination_longitude", job.destination);
            put(entry, "dropoff_location", "dropoff_latitude", "dropoff_longitude", job.dropoff);
            payload.put(entry);
        }
        return ok(payload);
    }

    private static void put(JSONObject entry, String address, String lat, String lon, JSONObject place)
            throws Exception {
        // A place not set, such as the drop-off of a job scrubbed before its end, leaves its three
        // keys out.
        if (place != null) {
            entry.put(address, place.getString("address")).put(lat, place.getDouble("latitude"))
                    .put(lon, place.getDouble("longitude"));
        }
    }

    /**
     * Tabs of today's, the last seven days' and all settled jobs, computed from the ended jobs and
     * shifts. Page names and titles and the figures' titles are names of the app's strings.
     */
    private JSONObject stats(Driver driver) throws Exception {
        City city = city(driver);
        long now = now();
        String[] names = {"today", "stats_week", "stats_all_time"};
        // The day starts at the last midnight UTC: with now = 90000, today starts at 86400. The
        // week is the last 7 × 86400 seconds.
        long[] starts = {now - Math.floorMod(now, 86400), now - 7 * 86400, 0};
        JSONArray tabs = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            long from = starts[i];
            int count = 0;
            double earnings = 0;
            double tips = 0;
            long seconds = 0;
            for (Job job : state.jobs.values()) {
                if (job.driverId.equals(driver.id) && job.settledAt > 0 && job.settledAt >= from) {
                    count++;
                    // Earnings include tips, and every job is divided by the driver's current
                    // city's multiplier, whatever city it was in.
                    earnings += (job.fareCents + job.tipCents) / city.multiplier();
                    tips += job.tipCents / city.multiplier();
                    // Time on jobs runs from accept to end, and a job without an end time adds
                    // nothing.
                    seconds += Math.max(0, job.endedAt - job.acceptedAt);
                }
            }
            long shiftSeconds = 0;
            for (Shift shift : state.shifts.values()) {
                if (shift.driverId.equals(driver.id)) {
                    // Each shift counts from the later of its start and the tab's start: a shift
                    // from 100 to 500 adds 300 to a tab from 200, and one that ended before the
                    // tab starts gives a negative span that becomes 0.
                    shiftSeconds += Math.max(0, (shift.ended == 0 ? now : shift.ended) - Math.max(from, shift.started));
                }
            }
            // total is the earnings rounded to two decimals, and the sub-title reads "1 job" or "N
            // jobs".
            tabs.put(new JSONObject().put("name", names[i]).put("title", names[i])
                    .put("sub_title", count + (count == 1 ? " job" : " jobs")).put("total", round(earnings))
                    .put("stats", new JSONArray()
                            .put(stat("stats_jobs", String.valueOf(count), "text"))
                            .put(stat("stats_earnings", String.valueOf(round(earnings)), "currency"))
                            .put(stat("stats_tips", String.valueOf(round(tips)), "currency"))
                            .put(stat("stats_time_on_jobs", String.valueOf(seconds), "elapsedTime"))
                            .put(stat("stats_time_on_shift", String.valueOf(shiftSeconds), "elapsedTime"))));
        }
        return new JSONObject().put("tabs", tabs);
    }

    private static JSONObject stat(String title, String value, String type) throws Exception {
        return new JSONObject().put("title", title).put("value", value).put("type", type);
    }

    // ---- pre-bookings

    private JSONObject prebookList(Call call) throws Exception {
        Driver driver = auth(call);
        double filterLat = call.number("filterLat");
        double filterLon = call.number("filterLon");
        // The location filter is on only when both coordinates are non-zero.
        boolean near = filterLat != 0 && filterLon != 0;
        boolean airports = "airport".equals(call.param("filterType"));
        List<Prebook> open = new ArrayList<>();
        boolean anyAirport = false;
        for (Prebook prebook : state.prebooks.values()) {
            // Only open pre-bookings in the driver's city with a pickup still in the future are
            // listed; their pickups must hold "time" and "airport".
            if (prebook.city.equals(driver.city) && prebook.open() && prebook.pickup.getLong("time") > now()) {
                // airportFilter is true when any listed-before-filtering pre-booking is at an
                // airport, so the app can offer the filter even when it hides them all.
                anyAirport |= prebook.pickup.getBoolean("airport");
                // Near means within 20 km of the filter point.
                if ((!near || distance(prebook, filterLat, filterLon) <= 20) && (!airports || prebook.pickup.getBoolean("airport"))) {
                    open.add(prebook);
                }
            }
        }
        if (near) {
            // With a location filter the nearest come first, otherwise the earliest pickup.
            open.sort(Comparator.comparingDouble(prebook -> distance(prebook, filterLat, filterLon)));
        } else {
            open.sort(Comparator.comparingLong(prebook -> prebook.pickup.optLong("time")));
        }
        return ok(new JSONObject().put("jobs", prebookArray(open)).put("airportFilter", anyAirport));
    }

    private static double distance(Prebook prebook, double lat, double lon) {
        return State.km(prebook.pickup.optDouble("latitude"), prebook.pickup.optDouble("longitude"), lat, lon);
    }

    private JSONObject prebookAccept(Call call) throws Exception {
        Driver driver = auth(call);
        Prebook prebook = state.prebooks.get(call.param("jobId"));
        if (prebook == null || !prebook.city.equals(driver.city)) {
            throw new Failure(1102, "no pre-booking " + call.param("jobId"));
        }
        // The driver who already holds it gets its status back without the checks below.
        if (!driver.id.equals(prebook.driverId)) {
            if (!prebook.open()) {
                throw new Failure(5502, "the pre-booking was taken");
            }
            // The pickup must be at least 15 minutes away: with now 10000, a pickup at 10800 is
            // under 10900 and gives 5506.
            if (prebook.pickup.getLong("time") < now() + 15 * 60) {
                throw new Failure(5506, "the pickup is too close to accept");
            }
            prebook.status = "ACCEPTED";
            prebook.driverId = driver.id;
        }
        return ok(new JSONObject().put("status", prebook.status)
                .put("reminder", state.cities.get(prebook.city).seed.optInt("prebook_reminder_sec", 1800)));
    }

    private JSONObject prebooksAccepted(Call call) throws Exception {
        Driver driver = auth(call);
        List<Prebook> mine = new ArrayList<>();
        for (Prebook prebook : state.prebooks.values()) {
            // Only ACCEPTED ones are listed, so activated and completed pre-bookings drop out.
            if (driver.id.equals(prebook.driverId) && "ACCEPTED".equals(prebook.status)) {
                mine.add(prebook);
            }
        }
        mine.sort(Comparator.comparingLong(prebook -> prebook.pickup.optLong("time")));
        return ok(new JSONObject().put("jobs", prebookArray(mine)));
    }

    private JSONArray prebookArray(List<Prebook> prebooks) throws Exception {
        JSONArray jobs = new JSONArray();
        for (Prebook prebook : prebooks) {
            City city = state.cities.get(prebook.city);
            jobs.put(new JSONObject().put("id", prebook.id).put("status", prebook.status)
                    .put("pickup", location(prebook.pickup)).put("destination", location(prebook.destination))
                    .put("fare", new JSONObject().put("value", prebook.fare).put("type", prebook.fareType))
                    .put("reminder", city.seed.optInt("prebook_reminder_sec", 1800))
                    .put("customerRequirements", new JSONObject().put("passengers", prebook.passengers)
                            .put("accessible", false).put("serviceTypes", new JSONArray().put("standard")))
                    .put("activate", prebook.pickup.getLong("time") - now() < 30 * 60).put("priority", prebook.priority));
        }
        return jobs;
    }

    private static JSONObject location(JSONObject place) throws Exception {
        return new JSONObject().put("latitude", place.getDouble("latitude")).put("longitude", place.getDouble("longitude"))
                .put("location", place.getString("address")).put("airport", place.optBoolean("airport"))
                .put("time", place.optLong("time"));
    }

    // ---- payments, points, and what is only kept

    private JSONObject receipt(Call call) throws Exception {
        Driver driver = auth(call);
        String paymentId = call.param("paymentid");
        if (paymentId == null) {
            throw new Failure(1600, "no payment id given");
        }
        // The payment must be one of this driver's settled jobs; the receipt request itself is
        // only recorded.
        for (Job job : state.jobs.values()) {
            if (paymentId.equals(job.paymentId) && job.driverId.equals(driver.id)) {
                return keep("receipt", call, driver);
            }
        }
        throw new Failure(1601, "no payment " + paymentId);
    }

    private JSONObject fastPay(Call call) throws Exception {
        Driver driver = auth(call);
        // Only the phone number's form is checked before the request is recorded.
        checkedPhone(call.param("phone"));
        return keep("fastpay", call, driver);
    }

    private JSONObject points(Call call) throws Exception {
        Driver driver = auth(call);
        JSONArray shifts = new JSONArray(call.param("shifts") == null ? "[]" : call.param("shifts"));
        // Points build up per driver across calls and are never cleared here.
        List<JSONObject> received = state.points.computeIfAbsent(driver.id, k -> new ArrayList<>());
        for (int i = 0; i < shifts.length(); i++) {
            JSONObject shift = shifts.getJSONObject(i);
            addPoints(received, shift.getString("id"), null, shift.optJSONObject("points"));
            JSONArray jobs = shift.optJSONArray("jobs");
            for (int j = 0; jobs != null && j < jobs.length(); j++) {
                addPoints(received, shift.getString("id"), jobs.getJSONObject(j).getString("id"),
                        jobs.getJSONObject(j).optJSONObject("points"));
            }
        }
        // The whole list is sorted by time, so the last point is the newest one, even when a batch
        // of older points comes later.
        received.sort(Comparator.comparingLong(point -> point.optLong("time")));
        if (!received.isEmpty()) {
            JSONObject last = received.get(received.size() - 1);
            driver.lastLat = last.getDouble("lat");
            driver.lastLon = last.getDouble("lon");
        }
        JSONObject settings = state.data.getJSONObject("points");
        // The answer gives the point interval and the largest batch from the server's points
        // settings.
        return ok(new JSONObject().put("pi", settings.getInt("interval")).put("mb", settings.getInt("max_batch")));
    }

    /** Each point comes as "time": "lat,lon,accuracy,confidence,available,hired". */
    private static void addPoints(List<JSONObject> into, String shift, String job, JSONObject points) throws Exception {
        for (String time : State.keys(points)) {
            // A value needs at least six parts; the time key must be a whole number.
            String[] v = points.getString(time).split(",");
            into.add(new JSONObject().put("shift", shift).put("job", job == null ? JSONObject.NULL : job)
                    .put("time", Long.parseLong(time)).put("lat", Double.parseDouble(v[0]))
                    .put("lon", Double.parseDouble(v[1])).put("accuracy", Double.parseDouble(v[2]))
                    .put("confidence", v[3]).put("available", v[4]).put("hired", v[5]));
        }
    }

    /** Demand by cells of about a kilometre: the city's known places, open pre-bookings and the last hour's offers. */
    private JSONObject heatmap(Call call) throws Exception {
        City city = city(auth(call));
        JSONObject cells = new JSONObject();
        JSONArray places = city.seed.optJSONArray("places");
        for (int i = 0; places != null && i < places.length(); i++) {
            // Each known place, open pre-booking and recent offer adds 1 to its cell's weight.
            count(cells, places.getJSONObject(i).getDouble("lat"), places.getJSONObject(i).getDouble("lon"));
        }
        for (Prebook prebook : state.prebooks.values()) {
            if (prebook.city.equals(city.code) && prebook.open()) {
                count(cells, prebook.pickup.getDouble("latitude"), prebook.pickup.getDouble("longitude"));
            }
        }
        for (Job job : state.jobs.values()) {
            // Offers made in the last hour count, whatever has happened to them since.
            if (job.city.equals(city.code) && job.offeredAt > now() - 3600) {
                count(cells, job.pickup.getDouble("latitude"), job.pickup.getDouble("longitude"));
            }
        }
        JSONArray data = new JSONArray();
        for (String cell : State.keys(cells)) {
            String[] ll = cell.split(",");
            data.put(new JSONObject().put("latitude", Double.parseDouble(ll[0])).put("longitude", Double.parseDouble(ll[1]))
                    .put("weight", cells.getInt(cell)));
        }
        return ok(new JSONObject().put("data", data).put("ttl", state.data.optInt("heatmap_ttl", 600)));
    }

    private static void count(JSONObject cells, double lat, double lon) throws Exception {
        // Two decimals make the cell: 51.5074, -0.1278 becomes "51.51,-0.13". Locale.US keeps the
        // decimal point, so splitting on the comma gives exactly two numbers.
        String cell = String.format(Locale.US, "%.2f,%.2f", lat, lon);
        cells.put(cell, cells.optInt(cell) + 1);
    }

    /** Priority comes with the city's number of settled jobs in the last seven days. */
    private JSONObject priority(Driver driver) throws Exception {
        City city = city(driver);
        int required = city.seed.optInt("priority_jobs_required", 5);
        int completed = 0;
        for (Job job : state.jobs.values()) {
            // Jobs settled in the last seven days count, in any city; the number required is the
            // city's, 5 when not set.
            if (job.driverId.equals(driver.id) && job.settledAt > now() - 7 * 86400) {
                completed++;
            }
        }
        // With 5 required and 3 done: level 0, "3 of 5 jobs this week" and "2 more for priority".
        boolean priority = completed >= required;
        JSONObject cityPriority = city.config.optJSONObject("priority");
        JSONArray peaks = new JSONArray();
        for (long[] peak : city.peaks) {
            // Peaks that have ended are left out; peak[0] is the start and peak[1] the end.
            if (peak[1] > now()) {
                peaks.put(new JSONObject().put("start", peak[0]).put("end", peak[1]));
            }
        }
        return new JSONObject().put("jobsCompleted", completed).put("jobsRequired", required)
                .put("priorityLevel", priority ? 1 : 0).put("title", priority ? "You have priority" : "Priority")
                .put("text1", completed + " of " + required + " jobs this week")
                .put("text2", priority ? "Offers come to you first" : (required - completed) + " more for priority")
                .put("showBanner", cityPriority != null && cityPriority.optBoolean("enabled")).put("showProgress", !priority)
                .put("config", new JSONObject().put("peaks", peaks)
                        .put("info", new JSONObject().put("title", "About priority").put("url", city.seed.optString("terms"))));
    }

    private static JSONObject goingHome(Driver driver) throws Exception {
        return new JSONObject().put("available", driver.profile.containsKey("going_home_latitude")
                && driver.profile.containsKey("going_home_longitude"));
    }

    /** Each participant gets one variant of each experiment, the same every time. */
    private JSONObject experiments(Call call) throws Exception {
        String participant = String.valueOf(call.param("participantId"));
        JSONArray experiments = state.data.optJSONArray("experiments");
        JSONArray variants = new JSONArray();
        for (int i = 0; experiments != null && i < experiments.length(); i++) {
            JSONObject experiment = experiments.getJSONObject(i);
            JSONArray options = experiment.getJSONArray("variants");
            // The hash of participant id plus experiment id picks the variant. floorMod keeps the
            // index in range for negative hashes: a hash of -7 with 3 variants gives 2. Without
            // participantId the text "null" is used.
            JSONObject variant = options.getJSONObject(Math.floorMod((participant + experiment.getString("id")).hashCode(),
                    options.length()));
            JSONArray flags = new JSONArray();
            for (String key : State.keys(variant.getJSONObject("flags"))) {
                flags.put(new JSONObject().put("key", key).put("value", variant.getJSONObject("flags").getString(key)));
            }
            variants.put(new JSONObject().put("experimentId", experiment.getString("id"))
                    .put("variantId", variant.getString("id")).put("featureFlags", flags));
        }
        return ok(new JSONObject().put("variants", variants));
    }

    private JSONObject uploadRequest(Call call) throws Exception {
        Driver driver = auth(call);
        String id = state.newId("U");
        // The credentials are a fixed prefix plus random text from newSecret, good for an hour,
        // under a folder named by driver and upload id.
        Upload upload = new Upload(id, driver.id, String.valueOf(call.param("services")), "uploads/" + driver.id + "/" + id,
                "ASIA" + state.newSecret(16), state.newSecret(40), state.newSecret(64), now() + 3600);
        state.uploads.put(id, upload);
        return ok(new JSONObject().put("id", id).put("service", upload.service).put("expires", String.valueOf(upload.expires))
                .put("auth", new JSONObject().put("AccessKeyId", upload.accessKeyId)
                        .put("SecretAccessKey", upload.secretKey).put("SessionToken", upload.sessionToken))
                .put("location", new JSONObject().put("bucket", state.data.getString("upload_bucket")).put("folder", upload.folder)));
    }

    private JSONObject uploadComplete(Call call) throws Exception {
        Driver driver = auth(call);
        Upload upload = state.uploads.get(call.param("id"));
        if (upload == null || !upload.driverId.equals(driver.id)) {
            throw new Failure(11, "no upload " + call.param("id"));
        }
        // Named files are checked against state.files under bucket/folder/name; names not found
        // are left out of "stored" without error.
        JSONArray files = new JSONArray(call.param("files") == null ? "[]" : call.param("files"));
        JSONArray stored = new JSONArray();
        for (int i = 0; i < files.length(); i++) {
            String name = state.data.getString("upload_bucket") + "/" + upload.folder + "/" + files.getString(i);
            if (state.files.containsKey(name)) {
                stored.put(name);
            }
        }
        keep("upload", call, driver);
        return ok(new JSONObject().put("id", upload.id).put("stored", stored));
    }

    /** Keeps what was sent, but the parameters every request carries, under its kind. */
    private JSONObject keep(String kind, Call call, Driver driver) throws Exception {
        // Calls from no driver are recorded with a JSON null driver, and parameters without a
        // value with "".
        JSONObject what = new JSONObject().put("driver", driver == null ? JSONObject.NULL : driver.id);
        for (String key : call.params.keySet()) {
            if (!COMMON.contains(key)) {
                what.put(key, call.param(key) == null ? "" : call.param(key));
            }
        }
        state.record(kind, what);
        return ok(new JSONObject());
    }

    // ---- helpers

    private static JSONObject ok(Object payload) throws Exception {
        // The envelope every success shares; a few handlers add top-level keys such as api_token
        // beside "payload".
        return new JSONObject().put("status", true).put("code", 0).put("payload", payload);
    }

    private static long now() {
        // Every time in this class is in whole seconds since the epoch.
        return System.currentTimeMillis() / 1000;
    }

    private static double round(double value) {
        // To two decimals: 3.14159 gives 314.159, rounded to 314, then 3.14.
        return Math.round(value * 100) / 100.0;
    }

    private City city(Driver driver) {
        return state.cities.get(driver.city);
    }

    /** The city's configuration with its messaging endpoint on this server; left out when the app's hash matches. */
    private static void cityConfig(JSONObject payload, City city, Call call) throws Exception {
        // A copy with the hms endpoint set to this server's Host header. The hash covers that
        // copy, so reaching the server by another host name changes the hash and the config is
        // sent again.
        JSONObject config = new JSONObject(city.config.toString());
        // The city config must hold an "endpoints" object.
        config.getJSONObject("endpoints").put("hms", "http://" + call.header("Host"));
        String hash = State.hash(config.toString());
        payload.put("config_hash", hash);
        if (!hash.equals(call.param("config_hash"))) {
            payload.put("config", config);
        }
    }

    private JSONArray serviceTypeList(Driver driver) throws Exception {
        // Every type the driver's city offers is listed; "assumed" marks the ones the driver
        // chose. Types without icons get empty icon names.
        JSONArray offered = state.cities.get(driver.city).config.getJSONArray("service_types");
        JSONArray types = new JSONArray();
        for (int i = 0; i < offered.length(); i++) {
            JSONObject type = offered.getJSONObject(i);
            JSONObject icons = type.optJSONObject("icons") == null ? new JSONObject() : type.getJSONObject("icons");
            types.put(new JSONObject().put("id", type.getString("id")).put("name", type.getString("name"))
                    .put("assumed", driver.serviceTypes.contains(type.getString("id"))).put("readOnly", false)
                    .put("selectorIconActive", icons.optString("optDownActive"))
                    .put("selectorIconInactive", icons.optString("optDownInactive")));
        }
        return types;
    }

    /**
     * Unlike the typed overload, only fields directly in the sections count, not those of nested
     * flows. The list is new on each call.
     */
    private static List<String> fieldKeys(JSONObject flow) throws Exception {
        List<String> keys = new ArrayList<>();
        JSONArray sections = flow.getJSONArray("config");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray fields = sections.getJSONObject(i).getJSONArray("fields");
            for (int j = 0; j < fields.length(); j++) {
                keys.add(fields.getJSONObject(j).getString("server_key"));
            }
        }
        return keys;
    }

    /** A forced upgrade (5011) when the app's version is older than the one required, with where to get a newer one. */
    private void checkVersion(Call call) throws Exception {
        // With no upgrade set nothing is checked. A missing version becomes "null", which reads as
        // 0 and so is older than any version with a non-zero part.
        if (state.upgrade != null && older(String.valueOf(call.param("version")), state.upgrade.getString("version"))) {
            Failure failure = new Failure(5011, "version " + call.param("version") + " is no longer supported");
            failure.fields = new JSONObject().put("upgrade_url", new JSONObject().put("android", new JSONObject()
                    .put("url", state.upgrade.getString("url")).put("apk", state.upgrade.getString("apk"))
                    .put("force_apk_url", state.upgrade.getBoolean("force_apk_url"))));
            throw failure;
        }
    }

    /** Compares dotted versions number by number: "1.9" is older than "1.10". */
    private static boolean older(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        // The shorter version is padded with zeros, so "1.2" and "1.2.0" are equal and not older.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static int number(String part) {
        // Only leading digits count: "10-beta" is 10, and "rc1" is 0.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** The server keys of the flow's fields of the type, those of the flows its sections hold included. */
    private static List<String> fieldKeys(JSONObject flow, String type) throws Exception {
        List<String> keys = new ArrayList<>();
        JSONArray sections = flow.getJSONArray("config");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray fields = sections.getJSONObject(i).getJSONArray("fields");
            for (int j = 0; j < fields.length(); j++) {
                if (type.equals(fields.getJSONObject(j).getString("type"))) {
                    keys.add(fields.getJSONObject(j).getString("server_key"));
                }
            }
            JSONArray flows = sections.getJSONObject(i).optJSONArray("flows");
            for (int j = 0; flows != null && j < flows.length(); j++) {
                // Nested flows are searched with the same type, to any depth.
                keys.addAll(fieldKeys(flows.getJSONObject(j), type));
            }
        }
        return keys;
    }

    /** The driver of the api_token sent, or the failure that makes the app log out. */
    private Driver auth(Call call) throws Failure {
        Driver driver = optionalAuth(call);
        if (driver == null) {
            throw new Failure(201, "unknown or missing api_token");
        }
        return driver;
    }

    private Driver optionalAuth(Call call) {
        // Every call that names a driver also updates where it is, through locate.
        Driver driver = state.driverByToken(usedToken(call));
        if (driver != null) {
            locate(driver, call);
        }
        return driver;
    }

    /** The first api_token sent that the server issued (the login task sends one of its own besides the stored one). */
    private String usedToken(Call call) {
        // Parameters can repeat, so all api_token values are tried in order; with none issued the
        // result is null.
        for (String token : call.params.getOrDefault("api_token", new ArrayList<>())) {
            if (state.tokens.containsKey(token)) {
                return token;
            }
        }
        return null;
    }

    /** Remembers where the driver said it was. */
    private static void locate(Driver driver, Call call) {
        // Each axis falls back to its sensed value on its own, and a position is kept only when
        // both are non-zero.
        double lat = call.number("latitude") != 0 ? call.number("latitude") : call.number("sensed_latitude");
        double lon = call.number("longitude") != 0 ? call.number("longitude") : call.number("sensed_longitude");
        if (lat != 0 && lon != 0) {
            driver.lastLat = lat;
            driver.lastLon = lon;
        }
    }

    private void sms(String phone) {
        String code = state.newSmsCode(phone);
        // The code reaches the phone only as printed text in verbose mode.
        if (StandInServer.verbose) {
            System.out.println("[standin] SMS to " + phone + ": your code is " + code);
        }
    }

    private void checkCode(String phone, String code) throws Failure {
        // A wrong code leaves the stored one in place, so it can be tried again.
        String sent = state.smsCodes.get(State.digits(phone));
        if (sent == null || !sent.equals(code)) {
            throw new Failure(3303, "wrong code");
        }
    }

    private static String checkedPhone(String phone) throws Failure {
        // At least 9 digits as State.digits counts them; the number comes back trimmed but
        // otherwise as sent.
        if (State.digits(phone).length() < 9) {
            throw new Failure(3307, "invalid phone number " + phone);
        }
        return phone.trim();
    }

    private static String checkedPassword(String password) throws Failure {
        // A password of exactly 6 characters passes.
        if (password == null || password.length() < 6) {
            throw new Failure(1312, "the password is shorter than 6 characters");
        }
        return password;
    }
}
