/*
 * Part of the server stand-in (a stand-in for outside web services, not the real ones): the services
 * whose addresses are fixed in the app's code, picked by the Host header. The environments list, the
 * car registration service, Google geocoding and directions, pickpoint geocoding, the image hosts
 * (uploads and images; a small generated PNG for an unknown path; the debug dialogs' image host too)
 * and S3 object uploads.
 */
package com.renmelia.standin.server;

import com.renmelia.standin.server.StandInServer.Call;
import com.renmelia.standin.server.State.City;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Answers requests meant for outside web services under one lock on the shared state, chosen by
 * Host header and path: an environment list, a car catalogue behind basic auth, Google-style
 * geocoding and directions, pickpoint-style forward geocoding, image upload and fetch, and S3
 * object PUT, GET and HEAD. Uploaded images and S3 objects share state.files. Unlike the real
 * services, geocoding comes from the city's seed places and routes from straight lines, not from
 * map data.
 */
final class Outside {

    static final List<String> HOSTS = Arrays.asList("environments.example", "driverdraftregistrationservice-api.example",
            "maps.googleapis.com", "pickpoint.io", "images-a.example", "images-b.example", "images-c.example",
            "s3.amazonaws.com", "40.media.tumblr.com");
    private static final String CAR_SERVICE_CREDENTIALS = "API_USER_PLACEHOLDER:API_SECRET_PLACEHOLDER";
    private static final Pattern ACCESS_KEY = Pattern.compile("(?:Credential=|AWS )([A-Z0-9]+)");

    private final State state;
    /** Where the API and messaging paths of this stand-in are, for the environments list. */
    String selfUrl;

    Outside(State state) {
        this.state = state;
    }

    boolean serves(String host) {
        return HOSTS.contains(host) || host.endsWith(".s3.amazonaws.com");
    }

    void handle(Call call) throws Exception {
        synchronized (state) {
            if (call.host.endsWith("s3.amazonaws.com")) {
                s3(call);
            } else if (call.host.startsWith("images-") || call.host.endsWith("media.tumblr.com")) {
                image(call);
            } else if (call.host.equals("environments.example") && call.path.equals("/v1/environment/list")) {
                environments(call);
            } else if (call.host.equals("driverdraftregistrationservice-api.example")) {
                cars(call);
            } else if (call.path.equals("/maps/api/geocode/json")) {
                googleGeocode(call);
            } else if (call.path.equals("/maps/api/directions/json")) {
                directions(call);
            } else if (call.host.equals("pickpoint.io") && call.path.equals("/api/v1/forward")) {
                pickpoint(call);
            } else {
                call.json(404, new JSONObject().put("status", false).put("message", "no such path"));
            }
        }
    }

    /** This stand-in, with its own API and messaging addresses, and any other environments of the seed data. */
    private void environments(Call call) throws Exception {
        JSONArray payload = new JSONArray();
        JSONArray environments = state.data.optJSONArray("environments");
        for (int i = 0; environments != null && i < environments.length(); i++) {
            JSONObject environment = new JSONObject(environments.getJSONObject(i).toString());
            if (!environment.has("DNSRecords")) {
                environment.put("DNSRecords", new JSONArray()
                        .put(new JSONObject().put("shortName", "secure-api").put("endpoint", selfUrl))
                        .put(new JSONObject().put("shortName", "api").put("endpoint", selfUrl))
                        .put(new JSONObject().put("shortName", "hms").put("endpoint", selfUrl)));
            }
            payload.put(environment);
        }
        call.json(200, new JSONObject().put("status", true).put("payload", payload));
    }

    /** The car registration service: manufacturers, and the models of one, behind its basic-auth credentials. */
    private void cars(Call call) throws Exception {
        String auth = call.header("Authorization");
        String given = auth == null || !auth.startsWith("Basic ") ? ""
                : new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        if (!CAR_SERVICE_CREDENTIALS.equals(given)) {
            call.json(401, new JSONObject().put("status", 401).put("message", "Unauthorized"));
            return;
        }
        String base = "/driverdraftregistrationservice/v1/cars/";
        JSONArray makes = state.data.getJSONArray("car_makes");
        if (call.path.equals(base + "manufacturers")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < makes.length(); i++) {
                list.put(new JSONObject().put("id", makes.getJSONObject(i).getLong("id"))
                        .put("name", makes.getJSONObject(i).getString("name")));
            }
            call.json(200, new JSONObject().put("carManufacturerList", list));
            return;
        }
        if (call.path.startsWith(base + "models/")) {
            String id = call.path.substring((base + "models/").length());
            for (int i = 0; i < makes.length(); i++) {
                if (String.valueOf(makes.getJSONObject(i).getLong("id")).equals(id)) {
                    call.json(200, new JSONObject().put("carModelList", makes.getJSONObject(i).getJSONArray("models")));
                    return;
                }
            }
        }
        call.json(404, new JSONObject().put("status", 404).put("message", "Not Found"));
    }

    // ---- geocoding and directions

    private void googleGeocode(Call call) throws Exception {
        String components = String.valueOf(call.param("components"));
        // The key parameter that Google's Geocoding API requires is never read, so a request
        // without one succeeds here, where Google answers REQUEST_DENIED.
        City city = city(value(components, "locality"), value(components, "country"));
        JSONArray results = new JSONArray();
        for (JSONObject place : geocode(city, call.param("address"))) {
            results.put(new JSONObject().put("formatted_address", place.getString("display"))
                    .put("geometry", new JSONObject().put("location_type", place.optBoolean("known") ? "ROOFTOP" : "APPROXIMATE")
                            .put("location", new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lon"))))
                    .put("address_components", new JSONArray()
                            .put(component(place.getString("street"), place.getString("street"), "route"))
                            .put(component(city.name, city.name, "locality"))
                            .put(component(country(city), country(city), "country")))
                    .put("types", new JSONArray().put(place.optBoolean("known") ? "point_of_interest" : "route")));
        }
        call.json(200, new JSONObject().put("status", results.length() == 0 ? "ZERO_RESULTS" : "OK").put("results", results));
    }

    private void pickpoint(Call call) throws Exception {
        City city = city(call.param("city"), call.param("countrycodes"));
        JSONArray places = new JSONArray();
        int limit = call.param("limit") == null ? 10 : (int) call.number("limit");
        for (JSONObject place : geocode(city, call.param("street"))) {
            if (places.length() < limit) {
                places.put(new JSONObject().put("display_name", place.getString("display"))
                        .put("lat", String.valueOf(place.getDouble("lat"))).put("lon", String.valueOf(place.getDouble("lon")))
                        .put("address", new JSONObject().put("road", place.getString("street")).put("city", city.name)
                                .put("country", country(city)).put("country_code", country(city).toLowerCase(Locale.US))));
            }
        }
        call.json(200, places);
    }

    /**
     * The city's known places whose name or street holds the text (or that the text names), else one
     * place made from the text: a point in the middle half of the city's bounds, the same for the same text.
     */
    private List<JSONObject> geocode(City city, String text) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        String query = text == null ? "" : text.trim().toLowerCase(Locale.US);
        if (query.isEmpty()) {
            return found;
        }
        JSONArray places = city.seed.optJSONArray("places");
        for (int i = 0; places != null && i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            String name = place.getString("name").toLowerCase(Locale.US);
            String street = place.optString("street").toLowerCase(Locale.US);
            if (name.contains(query) || street.contains(query) || query.contains(name)) {
                found.add(new JSONObject().put("display", place.getString("name") + ", " + place.optString("street")
                        + ", " + city.name).put("street", place.optString("street")).put("lat", place.getDouble("lat"))
                        .put("lon", place.getDouble("lon")).put("known", true));
            }
        }
        if (found.isEmpty()) {
            // Google geocodes any address; here text matching no seed place gets a point from its
            // hash code. For example, low 16 bits of 0 place it a quarter of the way up the city's
            // latitude span.
            JSONObject bounds = city.bounds();
            int hash = query.hashCode();
            double lat = bounds.getDouble("min_lat") + (0.25 + 0.5 * ((hash & 0xffff) / 65535.0))
                    * (bounds.getDouble("max_lat") - bounds.getDouble("min_lat"));
            double lon = bounds.getDouble("min_lon") + (0.25 + 0.5 * (((hash >>> 16) & 0xffff) / 65535.0))
                    * (bounds.getDouble("max_lon") - bounds.getDouble("min_lon"));
            String street = text.trim();
            found.add(new JSONObject().put("display", street + ", " + city.name).put("street", street)
                    .put("lat", Math.round(lat * 1e6) / 1e6).put("lon", Math.round(lon * 1e6) / 1e6));
        }
        return found;
    }

    private City city(String name, String country) throws Exception {
        for (City city : state.cities.values()) {
            if (city.name.equalsIgnoreCase(String.valueOf(name)) || city.code.equalsIgnoreCase(String.valueOf(name))) {
                return city;
            }
        }
        for (City city : state.cities.values()) {
            if (country(city).equalsIgnoreCase(String.valueOf(country))) {
                return city;
            }
        }
        return state.cities.values().iterator().next();
    }

    private static String country(City city) throws Exception {
        return city.config.getJSONObject("location").getJSONObject("country_code").getString("iso_3166_1");
    }

    /** The value of one "name:value" of a "|"-separated components filter. */
    private static String value(String components, String name) {
        for (String part : components.split("\\|")) {
            if (part.startsWith(name + ":")) {
                return part.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static JSONObject component(String longName, String shortName, String type) throws Exception {
        return new JSONObject().put("long_name", longName).put("short_name", shortName)
                .put("types", new JSONArray().put(type).put("political"));
    }

    /** The straight route in four steps and, with alternatives, one via the corner of the two points. */
    private void directions(Call call) throws Exception {
        // Google also accepts addresses and place ids as origin and destination; here only
        // "lat,lng" text parses, and anything else gives INVALID_REQUEST.
        double[] from = latLng(call.param("origin"));
        double[] to = latLng(call.param("destination"));
        if (from == null || to == null) {
            call.json(200, new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray()));
            return;
        }
        JSONArray routes = new JSONArray().put(route("Direct", from, to, null));
        if ("true".equals(call.param("alternatives")) && from[0] != to[0] && from[1] != to[1]) {
            routes.put(route("Via the corner", from, to, new double[] {from[0], to[1]}));
        }
        call.json(200, new JSONObject().put("status", "OK").put("routes", routes));
    }

    private static JSONObject route(String summary, double[] from, double[] to, double[] via) throws Exception {
        List<double[]> points = new ArrayList<>();
        if (via == null) {
            // Unlike Google's road routes, the direct route is the straight line cut into four
            // equal steps. The alternative is a single dog-leg through the point with the origin's
            // latitude and the destination's longitude.
            for (int i = 0; i <= 4; i++) {
                points.add(new double[] {from[0] + (to[0] - from[0]) * i / 4, from[1] + (to[1] - from[1]) * i / 4});
            }
        } else {
            points.addAll(Arrays.asList(from, via, to));
        }
        JSONArray steps = new JSONArray();
        double meters = 0;
        for (int i = 1; i < points.size(); i++) {
            double step = State.km(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]) * 1000;
            meters += step;
            steps.put(new JSONObject().put("polyline", new JSONObject().put("points", polyline(points.subList(i - 1, i + 1))))
                    .put("distance", distance(step)).put("duration", duration(step))
                    .put("start_location", location(points.get(i - 1))).put("end_location", location(points.get(i)))
                    .put("html_instructions", "Continue for " + Math.round(step) + " m"));
        }
        JSONObject leg = new JSONObject().put("steps", steps).put("distance", distance(meters)).put("duration", duration(meters))
                .put("start_location", location(from)).put("end_location", location(to));
        return new JSONObject().put("summary", summary).put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", polyline(points)));
    }

    private static double[] latLng(String text) {
        try {
            String[] parts = text.split(",");
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JSONObject location(double[] point) throws Exception {
        return new JSONObject().put("lat", point[0]).put("lng", point[1]);
    }

    private static JSONObject distance(double meters) throws Exception {
        return new JSONObject().put("value", Math.round(meters)).put("text", String.format(Locale.US, "%.1f km", meters / 1000));
    }

    /** At an average town speed of 25 km/h. */
    private static JSONObject duration(double meters) throws Exception {
        // A flat 25 km/h (about 6.94 m/s), with no traffic or road types as Google uses, so 1000 m
        // gives 144 s and "2 mins".
        long seconds = Math.round(meters / (25 / 3.6));
        return new JSONObject().put("value", seconds).put("text", Math.max(1, Math.round(seconds / 60.0)) + " mins");
    }

    /** Google's encoded polyline: each coordinate's change in 1e-5 degrees, zig-zag coded in 5-bit groups. */
    static String polyline(List<double[]> points) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            for (long delta : new long[] {lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                encoded.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }

    // ---- images

    /** POST .../upload/ keeps the image of a multipart form and answers its id; GET answers an image. */
    private void image(Call call) throws Exception {
        if ("POST".equals(call.method) && call.path.equals("/upload/")) {
            byte[] image = multipartFile(call);
            if (image == null || image.length == 0) {
                call.send(400, "text/plain", "no file in the form".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String id = state.newId("img") + ".jpg";
            state.files.put(id, image);
            call.send(200, "text/plain", id.getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] stored = state.files.get(call.path.substring(1));
        if (stored != null) {
            call.send(200, "image/jpeg", stored);
        } else {
            int width = call.param("width") == null ? 64 : Math.max(8, Math.min(512, (int) call.number("width")));
            call.send(200, "image/png", png(width, call.path.hashCode() & 0xffffff));
        }
    }

    private static byte[] multipartFile(Call call) {
        String type = String.valueOf(call.header("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] boundary = ("--" + type.substring(at + "boundary=".length()).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(call.body, boundary, 0);
        int data = start < 0 ? -1 : indexOf(call.body, headerEnd, start);
        if (data < 0) {
            return null;
        }
        data += headerEnd.length;
        int end = indexOf(call.body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), data);
        return Arrays.copyOfRange(call.body, data, end < 0 ? call.body.length : end);
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (in[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A square PNG of one colour. */
    static byte[] png(int size, int rgb) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream pixels = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + size * 3];
            for (int x = 0; x < size; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < size; y++) {
                pixels.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, (byte) (size >> 8), (byte) size, 0, 0, (byte) (size >> 8), (byte) size, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(png, data.length);
        png.write(typeBytes, 0, typeBytes.length);
        png.write(data, 0, data.length);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    // ---- S3

    /**
     * Objects of the bucket, by virtual host ("bucket.s3.amazonaws.com/key") or by path
     * ("s3.amazonaws.com/bucket/key"). A PUT must be signed with credentials from /upload/request
     * that have not expired; its ETag is the MD5 of the bytes, which the SDK checks.
     */
    private void s3(Call call) throws Exception {
        String path = URLDecoder.decode(call.path, StandardCharsets.UTF_8).substring(1);
        String name = call.host.equals("s3.amazonaws.com") ? path
                : call.host.substring(0, call.host.length() - ".s3.amazonaws.com".length()) + "/" + path;
        if ("PUT".equals(call.method)) {
            // Real S3 verifies the whole Signature Version 4 signature with the secret key; this
            // stub only takes the access key id from the header and matches it against unexpired
            // uploads, so a wrong signature passes.
            Matcher key = ACCESS_KEY.matcher(String.valueOf(call.header("Authorization")));
            String accessKeyId = key.find() ? key.group(1) : "";
            State.Upload upload = null;
            for (State.Upload u : state.uploads.values()) {
                if (u.accessKeyId.equals(accessKeyId) && u.expires > System.currentTimeMillis() / 1000) {
                    upload = u;
                }
            }
            if (upload == null) {
                s3Error(call, 403, "InvalidAccessKeyId", "The access key was not issued by /upload/request or has expired.");
                return;
            }
            String encoding = String.valueOf(call.header("Content-Encoding")) + String.valueOf(call.header("x-amz-content-sha256"));
            byte[] bytes = encoding.contains("aws-chunked") || encoding.contains("STREAMING") ? unchunk(call.body) : call.body;
            state.files.put(name, bytes);
            call.replyHeaders.put("ETag", "\"" + md5(bytes) + "\"");
            call.send(200, null, new byte[0]);
        } else if (("GET".equals(call.method) || "HEAD".equals(call.method)) && state.files.containsKey(name)) {
            byte[] bytes = state.files.get(name);
            call.replyHeaders.put("ETag", "\"" + md5(bytes) + "\"");
            call.send(200, "application/octet-stream", bytes);
        } else {
            s3Error(call, 404, "NoSuchKey", "The specified key does not exist.");
        }
    }

    private static void s3Error(Call call, int status, String code, String message) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>standin</RequestId></Error>";
        call.send(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The data of an aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n", up to a chunk of size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = indexOf(body, new byte[] {'\r', '\n'}, at);
            String header = new String(body, at, lineEnd - at, StandardCharsets.ISO_8859_1);
            // Real S3 checks each chunk-signature of an aws-chunked body; here only the hex size
            // is used, so "400;chunk-signature=..." copies 1024 bytes unchecked.
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
